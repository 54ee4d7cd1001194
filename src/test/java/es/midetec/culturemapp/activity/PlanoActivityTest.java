package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maprender.GLTextureMapView;
import com.valrorio.meridian.maps.MapFragmentTest;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.riabilbao.R;

@RunWith(RobolectricTestRunner.class)
public class PlanoActivityTest extends VenueScreenTest {

    static final EditorKey PRIMERA_PLANTA = EditorKey.forMap("5639445604728832", APP);

    PlanoActivity activity;

    MapView mapView() {
        return activity.mapFragment == null ? null : activity.mapFragment.getMapView();
    }

    /** El plano, como lo abre el menú, con sus marcadores. */
    void openMap() throws InterruptedException {
        activity = Robolectric.buildActivity(PlanoActivity.class).setup().get();
        await("sin plano", () -> mapView() != null && !GLTextureMapView.getMarkers(MapView.getRenderView(mapView())).isEmpty());
    }

    Marker marker(String placemarkId) {
        return MapFragmentTest.markerOf(mapView(), placemarkId);
    }

    /** La pantalla que abre un toque en el marcador del placemark. */
    Intent tap(String placemarkId) throws InterruptedException {
        // los placemarks llegan por páginas: se espera al del marcador
        await("sin marcador " + placemarkId, () -> marker(placemarkId) != null);
        mapView().onMarkerClick(marker(placemarkId));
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
