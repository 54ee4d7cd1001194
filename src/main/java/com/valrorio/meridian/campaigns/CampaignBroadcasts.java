package com.valrorio.meridian.campaigns;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;
import java.util.Map;

/**
 * Campaign utility functions for generating notification broadcasts.
 */
public class CampaignBroadcasts {
	/**
	 * Sends a separate explicit copy of intent to each receiver that matches it. With a callback,
	 * each copy is an ordered broadcast, so the callback runs once per matching receiver and never
	 * when none match.
	 */
	public static void broadcastToReceivers(final Context context,
											 final Intent intent,
											 final NotificationCallback callback) {
		final PackageManager pm = context.getPackageManager();
		final List<ResolveInfo> receivers = pm.queryBroadcastReceivers(intent, 0);

		// Send the intent to every matching broadcast receiver.
		for (final ResolveInfo ri : receivers) {
			// Explicitly target the intent to each broadcast receiver.
			final Intent targetIntent = new Intent(intent);
			// Android 8.0 and later do not deliver implicit broadcasts to manifest-declared
			// receivers, so each copy names its component.
			targetIntent.setComponent(new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name));

			if (callback == null) {
				context.sendBroadcast(targetIntent);
			} else {
				// The result receiver reads the extras left after the target receiver has run.
				// 29837456 is passed as the initial result code.
				context.sendOrderedBroadcast(targetIntent, null, new NotificationResultReceiver(callback), null, 29837456, null, null);
			}
		}
	}

	/**
	 * Generate an immediate campaign activation broadcast, passing the result to your notification callback.
	 * @param context Context.
	 * @param campaignId The campaign id of the campaign to broadcast.
	 * @param callback The notification callback.
	 */
	public static void broadcastCampaign(final Context context,
										 final String campaignId,
										 final NotificationCallback callback) {
		final Intent intent = new Intent("com.valrorio.meridian.CAMPAIGNS_BROADCAST");
		// A receiver matches only if its filter lists this app's package name as a category.
		intent.addCategory(context.getPackageName());
		intent.putExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNID", campaignId);

		// Below 8.0, one implicit ordered broadcast reaches every receiver in turn, and the
		// callback runs once at the end.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			broadcastToReceivers(context, intent, callback);
		} else {
			context.sendOrderedBroadcast(intent, null, new LegacyNotificationReceiver(callback), null, 29837456, null, null);
		}
	}

	/**
	 * Generate an arbitrary campaign notification broadcast.
	 * @param context Context
	 * @param appId The app id
	 * @param campaignId The campaign id
	 * @param triggerType The trigger type
	 * @param campaignType The campaign type
	 * @param title The campaign title
	 * @param message The campaign message
	 * @param userData The main user data
	 * @param customExtra Additional custom extra data
	 */
	public static void broadcastNotification(final Context context,
											 final String appId,
											 final String campaignId,
											 final String triggerType,
											 final String campaignType,
											 final String title,
											 final String message,
											 final String userData,
											 final String customExtra) {
		final Intent intent = new Intent("com.valrorio.meridian.CAMPAIGNS_BROADCAST");
		intent.addCategory(context.getPackageName());

		// Null or empty values are left out, so receivers see an absent extra rather than an empty
		// one.
		if (appId != null && appId.length() > 0) {
			intent.putExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_APPID", appId);
		}
		if (campaignId != null && campaignId.length() > 0) {
			intent.putExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNID", campaignId);
		}
		if (triggerType != null && triggerType.length() > 0) {
			intent.putExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TRIGGERTYPE", triggerType);
		}
		if (campaignType != null && campaignType.length() > 0) {
			intent.putExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNTYPE", campaignType);
		}
		if (title != null && title.length() > 0) {
			intent.putExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TITLE", title);
		}
		if (message != null && message.length() > 0) {
			intent.putExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_MESSAGE", message);
		}
		if (userData != null && userData.length() > 0) {
			intent.putExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_USER_DATA", userData);
		}
		if (customExtra != null && customExtra.length() > 0) {
			intent.putExtra("com.valrorio.meridian.NOTIFICATION_CUSTOM_EXTRA", customExtra);
		}

		// There is no callback here. On every version this goes out as a plain, unordered
		// broadcast.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			broadcastToReceivers(context, intent, null);
		} else {
			context.sendBroadcast(intent);
		}
	}

	/**
	 * Callback interface for campaign broadcasts.
	 */
	public interface NotificationCallback {
		/**
		 * Handle a notification callback.
		 * @param context The context.
		 * @param userData The notification data.
		 */
		void onNotification(final Context context, Map<String, String> userData);
	}
}
