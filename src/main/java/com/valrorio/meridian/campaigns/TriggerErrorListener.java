/*
 * Handles a failed campaign trigger request by logging an error with the campaign id and the
 * throwable. Campaign state is left unchanged and nothing is retried here.
 */
package com.valrorio.meridian.campaigns;

import com.valrorio.meridian.requests.MeridianRequest;

public class TriggerErrorListener implements MeridianRequest.ErrorListener {
	public final CampaignInfo campaignInfo;
	public final CampaignInfo.CampaignData campaignData;

	public TriggerErrorListener(final CampaignInfo campaignInfo,
							   final CampaignInfo.CampaignData campaignData) {
		this.campaignInfo = campaignInfo;
		this.campaignData = campaignData;
	}

	@Override
	public void onError(final Throwable error) {
		CampaignInfo.getLogger().e("Error Requesting Campaign %s trigger!", CampaignInfo.CampaignData.getCampaignId(campaignData), error);
	}
}
