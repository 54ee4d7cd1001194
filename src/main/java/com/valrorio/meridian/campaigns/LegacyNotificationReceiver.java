/*
 * Receives the final result of the ordered campaign broadcast sent before Android O and passes the
 * user-data map from the result extras to the callback.
 */
package com.valrorio.meridian.campaigns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;

public final class LegacyNotificationReceiver extends BroadcastReceiver {
	public final CampaignBroadcasts.NotificationCallback callback;

	public LegacyNotificationReceiver(final CampaignBroadcasts.NotificationCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Passing true yields an empty Bundle instead of null, so a missing map reaches the
		// callback as null.
		final Bundle resultExtras = this.getResultExtras(true);
		callback.onNotification(context, (HashMap<String, String>) resultExtras.getSerializable("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_USER_DATA"));
	}
}
