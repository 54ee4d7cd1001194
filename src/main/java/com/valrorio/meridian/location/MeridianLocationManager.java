package com.valrorio.meridian.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.report.ReportBus;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.BeaconsRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Works out the device's location in an app's venue from the beacons that the BLE scan hears: the
 * position of the strongest beacon heard in the last {@link #RECENT_MILLIS}, with the beacons'
 * maps and positions asked of the API for the app. Each scan result that gives a location hands
 * it to the listener, on the main thread.
 */
public class MeridianLocationManager {

    public static final MeridianLogger LOG = MeridianLogger.forTag("MeridianLocationManager");

    /** How long a beacon counts as heard after its last scan result. */
    public static final long RECENT_MILLIS = 10000;

    public interface LocationUpdateListener {
        void onLocationUpdate(MeridianLocation location);

        void onLocationError(Throwable error);

        void onEnableBluetoothRequest();

        void onEnableWiFiRequest();

        void onEnableGPSRequest();
    }

    public final Context context;
    public final EditorKey appKey;
    public LocationUpdateListener listener;
    public MeridianLocation lastLocation;
    public boolean listening;
    /** The served beacons' positions by address; null until the first page arrives. */
    public Map<String, MeridianLocation> beaconPositions;
    /** The last scan result of each beacon heard, by address. */
    public final Map<String, Beacon> heardBeacons = new HashMap<>();
    public BeaconsRequest beaconsRequest;
    public BluetoothLeScanner scanner;
    public final ScanCallback scanCallback = new BeaconScanCallback();

    public MeridianLocationManager(Context context, EditorKey appKey) {
        this(context, appKey, null);
    }

    public MeridianLocationManager(Context context, EditorKey appKey, LocationUpdateListener listener) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.listener = listener;
    }

    /**
     * Starts the scan, once. Without BLE or its permission the listener hears an error; with
     * Bluetooth off it is asked to have it enabled. Neither starts a scan.
     */
    public void startListeningForLocation() {
        if (listening) return;
        if (!Dev.hasBLE(context)) {
            if (listener != null) listener.onLocationError(new UnsupportedOperationException("Bluetooth LE is not available"));
            return;
        }
        if (!Dev.hasBLEPermission(context)) {
            if (listener != null) listener.onLocationError(new SecurityException("No permission to scan for beacons"));
            return;
        }
        if (!Dev.isBluetoothEnabled(context)) {
            if (listener != null) listener.onEnableBluetoothRequest();
            return;
        }
        listening = true;
        if (beaconPositions == null) {
            beaconsRequest = new BeaconsRequest.Builder()
                    .setAppKey(appKey)
                    .setListener(new BeaconsListener())
                    .setErrorListener(new BeaconsErrorListener())
                    .build();
            beaconsRequest.sendRequest();
        }
        BluetoothAdapter adapter = Dev.getBluetoothAdapter(context);
        scanner = adapter.getBluetoothLeScanner();
        LOG.d("Scanning for the beacons of %s", appKey);
        scanner.startScan(null, new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), scanCallback);
    }

    public void stopListeningForLocation() {
        if (!listening) return;
        listening = false;
        // A list cut short is asked for again at the next start.
        if (beaconsRequest != null) {
            beaconsRequest.cancel();
            beaconsRequest = null;
            beaconPositions = null;
        }
        // With Bluetooth turned off meanwhile the scan has ended already.
        if (scanner != null && Dev.isBluetoothEnabled(context)) {
            scanner.stopScan(scanCallback);
        }
        scanner = null;
        heardBeacons.clear();
    }

    /**
     * The last location worked out since listening began, or null.
     */
    public MeridianLocation getLastLocation() {
        return lastLocation;
    }

    /**
     * Hands on the position of the strongest known beacon heard recently, if there is one.
     */
    public void updateLocation() {
        if (!listening || beaconPositions == null) return;
        Beacon strongest = null;
        for (Beacon beacon : heardBeacons.values()) {
            if (beacon.getAgeMillis() <= RECENT_MILLIS && beaconPositions.containsKey(beacon.getAddress())
                    && (strongest == null || beacon.getRssi() > strongest.getRssi())) {
                strongest = beacon;
            }
        }
        if (strongest == null) return;
        MeridianLocation position = beaconPositions.get(strongest.getAddress());
        lastLocation = new MeridianLocation(position.getMapKey(), new PointF(position.getPoint().x, position.getPoint().y), strongest.getDistance());
        if (listener != null) listener.onLocationUpdate(lastLocation);
    }

    public class BeaconScanCallback extends ScanCallback {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (result.getScanRecord() == null) return;
            Beacon beacon = Beacon.fromScanData(result.getDevice(), result.getScanRecord().getBytes(), result.getRssi());
            if (beacon != null) {
                heardBeacons.put(beacon.getAddress(), beacon);
                // The debug screens show the beacons heard
                ReportBus.getInstance().post(new ReportBus.VisibleBeaconsResult(heardBeacons.values()));
                updateLocation();
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            for (ScanResult result : results) onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }

        @Override
        public void onScanFailed(int errorCode) {
            listening = false;
            if (listener != null) listener.onLocationError(new IllegalStateException("BLE scan failed: " + errorCode));
        }
    }

    public class BeaconsListener implements MeridianRequest.PageListener<Map<String, MeridianLocation>> {
        @Override
        public void onResponse(Map<String, MeridianLocation> page) {
            if (beaconPositions == null) beaconPositions = new HashMap<>();
            beaconPositions.putAll(page);
            updateLocation();
        }

        @Override
        public void onComplete() {
            beaconsRequest = null;
        }
    }

    public class BeaconsErrorListener implements MeridianRequest.ErrorListener {
        @Override
        public void onError(Throwable error) {
            LOG.e("Error loading the beacons of %s", appKey, error);
            if (listener != null) listener.onLocationError(error);
        }
    }
}
