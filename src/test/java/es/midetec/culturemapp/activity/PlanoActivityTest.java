/*
 * Robolectric tests for PlanoActivity, the map screen, against the venue set up by the base test
 * class. Each test may first store a visitor location in the shared guide, then builds the
 * activity and polls until the map has loaded, because maps and markers arrive asynchronously. The
 * helpers build on each other: openMap assigns activity, mapView and marker read the map through
 * it, and tap clicks a marker and returns the screen that the click started. The tests cover which
 * floor opens first, location updates reaching the guide, a floor switch surviving pause and
 * resume, marker taps, the floor picker driven by real touches, and the error toast.
 */
package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maprender.GLTextureMapView;
import com.valrorio.meridian.maps.MapFragmentTest;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControlFloorList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.riabilbao.R;

@RunWith(RobolectricTestRunner.class)
public class PlanoActivityTest extends VenueScreenTest {

    /**
     * Map key that the tests expect to load as the map named "Primera planta".
     */
    static final EditorKey PRIMERA_PLANTA = EditorKey.forMap("5639445604728832", APP);

    /**
     * Set by openMap or by a test that builds the screen itself; every helper below reads the map
     * through it, so it must be assigned before they run.
     */
    PlanoActivity activity;

    MapView mapView() {
        // Null until the map fragment exists, so await conditions can poll it from the moment the
        // screen is created.
        return activity.mapFragment == null ? null : activity.mapFragment.getMapView();
    }

    /** El plano, como lo abre el menú, con sus marcadores. */
    void openMap() throws InterruptedException {
        activity = Robolectric.buildActivity(PlanoActivity.class).setup().get();
        // The wait ends only once the render view holds at least one marker, not just a map view,
        // so callers can look up markers immediately.
        await("sin plano", () -> mapView() != null && !GLTextureMapView.getMarkers(MapView.getRenderView(mapView())).isEmpty());
    }

    Marker marker(String placemarkId) {
        // Null while that placemark's marker has not been added yet, which the wait in tap relies
        // on.
        return MapFragmentTest.markerOf(mapView(), placemarkId);
    }

