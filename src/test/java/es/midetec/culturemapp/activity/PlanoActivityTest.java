package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maprender.GLTextureMapView;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import app.data.MuseumCache;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.riabilbao.R;
import standin.ContentBackend;
import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class PlanoActivityTest {

    static final String APP = "5025334886137856";
    static final EditorKey PRIMERA_PLANTA = EditorKey.forMap("5639445604728832", APP);

    MeridianApiServer api;
    ContentBackend backend;
    GuideHelper guide;
    PlanoActivity activity;

    @Before
    public void setUp() throws Exception {
        api = MeridianApiServer.start(0);
        backend = ContentBackend.start(0);
        System.setProperty("meridian.api.url", api.url());
        System.setProperty("backend.url", backend.url());
        // Como MenuActivity: los mapas del museo, sus obras y sus salas
        guide = App.getComponent(GuideHelper.class);
        guide.setAppId(APP);
        Context context = App.getComponent(Context.class);
        Handler handler = new Handler(Looper.getMainLooper());
        MuseumCache cache = App.getComponent(MuseumCache.class);
        cache.loadObras(APP, context, () -> handler, false);
        cache.loadSalas(APP, context, () -> handler, false);
        await("mapas, obras y salas", () -> cache.getMapInfos(APP) != null && cache.obras.get(APP) != null && cache.salas.get(APP) != null);
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.url");
        System.clearProperty("meridian.api.url");
        backend.stop();
        api.stop();
        App.isBusy = false;
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    MapView mapView() {
        return activity.mapFragment == null ? null : activity.mapFragment.getMapView();
    }

    /** El plano, como lo abre el menú, con sus marcadores. */
    void openMap() throws InterruptedException {
        activity = Robolectric.buildActivity(PlanoActivity.class).setup().get();
        await("sin plano", () -> mapView() != null && !GLTextureMapView.getMarkers(MapView.getRenderView(mapView())).isEmpty());
    }

    /** La pantalla que abre un toque en el marcador del placemark. */
    Intent tap(String placemarkId) {
        for (Marker marker : GLTextureMapView.getMarkers(MapView.getRenderView(mapView())).values()) {
            if (mapView().getAssociatedPlacemark(marker).getKey().getId().equals(placemarkId)) mapView().onMarkerClick(marker);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theMapOpensOnTheFloorOfTheVisitorsLocationWhoseUpdatesReachTheGuide() throws Exception {
        guide.updateLocation(new MeridianLocation(PRIMERA_PLANTA, new PointF(350, 240), 0));
        openMap();
        assertEquals("Primera planta", mapView().getMapInfo().getName());

        MeridianLocation moved = new MeridianLocation(PRIMERA_PLANTA, new PointF(500, 250), 0);
        mapView().onLocationUpdate(moved);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(moved, guide.getLocation());
    }

    @Test
    public void withoutLocationTheFirstMapOpensAndItsMarkersOpenTheirSheets() throws Exception {
        openMap();
        assertEquals("Planta baja", mapView().getMapInfo().getName());
        shadowOf(activity).clearNextStartedActivities();

        // La Ría en 1890, una obra
        Intent work = tap("5705241014042624");
        assertEquals(PlantasDetailActivity.class.getName(), work.getComponent().getClassName());
        assertEquals(GuideHelper.TipoPlanta.AZ, work.getSerializableExtra("tipoPlanta"));
        assertEquals("11", guide.plant.id);
        // Sala de la Ría
        assertEquals(ZonasDeInteresDetailActivity.class.getName(), tap("5644406560391168").getComponent().getClassName());
        assertEquals("1", guide.getRoom().getSalaId());
        // La tienda: cómo llegar
        Intent shop = tap("5750000000000007");
        assertEquals(GeneralComoLlegarActivity.class.getName(), shop.getComponent().getClassName());
        assertEquals("5750000000000007", shop.getStringExtra("paramto"));
        assertEquals("Tienda", shop.getStringExtra("wndtitle"));
    }

    @Test
    public void aMapThatFailsToLoadEndsOnTheErrorToast() throws Exception {
        guide.updateLocation(new MeridianLocation(EditorKey.forMap("1", APP), new PointF(1, 1), 0));
        activity = Robolectric.buildActivity(PlanoActivity.class).setup().get();
        String error = activity.getString(R.string.error_cargando_mapas);

        await("sin error", () -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
