package com.valrorio.meridian.campaigns;

import android.app.ActivityManager;
import android.app.Service;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.CampaignInfoRequest;
import com.valrorio.meridian.requests.CampaignResetRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Monitors an app's beacon campaigns: {@link #startMonitoring} fetches the app's campaigns and then
 * scans for their beacons over and over, each scan handing the beacons it hears to the campaign
 * caches, which trigger the campaigns. From Android 8.0 the scans run as a {@link CampaignsJob},
 * below as this service.
 */
public class CampaignsService extends Service {

	public static final MeridianLogger LOG = MeridianLogger.forTag("CampaignsService").andFeature(MeridianLogger.Feature.CAMPAIGNS);

	public static final String PREFS = "com.valrorio.meridian.campaigns";
	public static final String DEVICE_ID_KEY = "device_id";
	public static final String MONITORING_KEY = "monitoring";
	public static final int JOB_ID = 29837457;
	/**
	 * How often a running scan checks whether to stop.
	 */
	public static final long SCAN_CHECK_MILLIS = 5000;

	/**
	 * The latch of the scan in progress, which ends it.
	 */
	public static volatile CountDownLatch currentScan;

	public CampaignInfo.UpdateCheckState updateCheckState = CampaignInfo.UpdateCheckState.CONTINUOUS;
	public ScheduledExecutorService executor;

	public static void startMonitoring(final Context context, final EditorKey appKey) {
		startMonitoring(context, appKey, false);
	}

	/**
	 * Starts monitoring the app's campaigns, after clearing what they have fired on this device
	 * when resetAll is set.
	 */
	public static void startMonitoring(final Context context, final EditorKey appKey, final boolean resetAll) {
		final Context appContext = context.getApplicationContext();
		prefs(appContext).edit().putBoolean(MONITORING_KEY, true).apply();
		if (resetAll) {
			new CampaignResetRequest.Builder()
					.setAppKey(appKey)
					.setDeviceId(getDeviceId(appContext))
					.setListener(new ResetAllListener(appContext, null))
					.setErrorListener(error -> LOG.e("Error resetting the campaigns", error))
					.build()
					.sendRequest();
		}
		CampaignsLoader loader = new CampaignsLoader(appContext, appKey);
		new CampaignInfoRequest.Builder().setAppKey(appKey).setListener(loader).setErrorListener(loader).build().sendRequest();
	}

	public static void stopMonitoring(final Context context) {
		stopMonitoring(context, false);
	}

