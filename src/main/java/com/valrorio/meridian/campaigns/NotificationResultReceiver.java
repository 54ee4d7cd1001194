/*
 * Receives the result of one explicitly targeted ordered broadcast on Android O and later.
 * CampaignBroadcasts creates one receiver per matching broadcast receiver, so the callback can run
 * several times for a single campaign broadcast.
 */
package com.valrorio.meridian.campaigns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public final class NotificationResultReceiver extends BroadcastReceiver {
	public final CampaignBroadcasts.NotificationCallback callback;

	public NotificationResultReceiver(final CampaignBroadcasts.NotificationCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Passing true yields an empty Bundle instead of null, so a receiver that stored no map
		// gives the callback null.
		final Bundle resultExtras = getResultExtras(true);
		callback.onNotification(context, (HashMap<String, String>) resultExtras.getSerializable("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_USER_DATA"));
	}
}