    /** La pantalla que abre un toque en el marcador del placemark. */
    Intent tap(String placemarkId) throws InterruptedException {
        // los placemarks llegan por páginas: se espera al del marcador
        await("sin marcador " + placemarkId, () -> marker(placemarkId) != null);
        // The click goes straight to the map view rather than through a touch event.
        mapView().onMarkerClick(marker(placemarkId));
        // Runs the queued main-thread work so that any startActivity caused by the click has
        // happened; getNextStartedActivity returns null if nothing started.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theMapOpensOnTheFloorOfTheVisitorsLocationWhoseUpdatesReachTheGuide() throws Exception {
        // The location is stored before the screen exists, so the first map shown must come from
        // it and not from the default first map.
        guide.updateLocation(new MeridianLocation(PRIMERA_PLANTA, new PointF(350, 240), 0));
        openMap();
        assertEquals("Primera planta", mapView().getMapInfo().getName());

        MeridianLocation moved = new MeridianLocation(PRIMERA_PLANTA, new PointF(500, 250), 0);
        // Delivering the update to the map view and idling shows that the screen forwards it to
        // the guide unchanged.
        mapView().onLocationUpdate(moved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(moved, guide.getLocation());
    }

    @Test
    public void aLocationJustBeforeAPauseShowsItsFloorAfterTheResume() throws Exception {
        guide.updateLocation(new MeridianLocation(PRIMERA_PLANTA, new PointF(350, 240), 0));
        ActivityController<PlanoActivity> screen = Robolectric.buildActivity(PlanoActivity.class).setup();
        activity = screen.get();
        // The same wait as in openMap, repeated because this test needs the controller to pause
        // and resume.
        await("sin plano", () -> mapView() != null && !GLTextureMapView.getMarkers(MapView.getRenderView(mapView())).isEmpty());

        // el plano de la nueva ubicación queda por poner cuando la pantalla pasa a segundo plano
        activity.onResult(new MeridianLocation(EditorKey.forMap("5629499534213120", APP), new PointF(100, 100), 0));
        // Pausing right after the new location and then resuming: the wait below passes only if
        // the pending switch to "Planta baja" is applied after the resume rather than dropped.
        screen.pause().resume();
        await("sin planta baja", () -> mapView() != null && mapView().getMapInfo() != null && "Planta baja".equals(mapView().getMapInfo().getName()));
    }

    @Test
    public void withoutLocationTheFirstMapOpensAndItsMarkersOpenTheirSheets() throws Exception {
        openMap();
        assertEquals("Planta baja", mapView().getMapInfo().getName());
        // Drops intents started while opening, so each tap reads only the screen it started.
        shadowOf(activity).clearNextStartedActivities();

        // La Ría en 1890, una obra
        Intent work = tap("5705241014042624");
        assertEquals(PlantasDetailActivity.class.getName(), work.getComponent().getClassName());
        assertEquals(GuideHelper.TipoPlanta.AZ, work.getSerializableExtra("tipoPlanta"));
        // Besides starting the sheet, the tap selects the work in the shared guide.
        assertEquals("11", guide.plant.id);
        // Sala de la Ría
        assertEquals(ZonasDeInteresDetailActivity.class.getName(), tap("5644406560391168").getComponent().getClassName());
        // A room marker selects the room in the guide before opening the room screen.
        assertEquals("1", guide.getRoom().getSalaId());
        // La tienda: cómo llegar
        Intent shop = tap("5750000000000007");
        assertEquals(GeneralComoLlegarActivity.class.getName(), shop.getComponent().getClassName());
        // The shop marker passes its own placemark id as the destination and its name as the
        // window title.
        assertEquals("5750000000000007", shop.getStringExtra("paramto"));
        assertEquals("Tienda", shop.getStringExtra("wndtitle"));
    }

    /** Un dedo en el centro de la vista: pulsa y suelta, como en la pantalla. */
    void touch(View view) {
        // Window coordinates of the view's top-left corner, since the decor view dispatches events
        // in window space.
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Centre of the view; for example, a view at (40, 300) measuring 100 by 50 gives (90,
        // 325).
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        // Down and up at the same point 100 ms apart, sent to the decor view so that hit testing
        // finds the target as a real finger would.
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
        // Advancing the clock by 500 ms lets delayed work posted by the tap run before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void aFingerOnTheFloorListOpensItAndOnAFloorShowsThatFloor() throws Exception {
        openMap();
        // The picker is created only after the map has loaded, hence the wait.
        await("sin selector de planta", () -> MapView.getMapControls(mapView()).mLevelPicker != null);
        LevelPickerControlFloorList picker = (LevelPickerControlFloorList) MapView.getMapControls(mapView()).mLevelPicker;
        ListView list = LevelPickerControlFloorList.getListView(picker);
        shadowOf(Looper.getMainLooper()).idle();
        // Index 1 is the ground floor, because the list shows floors from the top down: "1" in row
        // 0 and "0" in row 1, as checked below.
        assertEquals(1, LevelPickerControlFloorList.getSelectedIndex(picker));

        touch(picker.toggleButton);
        assertTrue(picker.isExpanded());
        assertEquals(2, list.getChildCount());
        assertEquals("1", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("0", ((TextView) list.getChildAt(1)).getText().toString());
        // Touching row 0, floor "1", must switch the map to "Primera planta".
        touch(list.getChildAt(0));

        await("sin primera planta", () -> mapView().getMapInfo() != null && "Primera planta".equals(mapView().getMapInfo().getName()));
        // The picker is reused rather than rebuilt, and its selection follows the new floor to
        // index 0.
        assertSame("el mismo selector, con la planta elegida", picker, MapView.getMapControls(mapView()).mLevelPicker);
        assertEquals(0, LevelPickerControlFloorList.getSelectedIndex(picker));
    }

    @Test
    public void aMapThatFailsToLoadEndsOnTheErrorToast() throws Exception {
        // A location on a map key that this test expects to fail to load.
        guide.updateLocation(new MeridianLocation(EditorKey.forMap("1", APP), new PointF(1, 1), 0));
        activity = Robolectric.buildActivity(PlanoActivity.class).setup().get();
        // Read up front, because the wait compares the latest toast text against it.
        String error = activity.getString(R.string.error_cargando_mapas);

        await("sin error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
