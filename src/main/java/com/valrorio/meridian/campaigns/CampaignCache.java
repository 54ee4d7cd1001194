package com.valrorio.meridian.campaigns;

import android.content.Context;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.Beacon;
import com.valrorio.meridian.location.Proximity;
import com.valrorio.meridian.log.MeridianLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The campaigns of one app and their state on this device, kept across scans and starts in the
 * app's files. Beacons heard by a scan go through {@link #processBeacon}: a campaign fires when one
 * of its beacons comes in range (on-enter campaigns) or when its beacons have gone unheard for
 * {@link #EXPIRY_MILLIS} (on-exit campaigns, through {@link #expireTriggers}).
 */
public class CampaignCache implements Serializable {

	public static final MeridianLogger LOG = MeridianLogger.forTag("CampaignCache").andFeature(MeridianLogger.Feature.CAMPAIGNS);

	/**
	 * How long a campaign's beacons may go unheard before the device counts as having left them.
	 */
	public static final long EXPIRY_MILLIS = 30000;

	public static final String FILE_NAME = "meridian_campaign_caches";

	public enum TriggeredState {
		/** The beacon belongs to no active campaign, or is too weak. */
		NOT_TRIGGERED,
		/** The beacon keeps a campaign in range without firing it now. */
		ACTIVE_NOT_TRIGGERED,
		/** The beacon has fired a campaign. */
		TRIGGERED
	}

	/**
	 * The caches of every app, by app id, once read.
	 */
	public static HashMap<String, CampaignCache> caches;

	public final CampaignInfo info;
	/**
	 * Ids of the campaigns whose trigger has been sent and has not notified yet.
	 */
	public transient Set<String> pendingCampaigns = Collections.synchronizedSet(new HashSet<String>());

	public CampaignCache(CampaignInfo info) {
		this.info = info;
	}

	public static File file(Context context) {
		return new File(context.getFilesDir(), FILE_NAME);
	}

	/**
	 * A copy of the map of caches by app id; the caches in it are the shared ones.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized HashMap<String, CampaignCache> loadAll(Context context) {
		if (caches == null) {
			caches = new HashMap<>();
			if (file(context).exists()) {
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(context)))) {
					caches = (HashMap<String, CampaignCache>) in.readObject();
				} catch (IOException | ClassNotFoundException e) {
					LOG.e("Could not read the campaign caches", e);
				}
			}
		}
		return new HashMap<>(caches);
	}

	/**
	 * Makes the map the caches of every app, or with null keeps them, and writes them to the
	 * app's files.
	 */
	public static synchronized void saveAll(Context context, HashMap<String, CampaignCache> cacheMap) {
		if (cacheMap != null) {
			caches = new HashMap<>(cacheMap);
		}
		if (caches == null) {
			return;
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context)))) {
			out.writeObject(caches);
		} catch (IOException e) {
			LOG.e("Could not write the campaign caches", e);
		}
	}

	/**
	 * Gives the app's campaigns to its cache, made when the app has none, and saves the caches.
	 */
	public static synchronized void update(Context context, EditorKey appKey, List<Campaign> campaigns) {
		loadAll(context);
		CampaignCache cache = caches.get(appKey.getId());
		if (cache == null) {
			cache = new CampaignCache(new CampaignInfo(new CampaignInfo.Config(appKey, CampaignsService.getDeviceId(context))));
			caches.put(appKey.getId(), cache);
		}
		synchronized (cache) {
			cache.info.setCampaigns(campaigns);
		}
		saveAll(context, null);
	}

	public synchronized TriggeredState processBeacon(Context context, Beacon beacon, int rssi) {
		TriggeredState state = TriggeredState.NOT_TRIGGERED;
		for (CampaignInfo.CampaignData data : info.campaigns.values()) {
			Campaign campaign = data.campaign;
			List<String> beacons = campaign.getOnEnter() ? campaign.getEnterBeacons() : campaign.getExitBeacons();
			Integer threshold = campaign.getRSSIThreshold().get(beacon.getAddress());
			if (!campaign.isActive() || !beacons.contains(beacon.getAddress()) || (threshold != null && rssi < threshold)) {
				continue;
			}
			boolean entering = !data.inRange;
			data.inRange = true;
			data.lastHeardMillis = System.currentTimeMillis();
			if (entering && campaign.getOnEnter()) {
				trigger(context, data, Proximity.TriggerState.ENTER);
				state = TriggeredState.TRIGGERED;
			} else if (state == TriggeredState.NOT_TRIGGERED) {
				state = TriggeredState.ACTIVE_NOT_TRIGGERED;
			}
		}
		return state;
	}

	/**
	 * Counts the device out of range of the campaigns whose beacons have gone unheard for
	 * {@link #EXPIRY_MILLIS}, or of all with force, and fires those that fire on exit.
	 */
	public synchronized void expireTriggers(Context context, boolean force) {
		long now = System.currentTimeMillis();
		for (CampaignInfo.CampaignData data : info.campaigns.values()) {
			if (data.inRange && (force || now - data.lastHeardMillis > EXPIRY_MILLIS)) {
				data.inRange = false;
				pendingCampaigns.remove(CampaignInfo.CampaignData.getCampaignId(data));
				if (!data.campaign.getOnEnter()) {
					trigger(context, data, Proximity.TriggerState.EXIT);
				}
			}
		}
	}

	/**
	 * Forgets the campaigns' state on this device, so that each can fire again.
	 */
	public synchronized void reset() {
		for (String campaignId : info.campaigns.keySet()) {
			reset(campaignId);
		}
		pendingCampaigns.clear();
	}

	/**
	 * Forgets one campaign's state on this device, so that it can fire again.
	 */
	public synchronized void reset(String campaignId) {
		CampaignInfo.CampaignData data = info.campaigns.get(campaignId);
		if (data != null) {
			data.inRange = false;
			data.lastHeardMillis = 0;
			data.lastNotifiedMillis = 0;
		}
		pendingCampaigns.remove(campaignId);
	}

	/**
	 * Triggers a campaign that is not already waiting for its answer. An active campaign first asks
	 * the app, through the activation broadcast, for the user data to send with the trigger.
	 */
	public void trigger(Context context, CampaignInfo.CampaignData data, Proximity.TriggerState triggerState) {
		if (!pendingCampaigns.add(CampaignInfo.CampaignData.getCampaignId(data))) {
			return;
		}
		if ("active".equalsIgnoreCase(data.campaign.getType())) {
			CampaignBroadcasts.broadcastCampaign(context, CampaignInfo.CampaignData.getCampaignId(data),
					new ActivationCallback(info, data, CampaignInfo.BEACON_TRIGGER, triggerState, pendingCampaigns));
		} else {
			CampaignInfo.triggerCampaign(info, context, data, CampaignInfo.BEACON_TRIGGER, triggerState, null, pendingCampaigns, data.campaign.getType());
		}
	}

	private synchronized void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		pendingCampaigns = Collections.synchronizedSet(new HashSet<String>());
	}
}
