package com.valrorio.meridian.campaigns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valrorio.meridian.editor.EditorKey;

/**
 * Base of the app's receiver of campaign broadcasts (action com.valrorio.meridian.CAMPAIGNS_BROADCAST,
 * category the app's package): a campaign's notification reaches
 * {@link #onReceive(Context, Intent, String, String)} with its title and message.
 */
public abstract class CampaignBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The activation broadcast of an active campaign carries only the campaign id and is no
		// notification; the campaign is triggered when it has gone round.
		if (!intent.hasExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_APPID")) {
			return;
		}
		onReceive(context, intent,
				intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TITLE"),
				intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_MESSAGE"));
	}

	/**
	 * A campaign's notification.
	 */
	public abstract void onReceive(Context context, Intent intent, String title, String message);

	/**
	 * The campaign's user data, a JSON object as text, or null.
	 */
	public String getUserData(final Intent intent) {
		return intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_USER_DATA");
	}

	/**
	 * The key of the app whose campaign this is, or null.
	 */
	public EditorKey getAppKey(final Intent intent) {
		final String appId = intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_APPID");
		return appId == null ? null : EditorKey.forApp(appId);
	}
}
