/*
 * Handles each Bluetooth LE scan hit for the campaigns service. The raw record is parsed into a
 * Beacon, anything that is not a beacon is ignored, and the beacon is offered to every
 * CampaignCache in the map. A hit that triggers any cache stamps lastBeaconTime. An
 * ACTIVE_NOT_TRIGGERED result while the service scans CONTINUOUS switches the service to
 * LOW_LATENCY and sets beaconFound. Both values are atomics supplied by the caller, so holders of
 * the same objects see these writes made on the scan thread.
 */
package com.valrorio.meridian.campaigns;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.valrorio.meridian.location.Beacon;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public class ServiceBeaconScanCallback implements BluetoothAdapter.LeScanCallback {
    public final CampaignsService service;
    public final HashMap<String, CampaignCache> cacheMap;
    public final AtomicBoolean beaconFound;
    public final AtomicLong lastBeaconTime;

    public ServiceBeaconScanCallback(final CampaignsService service,
                              final HashMap<String, CampaignCache> cacheMap,
                              final AtomicBoolean beaconFound,
                              final AtomicLong lastBeaconTime) {
        this.service = service;
        this.cacheMap = cacheMap;
        this.beaconFound = beaconFound;
        this.lastBeaconTime = lastBeaconTime;
    }

    @Override
    public void onLeScan(final BluetoothDevice device,
                         final int rssi,
                         final byte[] scanRecord) {
        final Beacon beacon = Beacon.fromScanData(device, scanRecord, rssi);
        if (beacon == null) { return; }

        boolean refreshNanos = false;

        for (CampaignCache cache : cacheMap.values()) {
            // processBeacon runs before the OR below, so every cache sees the beacon even once
            // refreshNanos is true. For example, NOT_TRIGGERED followed by ACTIVE_NOT_TRIGGERED
            // sets it and stamps the time once.
            CampaignCache.TriggeredState state = cache.processBeacon(service.getApplicationContext(), beacon, rssi);

            // Only change the last beacon time if this beacon is triggering something.
            refreshNanos = refreshNanos || state != CampaignCache.TriggeredState.NOT_TRIGGERED;

            // Did the trigger just become inactive?
            if (CampaignsService.getUpdateCheckState(service) == CampaignInfo.UpdateCheckState.CONTINUOUS &&
                    state == CampaignCache.TriggeredState.ACTIVE_NOT_TRIGGERED) {
                // Switch to low-latency scanning.
                CampaignsService.setUpdateCheckState(service, CampaignInfo.UpdateCheckState.LOW_LATENCY);
                beaconFound.set(true);
            }
        }

        if (refreshNanos) {
            // Update the last beacon time.
            lastBeaconTime.set(System.nanoTime());
        }
    }
}
