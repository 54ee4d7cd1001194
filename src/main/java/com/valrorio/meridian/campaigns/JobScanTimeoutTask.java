package com.valrorio.meridian.campaigns;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;

import java.util.HashMap;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Repeating timer check that decides when the job's scan should stop.
 */
public class JobScanTimeoutTask extends TimerTask {
	public final CampaignsJob job;
	public final HashMap<String, CampaignCache> cacheMap;
	public final AtomicBoolean beaconFound;
	public final AtomicLong lastBeaconTime;
	public final BluetoothAdapter adapter;
	public final ScanCallback scanCallback;
	public final CountDownLatch stopLatch;
	
	public JobScanTimeoutTask(final CampaignsJob job,
                       final HashMap<String, CampaignCache> cacheMap,
                       final AtomicBoolean beaconFound,
                       final AtomicLong lastBeaconTime,
                       final BluetoothAdapter adapter,
                       final ScanCallback scanCallback,
                       final CountDownLatch stopLatch) {
		this.job = job;
		this.cacheMap = cacheMap;
		this.beaconFound = beaconFound;
		this.lastBeaconTime = lastBeaconTime;
		this.adapter = adapter;
		this.scanCallback = scanCallback;
		this.stopLatch = stopLatch;
	}
	
	@Override public void run() {
		// Only reset triggers due to inactivity while in the background.
		if (CampaignsJob.isInBackground(job.getApplicationContext())) {
			for(CampaignCache state : cacheMap.values()) {
				state.expireTriggers(job.getApplicationContext(), false);
			}
		}
		
		// The flag is read once so the checks below agree even if the scan callback sets it
		// meanwhile. lastBeaconTime must hold a System.nanoTime value, and the subtraction stays
		// correct across wraparound.
		boolean localBeaconFound = beaconFound.get();
		
		// Did we reach the elapsed timeout threshold?
		if (!localBeaconFound && (System.nanoTime() - lastBeaconTime.get()) < CampaignsJob.getUpdateCheckState(job).timeoutNanos) {
			// We did not find a beacon, but the minimum time before stopping scans has not yet elapsed, so we'll just do
			// nothing at this point.
			
			// Are we still running in the background?
			if (!CampaignsJob.isInBackground(job.getApplicationContext())) {
				// Not in the background, so fall through and cancel the scan.
			} else {
				// In the background and still inside the timeout, scanning continues until a later
				// run. In the foreground, the scan stops at once.
				return;
			}
		}
		
		// Mark the timer task as cancelled.
		this.cancel();
		
		// The update check state advances only after a scan that found no beacon.
		if (!localBeaconFound) {
			// Advance to the next update check state.
			CampaignsJob.nextUpdateCheckState(job);
		}
		
		// This is logged after the advance, so it shows the new state.
		CampaignsJob.getLogger().d("Canceled due to timeout! new state = %s", CampaignsJob.getUpdateCheckState(job).name());
		
		// Stop the job scan.
		BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
		// getBluetoothLeScanner returns null while Bluetooth is off. The latch is released either
		// way.
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}

		// Unblock the waiting job thread.
		stopLatch.countDown();
	}
}
