/*
 * Robolectric tests of the map fragment against a local API server. They cover loading a floor and
 * its markers, tapping markers, a location dot fed by a simulated iBeacon scan, the location
 * button and Bluetooth dialogs, the accessible-paths choice, restoring markers after a pause or
 * resize, and a load failure. showMap builds the fragment in an activity with the shared Listener,
 * then awaitMap pumps the main looper until the listener reports a render or a failure. Any test
 * that waits for a second map must first clear listener.rendered. tapAt and markerOf work in map
 * coordinates, and tapAt turns them into screen points through the renderer's transform.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.valrorio.meridian.campaigns.CampaignsServiceTest;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.location.LocationTest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.maprender.GLTextureMapView;
import com.valrorio.meridian.maprender.MapJNILib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {

    static final String APP = "5025334886137856";
    static final EditorKey PRIMERA_PLANTA = EditorKey.forMap("5639445604728832", APP);

    MeridianApiServer server;
    /**
     * One listener per test instance, used by every showMap call; showMap does not reset its flags
     * or lists, so callers clear rendered before waiting for another map.
     */
    Listener listener = new Listener();
    /**
     * Kept so tests can pause, stop and resume the activity and read the activities it started.
     */
    ActivityController<FragmentActivity> controller;
    MapView mapView;

    /** What the map fragment tells the app, as PlanoActivity hears it. */
    static class Listener implements MapView.MapEventListener, MapView.MarkerEventListener {
        /**
         * Markers in the order the listener was told of their selection.
         */
        final List<Marker> selected = new ArrayList<>();
        /**
         * Every location update received, used to wait for the first fix.
         */
        final List<MeridianLocation> locations = new ArrayList<>();
        Throwable failure;
        boolean loaded;
        boolean rendered;
        boolean placemarksLoaded;

        @Override public void onMapLoadStart() { }
        @Override public void onMapLoadFinish() { loaded = true; }
        @Override public void onMapLoadFail(Throwable error) { failure = error; }
        @Override public void onMapRenderFinish() { rendered = true; }
        @Override public void onMapTransformChange(Matrix transform) { }
        @Override public void onPlacemarksLoadFinish() { placemarksLoaded = true; }
        @Override public void onLocationUpdated(MeridianLocation location) { locations.add(location); }
        @Override public void onOrientationUpdated(MeridianOrientation orientation) { }
        @Override public boolean onLocationButtonClick() { return false; }
        @Override public boolean onLongPress() { return false; }
        @Override public Marker markerForPlacemark(Placemark placemark) { return null; }
        @Override public Marker markerForSelectedMarker(Marker marker) { return null; }
        @Override public boolean onMarkerSelect(Marker marker) { selected.add(marker); return true; }
        @Override public boolean onMarkerDeselect(Marker marker) { return false; }
        @Override public boolean onCalloutClick(Marker marker) { return false; }
    }

    @Before
    public void startServer() throws Exception {
        server = MeridianApiServer.start(0);
        System.setProperty("meridian.api.url", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("meridian.api.url");
        server.stop();
    }

    /** Puts a map fragment of the map into an activity, as PlanoActivity does, and waits for it. */
    void showMap(EditorKey mapKey) throws InterruptedException {
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        FragmentActivity activity = controller.get();
        // Built with a map key, so the fragment opens exactly this floor rather than one chosen
        // from an app.
        MapFragment fragment = new MapFragment.Builder().setMapKey(mapKey).setMapOptions(MapOptions.getDefaultOptions()).build();
        fragment.setMapEventListener(listener);
        fragment.setMarkerEventListener(listener);
        // commitNow attaches the fragment synchronously, so its map view exists when it is read
        // next.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "mapFragmentPlano").commitNow();
        mapView = fragment.getMapView();
        awaitMap();
    }

    /**
     * Polls for up to 10 s: each round runs 10 ms of main-looper tasks and then sleeps 10 ms of
     * real time so background loads can progress. It returns on a render or on a failure, leaving
     * the failure for the test to assert, and fails with "map not shown" once the deadline passes.
     */
    void awaitMap() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!listener.rendered && listener.failure == null) {
            assertTrue("map not shown", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** A tap (or a drag of 100 px from there) on the screen point of the map point, once the camera is centred on it. */
    void tapAt(float x, float y, float drag) {
        // Apart from the tap before, so that it is no double tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Zooming and centring on the map point first puts it on screen whatever the earlier view
        // was, so the touch lands on it.
        GLTextureMapView renderer = MapView.getRenderView(mapView);
        renderer.zoomAt(2f, x, y);
        renderer.centerOn(x, y);
        float[] point = {x, y};
        // The transform maps map coordinates to screen pixels in place, so point now holds where
        // to touch.
        renderer.getTransform().mapPoints(point);
        long time = SystemClock.uptimeMillis();
        // Down, move and up within 50 ms: with drag 0 the move stays put and the gesture is a tap,
        // while with drag 100 the finger moves 100 px right.
        renderer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        renderer.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_MOVE, point[0] + drag, point[1], 0));
        renderer.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point[0] + drag, point[1], 0));
        // Runs the handlers the gesture posted, so any selection callback has fired before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Linear search of the renderer's markers for the one whose placemark has this id; markers
     * with no placemark are skipped, and null is returned when none matches.
     */
    public static Marker markerOf(MapView mapView, String placemarkId) {
        for (Marker marker : GLTextureMapView.getMarkers(MapView.getRenderView(mapView)).values()) {
            Placemark placemark = mapView.getAssociatedPlacemark(marker);
            if (placemark != null && placemark.getKey().getId().equals(placemarkId)) return marker;
        }
        return null;
    }

    @Test
    public void theMapShowsItsNameLevelAndAMarkerPerPlacemarkNotHidden() throws Exception {
        showMap(PRIMERA_PLANTA);

        assertNull(listener.failure);
        assertTrue(listener.loaded && listener.placemarksLoaded);
        // The label joins the map name and its level with a middle dot.
        assertEquals("Primera planta · nivel 1", MapView.getMapControls(mapView).mMapLabelText.getText().toString());
        Set<String> expected = new HashSet<>();
        // The expected set comes from the same JSON the server serves: this floor's placemarks
        // with no hide_on_map key at all, whatever its value would be.
        for (JsonElement placemark : JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/data/meridian", APP, "placemarks.json")), "UTF-8")).getAsJsonArray()) {
            boolean hidden = placemark.getAsJsonObject().has("hide_on_map");
            if (placemark.getAsJsonObject().get("map").getAsString().equals(PRIMERA_PLANTA.getId()) && !hidden) {
                expected.add(placemark.getAsJsonObject().get("id").getAsString());
            }
        }
        Set<String> shown = new HashSet<>();
        for (Marker marker : GLTextureMapView.getMarkers(MapView.getRenderView(mapView)).values()) {
            // Every marker shown here must have a placemark, or this line throws.
            shown.add(mapView.getAssociatedPlacemark(marker).getKey().getId());
        }
        assertEquals(expected, shown);
        // The hidden placemark is loaded all the same
        assertEquals(expected.size() + 1, mapView.getPlacemarks().size());
    }

    @Test
    public void aTapOnAMarkerSelectsItsWorkOrRoom() throws Exception {
        showMap(PRIMERA_PLANTA);

        // Astillero del Nervión, a work, and Sala de los Astilleros, a room
        Marker work = markerOf(mapView, "5705241014042628");
        // A 100 px drag must not select; then a plain tap on the same work and one on the room
        // give exactly two selections, in that order.
        tapAt(work.getPosition()[0], work.getPosition()[1], 100);
        assertTrue("a drag selects nothing", listener.selected.isEmpty());
        tapAt(work.getPosition()[0], work.getPosition()[1], 0);
        Marker room = markerOf(mapView, "5644406560391170");
        tapAt(room.getPosition()[0], room.getPosition()[1], 0);

        assertEquals(2, listener.selected.size());
        // The work's placemark type is "generic" and the room's "stadium", as in the served data.
        assertEquals("generic", mapView.getAssociatedPlacemark(listener.selected.get(0)).getType());
        assertEquals("Astillero del Nervión", mapView.getAssociatedPlacemark(listener.selected.get(0)).getName());
        assertEquals("stadium", mapView.getAssociatedPlacemark(listener.selected.get(1)).getType());
    }

    /** Bluetooth on, and the venue's beacon of the given minor heard by the scan (Robolectric's BLE shadow). */
    void hearBeacon(int minor) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The minor becomes the last byte of the device address, so 0x15 gives D0:0B:EA:C0:00:15
        // and each beacon has its own device.
        String address = String.format("D0:0B:EA:C0:00:%02X", minor);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(LocationTest.iBeacon(minor)), -60, 0));
    }

    @Test
    public void theLocationDotFollowsTheBeaconHeardAndAges() throws Exception {
        // The beacon beside Astillero del Nervión
        hearBeacon(0x15);
        showMap(PRIMERA_PLANTA);
        CampaignsServiceTest.await("no location", () -> !listener.locations.isEmpty());
        GLTextureMapView renderer = MapView.getRenderView(mapView);

        // The dot sits at the beacon's map point, and a hit test there finds the location marker.
        assertEquals(new PointF(350, 240), GLTextureMapView.getLocation(renderer).getPoint());
        assertEquals(MapJNILib.HIT_LOCATION, MapJNILib.hitTest(350, 240));

        // Not updated for 30 s the dot turns grey, after 5 more minutes it goes
        mapView.onPause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // oldColor is the location marker's colour for a stale fix, checked on the shared fill
        // paint.
        assertEquals(MapView.locationMarkerOf(mapView).oldColor, LocationMarker.fillPaint.getColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNull(GLTextureMapView.getLocation(renderer));
    }

    @Test
    public void theLocationButtonShowsTheFloorOfTheBeaconHeard() throws Exception {
        // The beacon beside Barco de vapor, on the ground floor
        hearBeacon(0x13);
        // The map opens on the first floor while the beacon heard is on the ground floor.
        showMap(PRIMERA_PLANTA);

        // Cleared so that awaitMap waits for the floor the button switches to, not the one already
        // rendered.
        listener.rendered = false;
        MapView.getMapControls(mapView).mLocationButton.performClick();
        awaitMap();

        assertEquals("Planta baja", mapView.getMapInfo().getName());
        assertEquals(new PointF(650, 200), GLTextureMapView.getLocation(MapView.getRenderView(mapView)).getPoint());
    }

    @Test
    public void theMarkersAreBackAfterAnotherScreen() throws Exception {
        showMap(PRIMERA_PLANTA);
        Marker room = markerOf(mapView, "5644406560391170");
        // Same zoom and point as the final hit test, so the check finds the room only if its
        // marker was restored.
        MapView.getRenderView(mapView).zoomAt(4f, 500, 250);

        // The activity is paused and stopped, a second MapView is created while it is stopped, and
        // then the activity resumes; the room's marker must still be hit afterwards.
        controller.pause().stop();
        // Another screen's map takes the renderer meanwhile
        new MapView(Robolectric.buildActivity(FragmentActivity.class).setup().get());
        listener.rendered = false;
        controller.start().resume();
        awaitMap();

        assertEquals(room.getId(), MapJNILib.hitTest(500, 250));
    }

    @Test
    public void theMarkersAreBackWhenTheMapGetsItsSizeOnlyAfterResuming() throws Exception {
        showMap(PRIMERA_PLANTA);
        Marker room = markerOf(mapView, "5644406560391170");
        GLTextureMapView renderer = MapView.getRenderView(mapView);
        // Kept so the renderer can be given its real size again after the zero-size layout.
        int width = renderer.getWidth(), height = renderer.getHeight();

        // Resumed while it has no size, and a work's marker changes before the size comes back
        renderer.layout(0, 0, 0, 0);
        renderer.onResume();
        renderer.addTransaction(new Transaction.Builder().addMarker(markerOf(mapView, "5705241014042628")).build());
        renderer.layout(0, 0, width, height);
        shadowOf(Looper.getMainLooper()).idle();

        renderer.zoomAt(4f, 500, 250);
        assertEquals(room.getId(), MapJNILib.hitTest(500, 250));
    }

    @Test
    public void theLocationButtonWithoutBluetoothEndsInTheNoLocationDialog() throws Exception {
        showMap(PRIMERA_PLANTA);
        MapControls controls = MapView.getMapControls(mapView);

        // No Bluetooth feature or permission has been set here, so the button ends in the generic
        // no-location dialog with the spinner GONE.
        controls.mLocationButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(mapView.getContext().getString(com.valrorio.meridian.R.string.mr_location_no_location_dialog_text_generic), dialog.getMessage().toString());
        assertEquals(android.view.View.GONE, controls.mLocationSpinner.getVisibility());
    }

    @Test
    public void withBluetoothOffTheMapAsksToEnableItUntilTurnedDown() throws Exception {
        // Bluetooth LE and its permission, but Bluetooth off
        hearBeacon(0x15);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(false);
        showMap(PRIMERA_PLANTA);

        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(com.valrorio.meridian.R.string.mr_location_no_location_dialog_text_bluetooth), shadowOf(dialog).getMessage().toString());
        // The positive button opens the system Settings screen, checked through the activity's
        // next started intent.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.provider.Settings.ACTION_SETTINGS, shadowOf(controller.get()).getNextStartedActivity().getAction());

        // Back on the map, still without Bluetooth, it asks again; turned down, no more
        controller.pause().resume();
        dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theAccessiblePathsChoiceIsKeptAndToldToTheDirections() throws Exception {
        showMap(PRIMERA_PLANTA);
        // An array, so the anonymous listener can count into it.
        final int[] changes = {0};
        mapView.setDirectionsEventListener(new MapView.DirectionsEventListener() {
            @Override public boolean onDirectionsClick(Marker marker) { return false; }
            @Override public boolean onDirectionsStart() { return false; }
            @Override public boolean onDirectionsError(Throwable error) { return false; }
            @Override public boolean onDirectionsClosed() { return false; }
            @Override public void onDirectionsReroute() { }
            @Override public boolean onRouteStepIndexChange(int stepIndex) { return false; }
            @Override public void onUseAccessiblePathsChange() { changes[0]++; }
        });

        MapView.getToolbar(mapView).getAccessibilityButton().performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 is the choice that turns accessible paths on: after confirming it, isAccessible
        // is true, the toolbar button is selected and the listener hears exactly one change.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(MapView.isAccessible(mapView.getContext()));
        assertTrue(MapView.getToolbar(mapView).getAccessibilityButton().isSelected());
        assertEquals(1, changes[0]);
    }

    @Test
    public void anUnknownMapEndsInOnMapLoadFail() throws Exception {
        // Map id "1" is unknown to the server, so loading fails; awaitMap returns on the failure
        // instead of timing out.
        showMap(EditorKey.forMap("1", APP));

        assertNotNull(listener.failure);
        // The failure is a VolleyError carrying the server's 404 status.
        assertEquals(404, ((VolleyError) listener.failure).networkResponse.statusCode);
    }
}
