/*
 * After a request succeeds, resets one campaign id in every loaded cache, saves the map back and
 * logs it, then notifies the optional wrapped listener with null.
 */
package com.valrorio.meridian.campaigns;

import android.content.Context;

import com.valrorio.meridian.requests.MeridianRequest;

import java.util.HashMap;

public final class ResetCampaignListener implements MeridianRequest.Listener<Void> {
	public final Context context;
	public final String campaignId;
	public final MeridianRequest.Listener<Void> listener;
	
	public ResetCampaignListener(final Context context,
						  final String campaignId,
						  final MeridianRequest.Listener<Void> listener) {
		this.context = context;
		this.campaignId = campaignId;
		this.listener = listener;
	}
	
	@Override
	public void onResponse(Void value) {
		HashMap<String, CampaignCache> cacheMap = CampaignCache.loadAll(context);
		
		for (CampaignCache cache : cacheMap.values()) {
			// reset(campaignId) is called on every cache rather than on one chosen cache, so
			// whichever caches hold the campaign are covered.
			cache.reset(campaignId);
		}
		
		CampaignCache.saveAll(context, cacheMap);
		
		CampaignsService.getLogger().i("Reset campaign %s.", campaignId);
		
		if (listener != null) {
			listener.onResponse(null);
		}
	}
}
