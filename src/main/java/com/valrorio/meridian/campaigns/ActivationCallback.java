/*
 * Captures the arguments for a campaign trigger and, once a campaign broadcast returns its user
 * data, forwards all of them to CampaignInfo.triggerCampaign. It serves as the
 * NotificationCallback handed to CampaignBroadcasts, so the trigger runs only after the broadcast
 * result arrives.
 */
package com.valrorio.meridian.campaigns;

import android.content.Context;

import com.valrorio.meridian.location.Proximity;

import java.util.Map;
import java.util.Set;

public class ActivationCallback implements CampaignBroadcasts.NotificationCallback {
	public final CampaignInfo campaignInfo;
	public final CampaignInfo.CampaignData campaignData;
	public final String triggerType;
	public final Proximity.TriggerState triggerState;
	public final Set pendingCampaigns;

	public ActivationCallback(final CampaignInfo campaignInfo,
							 final CampaignInfo.CampaignData campaignData,
							 final String triggerType,
							 final Proximity.TriggerState triggerState,
							 final Set pendingCampaigns) {
		this.campaignInfo = campaignInfo;
		this.campaignData = campaignData;
		this.triggerType = triggerType;
		this.triggerState = triggerState;
		this.pendingCampaigns = pendingCampaigns;
	}

	@Override
	public void onNotification(final Context context, Map<String, String> userData) {
		// The user data comes from the broadcast result and may be null, and the fixed string
		// "active" is passed as the final argument.
		CampaignInfo.triggerCampaign(campaignInfo,
				context,
				campaignData,
				triggerType,
				triggerState,
				userData,
				pendingCampaigns,
				"active");
	}
}
