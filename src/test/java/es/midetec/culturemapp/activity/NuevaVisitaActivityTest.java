/*
 * Robolectric tests for creating, editing, deleting and running personal visits through the visits
 * screen, the NuevaVisitaActivity editor, the delete warning and the personal visit sheet.
 * openMyVisits clears the guides file, grants storage permission, builds VisitasGuiadasActivity
 * and keeps its my-visits tab. The helpers chain from there: newVisit clicks create, nextScreen
 * takes the started intent, openEditor waits for the editor's works, and tap and save drive it.
 * Results are checked in three places: the tab reloaded by myVisitTitles, the MuseumCache, and the
 * guides GuideStorage reads back for APP.
 */
package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import app.data.MuseumCache;
import app.diary.ui.PersonalVisitDetailFragment;
import app.diary.ui.VisitTabsFragment;
import app.diary.ui.VisitsTabFragment;
import app.guide.util.GuideStorage;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.riabilbao.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NuevaVisitaActivityTest extends VenueScreenTest {

    /**
     * Read and changed directly by tests to set up works and inspect saved visits.
     */
    MuseumCache cache;
    /**
     * visitsScreen and myVisits are replaced when the rotation test rebuilds the screen.
     */
    ActivityController<VisitasGuiadasActivity> visitsScreen;
    VisitsTabFragment myVisits;

    @Before
    public void openMyVisits() throws Exception {
        // Sin visitas de otras pruebas: el nombre del fichero se fija una vez por proceso
        new File(GuideStorage.guidesFile).delete();
        // Como lo permite el usuario en la pantalla de inicio
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The app's MuseumCache, taken from the component holder.
        cache = App.getComponent(MuseumCache.class);
        visitsScreen = Robolectric.buildActivity(VisitasGuiadasActivity.class).setup();
        // The my-visits tab is reached as a field of the tabs fragment shown in obras_fragment.
        myVisits = ((VisitTabsFragment) visitsScreen.get().getSupportFragmentManager().findFragmentById(R.id.obras_fragment)).myVisitsFragment;
        // Waits until the adapter exists and refreshing has stopped; awaitLoad comes from
        // VenueScreenTest.
        awaitLoad("la carga", () -> myVisits.adapter != null && !myVisits.isRefreshing());
    }

    @After
    public void dropVisits() {
        new File(GuideStorage.guidesFile).delete();
    }

    /**
     * "My visits" again, as the tab shows it on coming back to it: read anew from storage.
     */
    List<String> myVisitTitles() throws Exception {
        visitsScreen.pause().resume();
        // The reload must have finished before the adapter is read, so the count and titles are
        // the fresh ones, listed in adapter order.
        awaitLoad("la carga", () -> !myVisits.isRefreshing());
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < myVisits.adapter.getCount(); i++) {
            titles.add(myVisits.adapter.getItem(i).titulo);
        }
        return titles;
    }

    /**
     * A view of the row of my visit with that title: the row itself, or its edit or trash icon.
     */
    View myVisitRow(String title, int id) {
        // Matches the first row with that title, and an id of 0 means the row itself. The view is
        // built fresh from the adapter, so a click on it runs the listeners getView attached. With
        // no such row an AssertionError is thrown.
        for (int i = 0; i < myVisits.adapter.getCount(); i++) {
            if (myVisits.adapter.getItem(i).titulo.equals(title)) {
                View row = myVisits.adapter.getView(i, null, myVisits.listView);
                return id == 0 ? row : row.findViewById(id);
            }
        }
        throw new AssertionError("sin fila " + title);
    }

    Intent nextScreen(Class<?> type) {
        // Takes the next start recorded on the visits screen and checks its class. If nothing was
        // started, intent is null and the check throws.
        Intent intent = shadowOf(visitsScreen.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    NuevaVisitaActivity openEditor(Intent intent) throws Exception {
        NuevaVisitaActivity editor = Robolectric.buildActivity(NuevaVisitaActivity.class, intent).setup().get();
        // Ready when save is enabled and all 6 works are listed; that count belongs to the test
        // content.
        awaitLoad("la carga", () -> editor.saveButton.isEnabled() && editor.worksList.getAdapter().getCount() == 6);
        return editor;
    }

    /**
     * Taps the works with those ids in the editor's list (a chosen work is dropped, another added).
     */
    static void tap(NuevaVisitaActivity editor, String... ids) {
        // Each matching id is clicked once. In an edit of a visit holding 11 and 13, tapping 13
        // and then 15 leaves 11 and 15.
        ListAdapter works = editor.worksList.getAdapter();
        for (String id : ids) {
            for (int i = 0; i < works.getCount(); i++) {
                if (((Obra) works.getItem(i)).id.equals(id)) {
                    editor.worksList.performItemClick(works.getView(i, null, editor.worksList), i, i);
                }
            }
        }
    }

    static boolean save(NuevaVisitaActivity editor, String name) {
        editor.nameEdit.setText(name);
        editor.saveButton.performClick();
        // Finishing is how a successful save shows; a rejected save leaves the editor open with a
        // toast.
        return editor.isFinishing();
    }

    NuevaVisitaActivity newVisit() throws Exception {
        // Creating needs the storage permission granted in openMyVisits.
        myVisits.getView().findViewById(R.id.boton_crear_visita).performClick();
        return openEditor(nextScreen(NuevaVisitaActivity.class));
    }

    void makeVisit(String name, String... works) throws Exception {
        NuevaVisitaActivity editor = newVisit();
        tap(editor, works);
        // Fails the test if the visit was rejected.
        assertTrue(save(editor, name));
    }

    static List<String> ids(Visita visit) {
        List<String> ids = new ArrayList<>();
        // Ids in the order the visit keeps its works in plantas.
        for (Obra obra : visit.plantas) {
            ids.add(obra.id);
        }
        return ids;
    }

    static Map<String, Visita> stored() {
        // Read anew from storage each call, keyed by app and then by visit title.
        return GuideStorage.loadGuides().get(APP);
    }

    @Test
    public void aNewVisitWithANameAndTwoWorksIsListedInMyVisitsAndSurvivesAReloadFromStorage() throws Exception {
        // Sin permiso de almacenamiento, "crear visita" lo pide
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the permission, the create button only requests it.
        myVisits.getView().findViewById(R.id.boton_crear_visita).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(visitsScreen.get()).getNextStartedActivity().getAction());
        // The permission request is the only thing started; no editor opened.
        assertNull(shadowOf(visitsScreen.get()).getNextStartedActivity());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Works tapped as 16 then 11 are stored as 11 then 16, so saving orders works rather than
        // keeping the tap order.
        makeVisit("Mi visita", "16", "11");
        makeVisit("Otra visita", "12", "14");

        // Emptied so that the visits read next come back from storage, not from memory.
        cache.visitasPersonalizadas.clear();
        assertEquals(Arrays.asList("Mi visita", "Otra visita"), myVisitTitles());
        Visita mine = cache.getOrCreateVisitasPersonalizadas(APP).get("Mi visita");
        assertEquals(Arrays.asList("11", "16"), ids(mine));
        // The cover foto_1 is the first photo of work 11, the first in saved order, not of 16, the
        // first tapped.
        assertEquals(cache.getObra("11", APP, true).getFotoUrls().get(0), mine.foto_1);
        assertEquals(Arrays.asList("11", "16"), ids(stored().get("Mi visita")));
    }

    @Test
    public void aVisitNeedsANameAndAWorkAndANameOfItsOwnAndMayHaveNoPhoto() throws Exception {
        makeVisit("Mi visita", "11");
        NuevaVisitaActivity editor = newVisit();

        // Checks run in this order: no works, then a blank name (two spaces count as blank), then
        // a name already in use.
        assertFalse(save(editor, "Sin obras"));
        assertEquals(editor.getString(R.string.tu_visita_error_obras), ShadowToast.getTextOfLatestToast());
        tap(editor, "12");
        assertFalse(save(editor, "  "));
        assertEquals(editor.getString(R.string.tu_visita_error_nombre), ShadowToast.getTextOfLatestToast());
        assertFalse(save(editor, "Mi visita"));
        assertEquals(editor.getString(R.string.tu_visita_error_duplicado), ShadowToast.getTextOfLatestToast());

        // None of the rejected attempts stored anything or changed the existing visit.
        assertEquals(Arrays.asList("Mi visita"), myVisitTitles());
        assertEquals(Arrays.asList("11"), ids(stored().get("Mi visita")));

        // Obras sin fotos: la visita se guarda sin portada
        editor = newVisit();
        // Work 12 loses its photos in the cache before it is tapped, so the new visit has no
        // cover.
        cache.getObra("12", APP, true).slider = null;
        tap(editor, "12");
        assertTrue(save(editor, "Sin fotos"));
        assertNull(cache.getOrCreateVisitasPersonalizadas(APP).get("Sin fotos").foto_1);

        // Una obra sin orden general va al final
        cache.getObra("13", APP, true).orden_general = null;
        makeVisit("Sin orden", "14", "13", "12");
        // Work 13 has no orden_general, so tapping 14, 13 and 12 stores 12, 14 and then 13.
        assertEquals(Arrays.asList("12", "14", "13"), ids(cache.getOrCreateVisitasPersonalizadas(APP).get("Sin orden")));
    }

    @Test
    public void editingChangesItsWorksAndLeavingWithChangesAsksFirst() throws Exception {
        makeVisit("Mi visita", "11", "13");
        // Reloaded so the new visit's row exists before it is looked up.
        myVisitTitles();

        // Cambios que se descartan al salir
        myVisitRow("Mi visita", R.id.edit).performClick();
        NuevaVisitaActivity editor = openEditor(nextScreen(NuevaVisitaActivity.class));
        assertEquals("Mi visita", editor.nameEdit.getText().toString());
        // 11 and 13 become 11 and 15 in the editor, but are not saved yet.
        tap(editor, "13", "15");
        // El botón de la guía también pregunta antes de salir
        editor.guideButton.performClick();
        // The guide button asks first; the editor stays open.
        assertFalse(editor.isFinishing());
        assertEquals("asksave", shadowOf(editor).getNextStartedActivityForResult().intent.getAction());
        editor.onBackPressed();
        ShadowActivity.IntentForResult ask = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals("asksave", ask.intent.getAction());
        // The back press asks through a request with this code, so the reply must come back with
        // the same code.
        assertEquals(28936, ask.requestCode);
        // Result 10 answers the question by discarding: the editor finishes and the cache still
        // holds 11 and 13.
        shadowOf(editor).receiveResult(ask.intent, 10, new Intent());
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("11", "13"), ids(cache.getOrCreateVisitasPersonalizadas(APP).get("Mi visita")));

        myVisitRow("Mi visita", R.id.edit).performClick();
        editor = openEditor(nextScreen(NuevaVisitaActivity.class));
        tap(editor, "13", "15");
        // Saving under its own name is allowed when editing and does not count as a duplicate.
        assertTrue(save(editor, "Mi visita"));
        myVisitTitles();
        assertEquals(Arrays.asList("11", "15"), ids(cache.getOrCreateVisitasPersonalizadas(APP).get("Mi visita")));
        // Both the cache and storage hold the edited works.
        assertEquals(Arrays.asList("11", "15"), ids(stored().get("Mi visita")));
    }

    /**
     * The trash icon asks through the blurred warning screen; its answer comes back to "my visits".
     */
    void askDelete(String title, boolean ok) throws Exception {
        myVisitRow(title, R.id.trash).performClick();
        // The warning is started for a result with the askdelete action.
        ShadowActivity.IntentForResult ask = shadowOf(visitsScreen.get()).getNextStartedActivityForResult();
        assertEquals("askdelete", ask.intent.getAction());
        AvisoGeneralActivity warning = Robolectric.buildActivity(AvisoGeneralActivity.class, ask.intent).setup().get();
        warning.findViewById(ok ? R.id.avisogeneralsicancelar_fragment_layout_ok : R.id.avisogeneralsicancelar_fragment_layout_cancel).performClick();
        assertTrue(warning.isFinishing());
        // Robolectric does not deliver results between activities, so the warning's result code is
        // passed back by hand with the original intent.
        shadowOf(visitsScreen.get()).receiveResult(ask.intent, shadowOf(warning).getResultCode(), new Intent());
    }

    @Test
    public void deletingAVisitAfterConfirmingRemovesIt() throws Exception {
        makeVisit("Primera", "11");
        makeVisit("Segunda", "12");
        myVisitTitles();

        // Cancelling leaves both visits in place.
        askDelete("Primera", false);
        assertEquals(Arrays.asList("Primera", "Segunda"), myVisitTitles());

        askDelete("Primera", true);
        assertEquals(Arrays.asList("Segunda"), myVisitTitles());
        // After confirming, the visit is also gone from storage, not only from the tab.
        assertEquals(Arrays.asList("Segunda"), new ArrayList<>(stored().keySet()));
    }

    @Test
    public void screensRecreatedByARotationShowAgainAndTheConfirmedDeletionStillHappens() throws Exception {
        makeVisit("Primera", "11");
        makeVisit("Segunda", "12", "14");
        myVisitTitles();
        myVisitRow("Primera", R.id.trash).performClick();
        ShadowActivity.IntentForResult ask = shadowOf(visitsScreen.get()).getNextStartedActivityForResult();
        // El aviso, rehecho al girar la pantalla, pregunta lo mismo
        AvisoGeneralActivity warning = Robolectric.buildActivity(AvisoGeneralActivity.class, ask.intent).setup().recreate().get();
        // The recreated warning still shows the delete text, so its message survives recreation.
        assertEquals(warning.getString(R.string.warning_delete_visita), ((TextView) warning.findViewById(R.id.avisogeneralsicancelar_fragment_layout_text)).getText().toString());
        warning.findViewById(R.id.avisogeneralsicancelar_fragment_layout_ok).performClick();

        // "Mis visitas" también se rehízo, de su estado guardado: el sí le llega antes de volver
        // al frente, como en un teléfono, y borra la visita
        Bundle state = new Bundle();
        // The visits screen is destroyed after saving its state and rebuilt from that bundle up to
        // start only. The warning's result reaches it before postCreate and resume.
        visitsScreen.saveInstanceState(state).pause().stop().destroy();
        visitsScreen = Robolectric.buildActivity(VisitasGuiadasActivity.class).create(state).start();
        // The result is delivered with the request code from before recreation, which must still
        // be recognised.
        visitsScreen.get().onActivityResult(ask.requestCode, shadowOf(warning).getResultCode(), new Intent());
        visitsScreen.postCreate(state).resume().visible();
        // The rebuilt tab is found again, as the second child fragment of the screen's fragment;
        // the old reference belongs to the destroyed screen.
        myVisits = (VisitsTabFragment) visitsScreen.get().fragment.getChildFragmentManager().getFragments().get(1);
        assertEquals(Arrays.asList("Segunda"), myVisitTitles());

        // La ficha de una visita propia, rehecha, muestra sus obras
        myVisits.listView.performItemClick(myVisitRow("Segunda", 0), 0, 0);
        // The sheet is recreated right after setup, so its fragment must reload the works on its
        // own.
        TusVisitasGuiadasDetailActivity sheet = Robolectric.buildActivity(TusVisitasGuiadasDetailActivity.class, nextScreen(TusVisitasGuiadasDetailActivity.class)).setup().recreate().get();
        PersonalVisitDetailFragment page = (PersonalVisitDetailFragment) sheet.getSupportFragmentManager().getFragments().get(0);
        // Both works of the visit are listed after recreation.
        awaitLoad("la carga", () -> page.listView.getAdapter() != null && page.listView.getAdapter().getCount() == 2);
    }

    @Test
    public void aPersonalVisitRunsFromItsSheet() throws Exception {
        // Works tapped as 14 and 12 form a visit of two stops, which the sheet lists.
        makeVisit("Mi visita", "14", "12");
        myVisitTitles();
        View row = myVisitRow("Mi visita", 0);
        myVisits.listView.performItemClick(row, 0, 0);
        TusVisitasGuiadasDetailActivity sheet = Robolectric.buildActivity(TusVisitasGuiadasDetailActivity.class, nextScreen(TusVisitasGuiadasDetailActivity.class)).setup().get();
        PersonalVisitDetailFragment page = (PersonalVisitDetailFragment) sheet.getSupportFragmentManager().getFragments().get(0);
        awaitLoad("la carga", () -> page.listView.getAdapter() != null && page.listView.getAdapter().getCount() == 2);

        page.getView().findViewById(R.id.boton_comenzar_visita).performClick();
        // For each stop the sheet first starts directions with paramtipo VISITA. Result 1, arrival
        // as in the directions test, opens the work with tipoPlanta VISITA_PERSONALIZADA. Result 2
        // from that screen moves on to the next stop.
        for (String placemark : new String[] {"5705241014042625", "5705241014042627"}) {
            ShadowActivity.IntentForResult route = shadowOf(sheet).getNextStartedActivityForResult();
            assertEquals(GeneralComoLlegarActivity.class.getName(), route.intent.getComponent().getClassName());
            assertEquals(placemark, route.intent.getStringExtra("paramto"));
            assertEquals("VISITA", route.intent.getStringExtra("paramtipo"));
            shadowOf(sheet).receiveResult(route.intent, 1, new Intent());
            ShadowActivity.IntentForResult work = shadowOf(sheet).getNextStartedActivityForResult();
            assertEquals(GuideHelper.TipoPlanta.VISITA_PERSONALIZADA, work.intent.getSerializableExtra("tipoPlanta"));
            assertTrue(guide.isVisiting());
            shadowOf(sheet).receiveResult(work.intent, 2, new Intent());
        }
        // After the last stop the guide is no longer visiting. Its custom visit keeps the visit's
        // title as id.
        assertFalse(guide.isVisiting());
        assertEquals("Mi visita", guide.customVisit.id);
    }
}
