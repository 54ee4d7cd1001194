package com.valrorio.meridian.campaigns;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.UUID;

/**
 * The service that monitors beacon campaigns.
 */
public class CampaignsService extends Service {

	/**
	 * An anonymous id of this install, made once and kept in the SDK's preferences.
	 */
	public static synchronized String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("com.valrorio.meridian.campaigns", Context.MODE_PRIVATE);
		String deviceId = prefs.getString("device_id", null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString("device_id", deviceId).apply();
		}
		return deviceId;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
