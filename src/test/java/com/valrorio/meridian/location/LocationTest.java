package com.valrorio.meridian.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    static final EditorKey APP = EditorKey.forApp("5025334886137856");
    static final EditorKey PLANTA_BAJA = EditorKey.forMap("5629499534213120", APP.getId());
    static final EditorKey PRIMERA_PLANTA = EditorKey.forMap("5639445604728832", APP.getId());

    MeridianApiServer server;
    Application app;
    BluetoothAdapter adapter;

    /** What a location manager or request hands on. */
    static class Recorder implements MeridianLocationManager.LocationUpdateListener, LocationRequest.LocationRequestListener {
        final List<MeridianLocation> locations = new ArrayList<>();
        final List<Object> errors = new ArrayList<>();

        @Override public void onLocationUpdate(MeridianLocation location) { locations.add(location); }
        @Override public void onResult(MeridianLocation location) { locations.add(location); }
        @Override public void onLocationError(Throwable error) { errors.add(error); }
        @Override public void onError(LocationRequest.ErrorType errorType) { errors.add(errorType); }
        @Override public void onEnableBluetoothRequest() { errors.add("bluetooth"); }
        @Override public void onEnableWiFiRequest() { }
        @Override public void onEnableGPSRequest() { }

        MeridianLocation awaitLocation(int count) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (locations.size() < count) {
                assertTrue("no location; errors " + errors, System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return locations.get(locations.size() - 1);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = MeridianApiServer.start(0);
        System.setProperty("meridian.api.url", server.url());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    @After
    public void tearDown() {
        System.clearProperty("meridian.api.url");
        server.stop();
    }

    /** An iBeacon advertisement (after the flags) with the given minor. */
    static byte[] iBeacon(int minor) {
        byte[] record = new byte[30];
        byte[] head = {0x02, 0x01, 0x06, 0x1a, (byte) 0xff, 0x4c, 0x00, 0x02, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) (0xa0 + i);
        record[26] = 1;
        record[28] = (byte) minor;
        record[29] = (byte) -59;
        return record;
    }

    ScanResult heard(String address, byte[] record, int rssi) {
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), rssi, 0);
    }

    ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    @Test
    public void beaconsHeardGiveTheStrongestKnownBeaconsPosition() throws Exception {
        scanner().addScanResult(heard("D0:0B:EA:C0:00:11", iBeacon(0x11), -80));
        scanner().addScanResult(heard("D0:0B:EA:C0:00:13", iBeacon(0x13), -60));
        // Louder, but not a beacon of the venue.
        scanner().addScanResult(heard("D0:0B:EA:C0:00:99", iBeacon(0x99), -40));
        Recorder recorder = new Recorder();
        MeridianLocationManager manager = new MeridianLocationManager(app, APP, recorder);
        manager.startListeningForLocation();

        MeridianLocation location = recorder.awaitLocation(1);
        assertEquals(PLANTA_BAJA, location.getMapKey());
        assertEquals(new PointF(650, 200), location.getPoint());
        assertEquals(location, manager.getLastLocation());

        manager.stopListeningForLocation();
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void aBeaconNotHeardRecentlyNoLongerCounts() throws Exception {
        scanner().addScanResult(heard("D0:0B:EA:C0:00:13", iBeacon(0x13), -60));
        Recorder recorder = new Recorder();
        MeridianLocationManager manager = new MeridianLocationManager(app, APP, recorder);
        manager.startListeningForLocation();
        recorder.awaitLocation(1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MeridianLocationManager.RECENT_MILLIS + 1000));
        for (ScanCallback callback : scanner().getScanCallbacks()) {
            callback.onScanResult(0, heard("D0:0B:EA:C0:00:15", iBeacon(0x15), -90));
        }
        MeridianLocation location = recorder.awaitLocation(2);
        assertEquals(PRIMERA_PLANTA, location.getMapKey());
        assertEquals(new PointF(350, 240), location.getPoint());
    }

    @Test
    public void aRequestWithNoBeaconHeardTimesOut() {
        Recorder recorder = new Recorder();
        LocationRequest request = LocationRequest.requestCurrentLocation(app, APP, recorder);
        assertTrue(request.isRunning());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationRequest.TIMEOUT_MILLIS));
        assertFalse(request.isRunning());
        assertEquals(List.of(LocationRequest.ErrorType.TIMED_OUT), recorder.errors);
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void aCanceledRequestEndsOnceAsCanceled() {
        Recorder recorder = new Recorder();
        LocationRequest request = LocationRequest.requestCurrentLocation(app, APP, recorder);
        request.cancel();
        assertFalse(request.isRunning());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LocationRequest.TIMEOUT_MILLIS));
        assertEquals(List.of(LocationRequest.ErrorType.CANCELED), recorder.errors);
        assertTrue(recorder.locations.isEmpty());
    }

    @Test
    public void aRequestWithBluetoothOffEndsAtOnce() {
        shadowOf(adapter).setEnabled(false);
        Recorder recorder = new Recorder();
        LocationRequest request = LocationRequest.requestCurrentLocation(app, APP, recorder);
        assertFalse(request.isRunning());
        assertEquals(List.of(LocationRequest.ErrorType.BLUETOOTH_DISABLED), recorder.errors);
    }

    @Test
    public void onlyAnIBeaconAdvertisementIsABeacon() {
        Beacon beacon = Beacon.fromScanData(adapter.getRemoteDevice("D0:0B:EA:C0:00:13"), iBeacon(0x13), -60);
        assertEquals("D0:0B:EA:C0:00:13", beacon.getAddress());
        assertEquals(-60, beacon.getRssi());
        assertEquals("a0a1a2a3-a4a5-a6a7-a8a9-aaabacadaeaf", beacon.uuid);
        assertEquals(1, beacon.major);
        assertEquals(0x13, beacon.minor);

        // Eddystone's service data in place of the manufacturer's data.
        byte[] other = iBeacon(0x13);
        other[4] = 0x16;
        assertNull(Beacon.fromScanData(adapter.getRemoteDevice("D0:0B:EA:C0:00:13"), other, -60));
    }
}
