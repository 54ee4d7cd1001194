package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.diary.ui.StandardVisitDetailFragment;
import app.diary.ui.VisitTabsFragment;

import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.riabilbao.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class VisitasGuiadasDetailActivityTest extends VenueScreenTest {

    @Before
    public void allowStorage() {
        // Como lo permite el usuario en la pantalla de inicio
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * The guided visit tapped in "populares", its sheet open with its works listed.
     */
    ActivityController<VisitasGuiadasDetailActivity> openVisit(int row) throws Exception {
        VisitasGuiadasActivity visits = Robolectric.buildActivity(VisitasGuiadasActivity.class).setup().get();
        VisitTabsFragment tabs = (VisitTabsFragment) visits.getSupportFragmentManager().findFragmentById(R.id.obras_fragment);
        awaitLoad("las visitas guiadas", () -> tabs.popularFragment.getListAdapter() != null && tabs.popularFragment.getListAdapter().getCount() == 2);
        ListView list = tabs.popularFragment.getListView();
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        Intent sheet = shadowOf(visits).getNextStartedActivityForResult().intent;
        assertEquals(VisitasGuiadasDetailActivity.class.getName(), sheet.getComponent().getClassName());
        ActivityController<VisitasGuiadasDetailActivity> controller = Robolectric.buildActivity(VisitasGuiadasDetailActivity.class, sheet).setup();
        StandardVisitDetailFragment page = page(controller.get());
        awaitLoad("las obras de la visita", () -> page.listView.getAdapter() != null && page.listView.getAdapter().getCount() == 3);
        return controller;
    }

    /**
     * The page of the chosen visit (the pager keeps its neighbour too, and rebuilds its views on
     * each resume).
     */
    StandardVisitDetailFragment page(VisitasGuiadasDetailActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isResumed() && ((StandardVisitDetailFragment) fragment).visit.id.equals(guide.standardVisit.id)) {
                return (StandardVisitDetailFragment) fragment;
            }
        }
        throw new AssertionError("sin página de la visita " + guide.standardVisit.id);
    }

    /**
     * The route screen asked for, to the work of the step, answered with the code given.
     */
    void routeTo(VisitasGuiadasDetailActivity activity, String placemark, int result) {
        ShadowActivity.IntentForResult route = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GeneralComoLlegarActivity.class.getName(), route.intent.getComponent().getClassName());
        assertEquals(placemark, route.intent.getStringExtra("paramto"));
        assertEquals(guide.getCurrentPlant().map_id, route.intent.getStringExtra("paramtomap"));
        assertEquals("VISITA", route.intent.getStringExtra("paramtipo"));
        assertEquals(activity.getString(R.string.como_llegar_upper), route.intent.getStringExtra("wndtitle"));
        shadowOf(activity).receiveResult(route.intent, result, new Intent());
    }

    /**
     * The work's sheet in visit mode, opened when the route screen reports the work reached,
     * answered with the code given (2 next step, 3 end of the visit).
     */
    static void workSheet(VisitasGuiadasDetailActivity activity, int result) {
        ShadowActivity.IntentForResult work = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PlantasDetailActivity.class.getName(), work.intent.getComponent().getClassName());
        assertEquals(GuideHelper.TipoPlanta.VISITA_ESTANDAR, work.intent.getSerializableExtra("tipoPlanta"));
        assertTrue(work.intent.getBooleanExtra("fromVisita", false));
        shadowOf(activity).receiveResult(work.intent, result, new Intent());
    }

    @Test
    public void aGuidedVisitListsItsWorksAndRunsStepByStepToItsEnd() throws Exception {
        ActivityController<VisitasGuiadasDetailActivity> controller = openVisit(0);
        VisitasGuiadasDetailActivity activity = controller.get();
        StandardVisitDetailFragment page = page(activity);
        assertEquals("1", guide.standardVisit.id);
        String[] works = {"11", "13", "15"};
        for (int i = 0; i < works.length; i++) {
            assertEquals(works[i], ((Obra) page.listView.getAdapter().getItem(i)).id);
        }
        Button start = (Button) page.getView().findViewById(R.id.boton_comenzar_visita);
        assertEquals(activity.getString(R.string.comenzar_visita_upper), start.getText().toString());

        start.performClick();
        assertTrue(guide.isVisiting());
        routeTo(activity, "5705241014042624", 1);
        workSheet(activity, 2);
        assertEquals(1, guide.currentStep);
        routeTo(activity, "5705241014042626", 1);
        workSheet(activity, 2);
        assertEquals(2, guide.currentStep);
        controller.pause().resume();
        start = (Button) page(activity).getView().findViewById(R.id.boton_comenzar_visita);
        assertEquals(activity.getString(R.string.siguiente_upper), start.getText().toString());
        routeTo(activity, "5705241014042628", 1);
        // La última obra: "siguiente" termina la visita
        workSheet(activity, 2);
        assertFalse(guide.isVisiting());
        assertEquals(-1, guide.currentStep);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void theVisitSheetShowsItsVisitAgainWhenRecreated() throws Exception {
        ActivityController<VisitasGuiadasDetailActivity> controller = openVisit(0);
        // Girada dos veces seguidas, antes de que la ficha rehecha pida las obras de la visita (450
        // ms después), se rehace con la misma visita y solo la que queda pide sus obras
        guide.standardVisit.plantasloaded = false;
        StandardVisitDetailFragment page = page(controller.recreate().recreate().get());
        awaitLoad("las obras de la visita", () -> page.listView.getAdapter() != null && page.listView.getAdapter().getCount() == 3);
        assertEquals(guide.standardVisit.titulo, ((TextView) page.getView().findViewById(R.id.visita_adapter_titulo)).getText().toString());
    }

    @Test
    public void leavingTheRouteOrTheWorkSheetStepsBackAndFinishEndsTheVisit() throws Exception {
        VisitasGuiadasDetailActivity activity = openVisit(1).get();
        Button start = (Button) page(activity).getView().findViewById(R.id.boton_comenzar_visita);

        // Volver del plano sin llegar a la primera obra: la visita no llega a empezar
        start.performClick();
        routeTo(activity, "5705241014042625", Activity.RESULT_CANCELED);
        assertFalse(guide.isVisiting());

        // Volver de la ficha de la segunda obra: se vuelve a la primera
        start.performClick();
        routeTo(activity, "5705241014042625", 1);
        workSheet(activity, 2);
        routeTo(activity, "5705241014042627", 1);
        workSheet(activity, Activity.RESULT_CANCELED);
        assertTrue(guide.isVisiting());
        assertEquals(0, guide.currentStep);

        // "Terminar visita" en la ficha
        page(activity).openDirections(-1);
        routeTo(activity, "5705241014042627", 1);
        workSheet(activity, 3);
        assertFalse(guide.isVisiting());

        // Cerrar la ficha de la visita también la termina
        start.performClick();
        page(activity).getView().findViewById(R.id.salasdetail_button_close).performClick();
        assertFalse(guide.isVisiting());
        assertTrue(activity.isFinishing());
    }
}
