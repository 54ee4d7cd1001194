/*
 * After a request succeeds, loads every campaign cache, resets each one, saves the map back and
 * logs the reset, then notifies the optional wrapped listener with a null value.
 */
package com.valrorio.meridian.campaigns;

import android.content.Context;

import com.valrorio.meridian.requests.MeridianRequest;

import java.util.HashMap;

public final class ResetAllListener implements MeridianRequest.Listener<Void> {
	public final Context context;
	public final MeridianRequest.Listener<Void> listener;

	public ResetAllListener(final Context context,
					 final MeridianRequest.Listener<Void> listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void onResponse(Void value) {
		HashMap<String, CampaignCache> cacheMap = CampaignCache.loadAll(context);

		for (CampaignCache cache : cacheMap.values()) {
			cache.reset();
		}

		CampaignCache.saveAll(context, cacheMap);

		CampaignsService.getLogger().i("Reset all campaigns.");

		// The wrapped listener is called only after saveAll returns, and it may be null.
		if (listener != null) {
			listener.onResponse(null);
		}
	}
}
