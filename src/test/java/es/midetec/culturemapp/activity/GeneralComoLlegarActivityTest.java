/*
 * Robolectric tests for the directions screen. They use APP, await and guide from VenueScreenTest.
 * openRoute builds the screen from an intent and waits until its map view holds a Route. Each
 * route is then checked: the map key of the first step, the floor and arrival text of the last,
 * and stepping through with the directions control. Intents are either built by hand with the
 * paramto, paramtomap, wndtitle and paramtipo extras or taken from the screen that starts the
 * route, so the extras that screen sets are covered too.
 */
package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maprender.GLTextureMapView;
import com.valrorio.meridian.maps.MapView;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.directions.DirectionsControl;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.guide.util.BubbleMarker;
import es.midetec.culturemapp.App;
import es.midetec.riabilbao.R;

@RunWith(RobolectricTestRunner.class)
public class GeneralComoLlegarActivityTest extends VenueScreenTest {

    /**
     * Map ids of the two floors. They are given as paramtomap and compared through
     * EditorKey.forMap together with APP.
     */
    static final String PLANTA_BAJA = "5629499534213120";
    static final String PRIMERA_PLANTA = "5639445604728832";

    /**
     * Set by openRoute or directly by a test; mapView and the assertions read it.
     */
    GeneralComoLlegarActivity activity;

    MapView mapView() {
        // Null until the map fragment exists, so it can be used inside await conditions.
        return activity.mapFragment == null ? null : activity.mapFragment.getMapView();
    }

    /** La pantalla abierta con el intent, hasta que muestra la ruta. */
    Route openRoute(Intent intent) throws InterruptedException {
        activity = Robolectric.buildActivity(GeneralComoLlegarActivity.class, intent).setup().get();
        // Both the map view and its route are awaited, since either can still be missing right
        // after setup.
        await("sin ruta", () -> mapView() != null && mapView().getRoute() != null);
        return mapView().getRoute();
    }

    static void assertEndsAt(Route route, String mapId, String name) {
        // The route is assumed to have at least one step; with none, get throws
        // IndexOutOfBoundsException.
        RouteStep last = route.getSteps().get(route.getSteps().size() - 1);
        // The key combines the map id with APP, so this checks the floor on which the route ends.
        assertEquals(EditorKey.forMap(mapId, APP), last.getMapKey());
        assertEquals("Ha llegado a " + name, last.getInstructions());
    }

    @Test
    public void fromAWorksSheetTheRouteFromTheEntranceEndsAtTheWorkAndItsStepsAreWalked() throws Exception {
        // Como la ficha de "La Ría en 1890"
        Intent intent = new Intent(App.getComponent(Context.class), GeneralComoLlegarActivity.class);
        // paramto is the destination, paramtomap its floor and wndtitle the text shown as the
        // screen title.
        intent.putExtra("paramto", "5705241014042624");
        intent.putExtra("paramtomap", PLANTA_BAJA);
        intent.putExtra("wndtitle", "La Ría en 1890");
        Route route = openRoute(intent);

        assertEquals("La Ría en 1890", ((TextView) activity.findViewById(R.id.gencomollegar_title)).getText().toString());
        // Sin ubicación parte de la entrada, en la primera planta
        assertEquals(EditorKey.forMap(PRIMERA_PLANTA, APP), route.getSteps().get(0).getMapKey());
        assertEndsAt(route, PLANTA_BAJA, "La Ría en 1890");
        // The directions control is reached through the map controls of the map view.
        DirectionsControl steps = MapView.getMapControls(mapView()).mDirectionsControl;
        DirectionsControl.getNextButton(steps).performClick();
        DirectionsControl.getNextButton(steps).performClick();
        // After two Next clicks routeStepIndex, which is read from the activity rather than the
        // control, is 2. This shows that each click is passed back to the screen.
        assertEquals(2, activity.routeStepIndex);
    }

    @Test
    public void fromTheServicesScreenTheMensRestroomIsTheNearestOne() throws Exception {
        // The services screen, its restrooms tile and the men's option in the dialog together
        // start the route screen. The intent they produce is reused below as it is.
        ActivityController<ServicesActivity> services = Robolectric.buildActivity(ServicesActivity.class).setup();
        services.get().findViewById(R.id.services_layout_restrooms).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogaseossalidas_text_hombres).performClick();
        Intent intent = shadowOf(services.get()).getNextStartedActivity();
        assertEquals(GeneralComoLlegarActivity.class.getName(), intent.getComponent().getClassName());

        // La de la primera planta, donde está la entrada, y no la de la planta baja
        assertEndsAt(openRoute(intent), PRIMERA_PLANTA, "Aseo hombres 1");
        // The title comes from the services screen's intent, not from the name of the chosen
        // restroom.
        assertEquals("Aseos de hombres", ((TextView) activity.findViewById(R.id.gencomollegar_title)).getText().toString());
    }

    @Test
    public void aFirstDirectionsErrorIsRetriedAndASecondEndsInTheErrorToast() throws Exception {
        Intent intent = new Intent(App.getComponent(Context.class), GeneralComoLlegarActivity.class);
        // No route is found for destination "1", so the screen goes through its error path; no
        // wndtitle is given.
        intent.putExtra("paramto", "1");
        intent.putExtra("paramtomap", PLANTA_BAJA);
        activity = Robolectric.buildActivity(GeneralComoLlegarActivity.class, intent).setup().get();
        String error = activity.getString(R.string.error_ruta);
        // The final error toast is awaited, since it comes only after the retry has also failed.
        await("sin error", () -> error.equals(ShadowToast.getTextOfLatestToast()));

        // Two toasts in all: the retry notice once, then the final error.
        assertEquals(2, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.error_ruta_reintento)));
    }

    @Test
    public void inAVisitATapOnTheDestinationEndsTheStepWithResult1() throws Exception {
        // Un paso de la visita: "Astillero del Nervión", en la primera planta como la entrada
        Intent intent = new Intent(App.getComponent(Context.class), GeneralComoLlegarActivity.class);
        intent.putExtra("paramto", "5705241014042628");
        intent.putExtra("paramtomap", PRIMERA_PLANTA);
        // paramtipo VISITA makes the screen act as a step of a visit, which changes what a tap on
        // the destination does.
        intent.putExtra("paramtipo", "VISITA");
        openRoute(intent);
        // The destination marker is added after the route appears, so it is polled separately.
        await("sin el marcador del destino", () -> destination() != null);

        // The click is sent straight to the map view's marker handler, bypassing touch handling.
        mapView().onMarkerClick(destination());

        // Result 1 and finishing tell the caller that the step ended. The guide's current
        // placemark becomes the destination id.
        assertEquals(1, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        assertEquals("5705241014042628", guide.getCurrentPlacemarkId());
    }

    Marker destination() {
        // Returns the first BubbleMarker among the rendered markers, or null while there is none.
        // A test relying on it needs the destination to be the only BubbleMarker.
        for (Marker marker : GLTextureMapView.getMarkers(MapView.getRenderView(mapView())).values()) {
            if (marker instanceof BubbleMarker) return marker;
        }
        return null;
    }
}
