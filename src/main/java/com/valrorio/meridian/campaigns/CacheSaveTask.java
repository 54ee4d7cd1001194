/*
 * Runnable that persists campaign caches by calling CampaignCache.saveAll with its context and a
 * null map.
 */
package com.valrorio.meridian.campaigns;

import android.content.Context;

public final class CacheSaveTask implements Runnable {
	public final Context context;
	
	public CacheSaveTask(final Context context) {
		this.context = context;
	}
	
	@Override
	public void run() {
		CampaignCache.saveAll(context, null);
	}
}
