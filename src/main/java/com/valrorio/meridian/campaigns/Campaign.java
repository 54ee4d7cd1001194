package com.valrorio.meridian.campaigns;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A beacon campaign of an app as the API describes it: what it says, which beacons fire it on
 * entering or on leaving their range, and the signal strength each beacon needs.
 */
public class Campaign implements Serializable {

	public EditorKey key;
	public String title;
	public String message;
	public String type;
	public boolean active;
	public boolean onEnter;
	public ArrayList<String> enterBeacons;
	public ArrayList<String> exitBeacons;
	public HashMap<String, Integer> rssiThreshold;
	public boolean alwaysBroadcast;
	public String ruleString;
	public String targetUrl;

	public static Campaign fromJSON(JSONObject json) throws JSONException {
		Campaign campaign = new Campaign();
		campaign.key = new EditorKey(json.getString("id"), EditorKey.forApp(json.optString("location")));
		campaign.title = json.optString("name");
		campaign.message = json.optString("message");
		campaign.type = json.optString("type", "passive");
		campaign.active = json.optBoolean("active", true);
		campaign.onEnter = json.optBoolean("on_enter", true);
		campaign.enterBeacons = addresses(json.optJSONArray("enter_beacons"));
		campaign.exitBeacons = addresses(json.optJSONArray("exit_beacons"));
		campaign.rssiThreshold = new HashMap<>();
		JSONObject thresholds = json.optJSONObject("rssi_threshold");
		if (thresholds != null) {
			for (Iterator<String> it = thresholds.keys(); it.hasNext(); ) {
				String address = it.next();
				campaign.rssiThreshold.put(address, thresholds.getInt(address));
			}
		}
		campaign.alwaysBroadcast = json.optBoolean("always_broadcast", true);
		campaign.ruleString = json.optString("rule");
		campaign.targetUrl = json.optString("target_url");
		return campaign;
	}

	public static ArrayList<String> addresses(JSONArray array) throws JSONException {
		ArrayList<String> addresses = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++) {
			addresses.add(array.getString(i));
		}
		return addresses;
	}

	/**
	 * The campaign's key; its parent is the app's key.
	 */
	public EditorKey getKey() {
		return key;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * "passive", or "active" when the app is asked for user data before the trigger.
	 */
	public String getType() {
		return type;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * True when the campaign fires on entering its beacons' range, false on leaving it.
	 */
	public boolean getOnEnter() {
		return onEnter;
	}

	public ArrayList<String> getEnterBeacons() {
		return enterBeacons;
	}

	public ArrayList<String> getExitBeacons() {
		return exitBeacons;
	}

	/**
	 * The weakest signal (dBm) at which each beacon address counts as in range; an address
	 * missing here counts at any strength.
	 */
	public Map<String, Integer> getRSSIThreshold() {
		return rssiThreshold;
	}

	public boolean isAlwaysBroadcast() {
		return alwaysBroadcast;
	}

	public String getRuleString() {
		return ruleString;
	}

	public String getTargetUrl() {
		return targetUrl;
	}
}