	/**
	 * Stops scheduling scans; with immediately, the scan in progress ends too.
	 */
	public static void stopMonitoring(final Context context, final boolean immediately) {
		final Context appContext = context.getApplicationContext();
		prefs(appContext).edit().putBoolean(MONITORING_KEY, false).apply();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			appContext.getSystemService(JobScheduler.class).cancel(JOB_ID);
		} else {
			appContext.stopService(new Intent(appContext, CampaignsService.class));
		}
		CountDownLatch scan = currentScan;
		if (immediately && scan != null) {
			scan.countDown();
		}
	}

	public static boolean isMonitoring(final Context context) {
		return prefs(context).getBoolean(MONITORING_KEY, false);
	}

	/**
	 * Resets a campaign on the server for this device, and then the campaign caches.
	 */
	public static void resetCampaign(final Context context,
									 final EditorKey appKey,
									 final String campaignId,
									 final MeridianRequest.Listener<Void> listener,
									 final MeridianRequest.ErrorListener errorListener) {
		new CampaignResetRequest.Builder()
				.setAppKey(appKey)
				.setCampaignId(campaignId)
				.setDeviceId(getDeviceId(context))
				.setListener(new ResetCampaignListener(context.getApplicationContext(), campaignId, listener))
				.setErrorListener(errorListener)
				.build()
				.sendRequest();
	}

	/**
	 * The id that the campaign server knows this device by, made once.
	 */
	public static synchronized String getDeviceId(final Context context) {
		SharedPreferences prefs = prefs(context);
		String deviceId = prefs.getString(DEVICE_ID_KEY, null);
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			prefs.edit().putString(DEVICE_ID_KEY, deviceId).apply();
		}
		return deviceId;
	}

	public static SharedPreferences prefs(final Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static MeridianLogger getLogger() {
		return LOG;
	}

	public static CampaignInfo.UpdateCheckState getUpdateCheckState(final CampaignsService service) {
		return service.updateCheckState;
	}

	public static void setUpdateCheckState(final CampaignsService service, final CampaignInfo.UpdateCheckState state) {
		service.updateCheckState = state;
	}

	public static void nextUpdateCheckState(final CampaignsService service) {
		service.updateCheckState = service.updateCheckState.next();
	}

	/**
	 * Whether none of the app's activities is in front.
	 */
	public static boolean isInBackground(final Context context) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}

	/**
	 * Has the scans run, as a job from Android 8.0, else by this service.
	 */
	public static void startScanning(final Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CampaignsJob.schedule(context, 0);
		} else {
			context.startService(new Intent(context, CampaignsService.class));
		}
	}

	/**
	 * One scan of the service, then the next one after the state's delay.
	 */
	public static void runScan(final CampaignsService service) {
		final Context context = service.getApplicationContext();
		final HashMap<String, CampaignCache> cacheMap = CampaignCache.loadAll(context);
		final AtomicBoolean beaconFound = new AtomicBoolean();
		final AtomicLong lastBeaconTime = new AtomicLong(System.nanoTime());
		final CountDownLatch stopLatch = new CountDownLatch(1);
		final BluetoothAdapter adapter = Dev.getBluetoothAdapter(context);
		final ScanCallback scanCallback = new ServiceScanCallback(service, new ServiceBeaconScanCallback(service, cacheMap, beaconFound, lastBeaconTime));
		if (adapter == null || !scan(context, adapter, scanCallback, new ServiceScanTimeoutTask(service, cacheMap, beaconFound, lastBeaconTime, adapter, scanCallback, stopLatch), stopLatch, service.updateCheckState)) {
			service.updateCheckState = CampaignInfo.UpdateCheckState.PERIODIC;
		}
		if (isMonitoring(context) && !service.executor.isShutdown()) {
			service.executor.schedule(new ServiceTaskRunnable(service), service.updateCheckState.delayMillis, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Scans until the time-out task releases the latch (or monitoring stops at once), then saves
	 * the campaign caches on the main thread. False when no scan could start: the caller then waits
	 * as long as when nothing is heard (PERIODIC), not at once again.
	 */
	public static boolean scan(final Context context,
							final BluetoothAdapter adapter,
							final ScanCallback scanCallback,
							final TimerTask timeoutTask,
							final CountDownLatch stopLatch,
							final CampaignInfo.UpdateCheckState state) {
		if (adapter.getBluetoothLeScanner() == null || !Dev.hasBLEPermission(context)) {
			LOG.w("Bluetooth LE is off or not allowed; no campaign scan");
			return false;
		}
		currentScan = stopLatch;
		final Timer timer = new Timer("CampaignScanTimeout", true);
		timer.schedule(timeoutTask, SCAN_CHECK_MILLIS, SCAN_CHECK_MILLIS);
		LOG.d("Scanning for campaign beacons, state = %s", state.name());
		adapter.getBluetoothLeScanner().startScan(null, new ScanSettings.Builder().setScanMode(state.scanMode).build(), scanCallback);
		try {
			stopLatch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		timer.cancel();
		// Ended early (by stopMonitoring) the scan is still on, unless Bluetooth has gone off.
		if (adapter.getBluetoothLeScanner() != null) {
			adapter.getBluetoothLeScanner().stopScan(scanCallback);
		}
		new Handler(Looper.getMainLooper()).post(new CacheSaveTask(context));
		return true;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (executor == null) {
			executor = Executors.newSingleThreadScheduledExecutor();
			executor.execute(new ServiceTaskRunnable(this));
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		if (executor != null) {
			executor.shutdownNow();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	/**
	 * Gathers the pages of the app's campaigns into its cache, and then starts the scans (with the
	 * campaigns cached before when the request fails).
	 */
	public static class CampaignsLoader implements MeridianRequest.PageListener<List<Campaign>>, MeridianRequest.ErrorListener {
		public final Context context;
		public final EditorKey appKey;
		public final List<Campaign> campaigns = new ArrayList<>();
		public boolean failed;

		public CampaignsLoader(final Context context, final EditorKey appKey) {
			this.context = context;
			this.appKey = appKey;
		}

		@Override
		public void onResponse(final List<Campaign> page) {
			campaigns.addAll(page);
		}

		@Override
		public void onError(final Throwable error) {
			failed = true;
			LOG.e("Error loading the campaigns of %s", appKey.getId(), error);
		}

		@Override
		public void onComplete() {
			if (!failed) {
				CampaignCache.update(context, appKey, campaigns);
				LOG.i("%d campaigns for %s", campaigns.size(), appKey.getId());
			}
			if (isMonitoring(context)) {
				startScanning(context);
			}
		}
	}
}
