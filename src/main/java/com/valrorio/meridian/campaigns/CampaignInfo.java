package com.valrorio.meridian.campaigns;

import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.Proximity;
import com.valrorio.meridian.log.CampaignLogAdapter;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.CampaignTriggerRequest;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * The campaigns of one app on this device, with what each last did, and the requests that trigger
 * them.
 */
public class CampaignInfo implements Serializable {

	public static final MeridianLogger LOG = MeridianLogger.forTag("CampaignInfo").andFeature(MeridianLogger.Feature.CAMPAIGNS);

	/**
	 * The trigger type sent for a campaign fired by its beacons.
	 */
	public static final String BEACON_TRIGGER = "beacon";

	/**
	 * How eagerly the campaigns scan: the scan mode, how long a scan in the background goes on
	 * after the last beacon that counted, and the pause before the next scan. Scans that find
	 * nothing step down to the next state.
	 */
	public enum UpdateCheckState {
		LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY, 10, 0),
		CONTINUOUS(ScanSettings.SCAN_MODE_BALANCED, 30, 0),
		PERIODIC(ScanSettings.SCAN_MODE_LOW_POWER, 10, 60);

		public final int scanMode;
		public final long timeoutNanos;
		public final long delayMillis;

		UpdateCheckState(int scanMode, long timeoutSeconds, long delaySeconds) {
			this.scanMode = scanMode;
			this.timeoutNanos = TimeUnit.SECONDS.toNanos(timeoutSeconds);
			this.delayMillis = TimeUnit.SECONDS.toMillis(delaySeconds);
		}

		public UpdateCheckState next() {
			return values()[Math.min(ordinal() + 1, values().length - 1)];
		}
	}

	/**
	 * Who asks: the app and this device.
	 */
	public static class Config implements Serializable {
		public final EditorKey appKey;
		public final String deviceId;

		public Config(EditorKey appKey, String deviceId) {
			this.appKey = appKey;
			this.deviceId = deviceId;
		}
	}

	/**
	 * One campaign with its state on this device: whether its beacons are in range, when one was
	 * last heard, and the server's last answer.
	 */
	public static class CampaignData implements Serializable {
		public final Campaign campaign;
		public boolean inRange;
		public long lastHeardMillis;
		public boolean notify;
		public String appId;
		public String title;
		public String message;
		public String userData;
		public long lastNotifiedMillis;

		public CampaignData(Campaign campaign) {
			this.campaign = campaign;
		}

		public static String getCampaignId(CampaignData data) {
			return data.campaign.getKey().getId();
		}

		public void parseTriggerResponse(JSONObject response, Config config, String triggerState, String triggerId) {
			notify = response.optBoolean("notify");
			appId = config.appKey.getId();
			title = response.optString("title", campaign.getTitle());
			message = response.optString("message", campaign.getMessage());
			JSONObject data = response.optJSONObject("user_data");
			userData = data == null ? null : data.toString();
			CampaignLogAdapter.getShared().log(getCampaignId(this), "Trigger " + triggerState + " " + triggerId + ": "
					+ (notify ? "notify" : "no notification (" + response.optString("reason") + ")"));
		}

		public boolean shouldNotify() {
			return notify;
		}

		/**
		 * Broadcasts the campaign's notification to the app.
		 */
		public void sendNotification(Context context, String triggerState, String triggerId) {
			CampaignBroadcasts.broadcastNotification(context, appId, getCampaignId(this), triggerState, campaign.getType(), title, message, userData, null);
		}

		public void markNotified() {
			lastNotifiedMillis = System.currentTimeMillis();
			CampaignLogAdapter.getShared().setLastTriggered(getCampaignId(this), lastNotifiedMillis);
		}
	}

	public final Config config;
	public final LinkedHashMap<String, CampaignData> campaigns = new LinkedHashMap<>();

	public CampaignInfo(Config config) {
		this.config = config;
	}

	public static Config getConfig(CampaignInfo info) {
		return info.config;
	}

	public static MeridianLogger getLogger() {
		return LOG;
	}

	/**
	 * Takes the app's current campaigns; a campaign that stays keeps its state on this device.
	 */
	public void setCampaigns(List<Campaign> list) {
		Map<String, CampaignData> old = new HashMap<>(campaigns);
		campaigns.clear();
		for (Campaign campaign : list) {
			String id = campaign.getKey().getId();
			CampaignData data = new CampaignData(campaign);
			if (old.containsKey(id)) {
				data.inRange = old.get(id).inRange;
				data.lastHeardMillis = old.get(id).lastHeardMillis;
				data.lastNotifiedMillis = old.get(id).lastNotifiedMillis;
			}
			campaigns.put(id, data);
		}
	}

	/**
	 * Sends the trigger of a campaign to the server; the answer is handled by a
	 * TriggerResponseListener, which broadcasts the notification when the server says so.
	 */
	public static void triggerCampaign(CampaignInfo campaignInfo,
									   Context context,
									   CampaignData campaignData,
									   String triggerType,
									   Proximity.TriggerState triggerState,
									   Map<String, String> userData,
									   Set pendingCampaigns,
									   String campaignType) {
		String triggerId = UUID.randomUUID().toString();
		Map<String, Object> trigger = new HashMap<>();
		trigger.put("device_id", campaignInfo.config.deviceId);
		trigger.put("trigger_id", triggerId);
		trigger.put("trigger_type", triggerType);
		trigger.put("trigger_state", triggerState.getTriggerState());
		trigger.put("campaign_type", campaignType);
		if (userData != null) {
			trigger.put("user_data", new JSONObject(userData));
		}
		CampaignLogAdapter.getShared().log(CampaignData.getCampaignId(campaignData), "Trigger " + triggerState.getTriggerState() + " " + triggerId + " sent");
		new CampaignTriggerRequest.Builder()
				.setAppKey(campaignInfo.config.appKey)
				.setCampaignId(CampaignData.getCampaignId(campaignData))
				.setTrigger(new JSONObject(trigger))
				.setListener(new TriggerResponseListener(campaignInfo, campaignData, triggerState, triggerId, context.getApplicationContext(), pendingCampaigns))
				.setErrorListener(new TriggerErrorListener(campaignInfo, campaignData))
				.build()
				.sendRequest();
	}
}
