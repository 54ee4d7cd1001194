/*
 * Handles a successful campaign trigger response. The JSON is parsed into the campaign data using
 * the campaign config, the trigger state and the trigger id. If the data then says to notify, a
 * notification is sent, the campaign is marked notified and its id leaves the pending set.
 */
package com.valrorio.meridian.campaigns;

import android.content.Context;

import com.valrorio.meridian.location.Proximity;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.Set;

import org.json.JSONObject;

public class TriggerResponseListener implements MeridianRequest.Listener<JSONObject> {
	public final CampaignInfo campaignInfo;
	public final CampaignInfo.CampaignData campaignData;
	public final Proximity.TriggerState triggerState;
	public final String triggerId;
	public final Context context;
	public final Set pendingCampaigns;

	public TriggerResponseListener(final CampaignInfo campaignInfo,
							final CampaignInfo.CampaignData campaignData,
							Proximity.TriggerState triggerState,
							final String triggerId,
							final Context context,
							final Set pendingCampaigns) {
		this.campaignInfo = campaignInfo;
		this.campaignData = campaignData;
		this.triggerState = triggerState;
		this.triggerId = triggerId;
		this.context = context;
		this.pendingCampaigns = pendingCampaigns;
	}

	@Override
	public void onResponse(JSONObject response) {
		campaignData.parseTriggerResponse(response, CampaignInfo.getConfig(campaignInfo), triggerState.getTriggerState(), triggerId);

		// Only a notified campaign is removed from pendingCampaigns, so one that parses but should
		// not notify stays pending. The set is optional and may be null.
		if (campaignData.shouldNotify()) {
			campaignData.sendNotification(context, triggerState.getTriggerState(), triggerId);
			campaignData.markNotified();

			if (pendingCampaigns != null) {
				pendingCampaigns.remove(CampaignInfo.CampaignData.getCampaignId(campaignData));
			}
		}
	}
}
