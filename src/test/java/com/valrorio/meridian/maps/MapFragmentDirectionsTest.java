/*
 * Robolectric tests of route directions in a map fragment built from an app key, a source and a
 * destination, against a local API server started for each test. showRoute puts the fragment into
 * an activity and polls until a route exists or the Listener has recorded an error. The tests then
 * read the route's steps, drive the step pager and the route panel, or check the error's HTTP
 * status. The Listener writes into this test's fields (steps, error, closed, asked), which start
 * fresh for each test because JUnit makes a new instance per test method.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valrorio.meridian.campaigns.CampaignsServiceTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.PointF;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.maprender.GLTextureMapView;
import com.valrorio.meridian.maps.directions.DirectionsControl;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.RouteStep;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentDirectionsTest {

    /**
     * App id shared by the keys below; map keys are compared with equals, so it must match the app
     * of the maps the route steps name.
     */
    static final String APP = "5025334886137856";
    static final EditorKey PLANTA_BAJA = EditorKey.forMap("5629499534213120", APP);
    static final EditorKey PRIMERA_PLANTA = EditorKey.forMap("5639445604728832", APP);

    MeridianApiServer server;
    MapView mapView;
    /**
     * Step indexes in the order the route reported them.
     */
    final List<Integer> steps = new ArrayList<>();
    Throwable error;
    boolean closed;
    Marker asked;

    /** What the map fragment tells of the route, as GeneralComoLlegarActivity hears it. */
    class Listener implements MapView.DirectionsEventListener {
        /**
         * Records the marker whose directions were asked, so a test can check which one reached
         * the listener.
         */
        @Override public boolean onDirectionsClick(Marker marker) { asked = marker; return false; }
        @Override public boolean onDirectionsStart() { return false; }
        @Override public boolean onDirectionsError(Throwable e) { error = e; return false; }
        @Override public boolean onDirectionsClosed() { closed = true; return false; }
        @Override public void onDirectionsReroute() { }
        /**
         * Each change is appended, so three Next clicks from the first step give [1, 2, 3].
         */
        @Override public boolean onRouteStepIndexChange(int stepIndex) { steps.add(stepIndex); return true; }
        @Override public void onUseAccessiblePathsChange() { }
    }

    @Before
    public void startServer() throws Exception {
        server = MeridianApiServer.start(0);
        // The SDK's requests reach this server through this property; it is cleared before the
        // server stops so it never points at a stopped server.
        System.setProperty("meridian.api.url", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("meridian.api.url");
        server.stop();
    }

    /** A map fragment with the route, as GeneralComoLlegarActivity builds it, and the wait for the route or its error. */
    void showRoute(DirectionsSource source, DirectionsDestination destination) throws InterruptedException {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Built with an app key rather than a map key; the test then checks that the first map
        // shown is the source's floor.
        MapFragment fragment = new MapFragment.Builder().setAppKey(EditorKey.forApp(APP)).setMapOptions(MapOptions.getDefaultOptions())
                .setSource(source).setDestination(destination).build();
        fragment.setDirectionsEventListener(new Listener());
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, "mapFragmentLlegar").commitNow();
        mapView = fragment.getMapView();
        // An error also ends the wait, so a test whose route fails does not time out.
        await("no route", () -> mapView.getRoute() != null || error != null);
    }

    /**
     * Checks the last step's map, its first point (points[0], points[1] as x, y) and its text; an
     * empty route makes get throw.
     */
    static void assertEndsAt(List<RouteStep> route, EditorKey mapKey, float x, float y, String instructions) {
        RouteStep last = route.get(route.size() - 1);
        assertEquals(mapKey, last.getMapKey());
        assertEquals(new PointF(x, y), new PointF(last.points[0], last.points[1]));
        assertEquals(instructions, last.getInstructions());
    }

    @Test
    public void aRouteToAWorkOnAnotherFloorShowsItsStepsAndTheFloorOfEachStep() throws Exception {
        // Cleared first, so the stored "directions" events afterwards belong only to this route,
        // where exactly one is expected.
        MeridianAnalytics.clearAllEvents();
        // From the first floor's entrance to La Ría en 1890, on the ground floor
        showRoute(DirectionsSource.forPlacemarkKey(EditorKey.forPlacemark("5639445604728832_5707702298738688", PRIMERA_PLANTA)),
                DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark("5705241014042624", PLANTA_BAJA)));

        List<RouteStep> route = mapView.getRoute().getSteps();
        assertEndsAt(route, PLANTA_BAJA, 200, 180, "Ha llegado a La Ría en 1890");
        // Step 2 is the stairs step that takes the route to the other floor.
        assertEquals("Baje por la escalera a Planta baja", route.get(2).getInstructions());
        // The map still shows the source floor, where the route starts.
        assertEquals(PRIMERA_PLANTA, mapView.getMapKey());
        assertEquals(1, MeridianAnalytics.getKeenClient().getEventStore().getHandles("fake_project_id").get("directions").size());

        // The step pager shows the first step; its arrow walks to the stairs and down to the ground floor
        MapControls controls = MapView.getMapControls(mapView);
        assertEquals(View.VISIBLE, controls.mRoutePanel.getVisibility());
        DirectionsControl pager = controls.mDirectionsControl;
        // One pager page per route step.
        assertEquals(route.size(), DirectionsControl.getStepPager(pager).getAdapter().getCount());
        assertEquals("Siga recto", ((TextView) pager.findViewWithTag("step0").findViewById(R.id.mr_step_instructions)).getText().toString());
        // There is no step before the first, so the previous button is INVISIBLE.
        assertEquals(View.INVISIBLE, DirectionsControl.getPreviousButton(pager).getVisibility());
        // Three Next clicks pass the stairs step; after idling the listener has seen indexes 1, 2
        // and 3, and the map has switched to the ground floor.
        for (int i = 0; i < 3; i++) DirectionsControl.getNextButton(pager).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(1, 2, 3), steps);
        assertEquals(PLANTA_BAJA, mapView.getMapKey());

        // Directions to a marker of the floor, asked from its callout, first ask to end the route shown
        await("no markers", () -> !GLTextureMapView.getMarkers(MapView.getRenderView(mapView)).isEmpty());
        Marker marker = GLTextureMapView.getMarkers(MapView.getRenderView(mapView)).values().iterator().next();
        mapView.selectMarker(marker);
        // With a route showing, asking directions opens a confirm dialog; only after its positive
        // button is the listener told of the marker.
        controls.mBottomControls.directionsButtonContainer.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(marker, asked);

        // Ending it takes the route and its panel away
        controls.findViewById(R.id.mr_route_end).performClick();
        assertNull(mapView.getRoute());
        assertEquals(View.GONE, controls.mRoutePanel.getVisibility());
        // Set by onDirectionsClosed when the route ends.
        assertTrue(closed);
    }

    @Test
    public void aRouteToATypeGoesToTheNearestPlacemarkOfThatType() throws Exception {
        // From beside Astillero del Nervión, on the first floor: its restroom, not the ground floor's
        showRoute(DirectionsSource.forMapPoint(PRIMERA_PLANTA, new PointF(350, 240)), DirectionsDestination.forPlacemarkType("restroom_men"));

        assertEndsAt(mapView.getRoute().getSteps(), PRIMERA_PLANTA, 300, 600, "Ha llegado a Aseo hombres 1");
    }

    @Test
    public void anUnknownDestinationEndsInOnDirectionsError() throws Exception {
        showRoute(DirectionsSource.forPlacemarkKey(EditorKey.forPlacemark("5750000000000001", PLANTA_BAJA)),
                DirectionsDestination.forPlacemarkKey(EditorKey.forPlacemark("1", PLANTA_BAJA)));

        assertNull(mapView.getRoute());
        // The server answers 404 for the unknown placemark, and the error reaches the listener as
        // a VolleyError carrying that status.
        assertEquals(404, ((VolleyError) error).networkResponse.statusCode);
    }
}
