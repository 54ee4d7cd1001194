/*
 * Robolectric tests for the works lists, the work sheet with its pages, audio and sharing, and the
 * information screen, all run against a content backend and an API server started for each test.
 * setUp passes both servers' addresses through system properties and sets the app id before any
 * screen is built; tearDown stops the guide's background work, then the servers, then clears the
 * properties. Helpers build an activity and idle past its list delays, read row titles through
 * list adapters, and click a list item to return the intent it started. Sheet tests either follow
 * the intent a list tap produced or set the work on the guide first, as the A-Z list does. The
 * search tests decide when AsyncTask work runs by replacing ShadowPausedAsyncTask's executor.
 */
package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import app.data.MuseumCache;
import app.diary.ui.PlantasTabsFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.riabilbao.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.ContentBackend;
import standin.MeridianApiServer;

/**
 * Las obras (más visitadas, A-Z, ficha con fotos, texto y audio) y la información, con el servidor
 * de contenidos en el proceso.
 */
@RunWith(RobolectricTestRunner.class)
public class PlantasActivityTest {

    private ContentBackend backend;
    private MeridianApiServer api;
    /**
     * The guide shared by the screens; tests set the plant on it and read its plant index.
     */
    private final GuideHelper guide = App.getComponent(GuideHelper.class);

    @Before
    public void setUp() throws Exception {
        backend = ContentBackend.start(0);
        // Set before any screen is built; searchingBeforeTheWorksHaveLoadedCrashesNothing
        // overrides it with an address where no server answers.
        System.setProperty("backend.url", backend.url());
        api = MeridianApiServer.start(0);
        System.setProperty("meridian.api.url", api.url());
        // Como MenuActivity, antes de que se pueda abrir ninguna de estas pantallas
        guide.setAppId("5025334886137856");
    }

    @After
    public void tearDown() {
        // Guide work is stopped before the servers go down, and both properties are cleared so the
        // next test starts with neither set.
        guide.stopLocationListening();
        guide.stopCampaignMonitoring();
        backend.stop();
        api.stop();
        System.clearProperty("backend.url");
        System.clearProperty("meridian.api.url");
    }

    private static void await(String what, BooleanSupplier done) throws InterruptedException {
        // Prefixes "sin " to the label, so failure messages read like the other tests' labels,
        // such as "sin plano".
        VenueScreenTest.await("sin " + what, done);
    }

    /** Abre la pantalla y pasa las esperas de 450 ms de sus listas. */
    private static <T extends android.app.Activity> T start(Class<T> type) {
        T activity = Robolectric.buildActivity(type).setup().get();
        // 500 ms of simulated time is enough to pass the 450 ms delays named in the comment above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return activity;
    }

    private static String text(View row, int id) {
        // Trimmed, so comparisons ignore surrounding whitespace in the row text.
        return ((TextView) row.findViewById(id)).getText().toString().trim();
    }

    private static List<String> titles(ListFragment list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            // Every row is built from the adapter with no recycled view, so all titles are read,
            // not only the rows currently laid out on screen.
            titles.add(text(list.getListAdapter().getView(i, null, list.getListView()), R.id.obras_adapter_populares_titulo));
        }
        return titles;
    }

    private static Intent tap(ListFragment list, int position) {
        ListView view = list.getListView();
        // Clicks with a freshly built row view, using the position as both position and id; the
        // result is null if the click started nothing.
        view.performItemClick(view.getAdapter().getView(position, null, view), position, position);
        return shadowOf(list.getActivity()).getNextStartedActivity();
    }

    /** Las obras en el orden de la lista A-Z, cargadas como las carga esa lista. */
    private List<Obra> loadWorks() throws InterruptedException {
        // The app id comes from the config, which setUp fills through setAppId.
        String appId = guide.getConfig().appId;
        List<Object> done = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Only the arrival of a message matters: the first one marks the load as finished.
                done.add(msg.obj);
            }
        };
        // The cache posts its completion to this handler on the main looper, and the wait below
        // polls for it.
        App.getComponent(MuseumCache.class).loadObras(appId, App.getComponent(Context.class), () -> handler, false);
        await("las obras", () -> !done.isEmpty());
        // Copies the works out of the cache in the order its map returns them, which the sheet
        // tests use as the A-Z order.
        return new ArrayList<>(App.getComponent(MuseumCache.class).getObras(appId, true).values());
    }

    /** La ficha de una obra como la abre la lista A-Z. */
    private static PlantasDetailActivity openSheet(Obra obra) {
        // The sheet takes its work from the guide, so the plant is set before the activity is
        // built; the intent only carries the list type.
        App.getComponent(GuideHelper.class).setPlant(obra, GuideHelper.TipoPlanta.AZ, false);
        Intent intent = new Intent(App.getComponent(Context.class), PlantasDetailActivity.class);
        intent.putExtra("tipoPlanta", GuideHelper.TipoPlanta.AZ);
        return openSheet(intent);
    }

    private static PlantasDetailActivity openSheet(Intent intent) {
        PlantasDetailActivity sheet = Robolectric.buildActivity(PlantasDetailActivity.class, intent).setup().get();
        // Idling lets the pager create its page fragments and their views.
        shadowOf(Looper.getMainLooper()).idle();
        return sheet;
    }

    private static View page(PlantasDetailActivity sheet, int position) {
        // getView is null until the pager has created that page, so this is read only after the
        // looper has been idled.
        return ((PlantasDetailActivity.PlantasPagerAdapter) sheet.viewPager.getAdapter()).getItem(position).getView();
    }

    @Test
    public void mostVisitedWorksComeFromTheBackendASearchNarrowsThemAndATapOpensTheWork() throws Exception {
        PlantasActivity activity = start(PlantasActivity.class);
        ListFragment mostVisited = ((PlantasTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.obras_fragment)).mostVisitedFragment;
        ListFragment az = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.intermediate_frame);
        // Both lists must have filled: 4 most-visited works and 6 works in A-Z.
        await("las más visitadas", () -> mostVisited.getListAdapter().getCount() == 4 && az.getListAdapter().getCount() == 6);
        assertEquals(Arrays.asList("Hanging bridge", "The Estuary in 1890", "Steamship", "Nervión shipyard"), titles(mostVisited));

        ((EditText) activity.findViewById(R.id.buscar_panel)).setText("STEAM");
        // En el título o en la descripción ("steamers")
        await("la búsqueda", () -> mostVisited.getListAdapter().getCount() == 2 && az.getListAdapter().getCount() == 2);
        // Matching ignores case, since "STEAM" finds "Steamship" and "steamers"; both lists shrink
        // to 2.
        assertEquals(Arrays.asList("The Estuary in 1890", "Steamship"), titles(mostVisited));
        // Borrada, se ve todo; la misma palabra vuelve a buscar
        ((EditText) activity.findViewById(R.id.buscar_panel)).setText("");
        // Clearing the text refills the A-Z list at once, without waiting.
        assertEquals(6, az.getListAdapter().getCount());
        // Borrada antes de que termine la búsqueda, se sigue viendo todo
        List<Runnable> pending = new ArrayList<>();
        // Searches started from here are only queued and do not run until the list is drained
        // below.
        ShadowPausedAsyncTask.overrideExecutor(pending::add);
        ((EditText) activity.findViewById(R.id.buscar_panel)).setText("Carola");
        ((EditText) activity.findViewById(R.id.buscar_panel)).setText("");
        ShadowPausedAsyncTask.overrideExecutor(null);
        // The queue holds the "Carola" search and then the empty one; running them in that order
        // must not leave the older, filtered result showing.
        pending.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Both lists are back to their full counts, 4 and 6.
        assertEquals(4, mostVisited.getListAdapter().getCount());
        assertEquals(6, az.getListAdapter().getCount());
        ((EditText) activity.findViewById(R.id.buscar_panel)).setText("STEAM");
        // Searching the same word again after the clear runs the search anew.
        await("la misma búsqueda", () -> mostVisited.getListAdapter().getCount() == 2 && az.getListAdapter().getCount() == 2);

        Intent intent = tap(mostVisited, 1);
        assertEquals(GuideHelper.TipoPlanta.MASVISITADA, intent.getSerializableExtra("tipoPlanta"));
        // Row 1 of the filtered list is "Steamship", but the sheet pages through the whole
        // most-visited list, in which "Steamship" is third, so its page is at position 2.
        assertEquals("Steamship", text(page(openSheet(intent), 2), R.id.planta_titulo));
    }

    @Test
    public void searchingBeforeTheWorksHaveLoadedCrashesNothing() throws Exception {
        // Sin servidor las listas no llegan a cargarse
        System.setProperty("backend.url", "http://127.0.0.1:1/");
        PlantasActivity activity = start(PlantasActivity.class);
        ListFragment mostVisited = ((PlantasTabsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.obras_fragment)).mostVisitedFragment;
        ListFragment az = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.intermediate_frame);

        // Las búsquedas corren aquí mismo
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((EditText) activity.findViewById(R.id.buscar_panel)).setText("STEAM");
        ((EditText) activity.findViewById(R.id.buscar_panel)).setText("");
        // Restores the default executor so that later AsyncTasks run as usual.
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(Looper.getMainLooper()).idle();
        // A sum of zero means neither list has a single row.
        assertEquals(0, mostVisited.getListAdapter().getCount() + az.getListAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void theAToZListShowsTheWorksByTitleUnderTheirLettersAndATapOpensThatWork() throws Exception {
        PlantasActivity activity = start(PlantasActivity.class);
        ListFragment az = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.intermediate_frame);
        await("la lista A-Z", () -> az.getListAdapter().getCount() == 6);

        List<String> titles = titles(az);
        // Titles are sorted alphabetically, and each begins with a different letter, so the
        // sidebar has exactly one entry per row.
        assertEquals(Arrays.asList("Carola crane", "Hanging bridge", "Nervión shipyard", "Portrait of a caulker", "Steamship", "The Estuary in 1890"), titles);
        LinearLayout sidebar = activity.findViewById(R.id.sidebar_az);
        assertEquals(6, sidebar.getChildCount());
        for (int i = 0; i < titles.size(); i++) {
            String letter = titles.get(i).substring(0, 1);
            // Each row's section header is the first letter of its title.
            assertEquals(letter, text(az.getListAdapter().getView(i, null, az.getListView()), R.id.textSection));
            assertEquals(letter, ((TextView) sidebar.getChildAt(i)).getText());
        }
        assertEquals(activity.getResources().getDimension(R.dimen.sidebar_text_size), ((TextView) sidebar.getChildAt(0)).getTextSize(), 0.01);

        // Row 1 is "Hanging bridge"; the sheet opens on that same page 1.
        Intent intent = tap(az, 1);
        assertEquals(GuideHelper.TipoPlanta.AZ, intent.getSerializableExtra("tipoPlanta"));
        PlantasDetailActivity sheet = openSheet(intent);
        assertEquals(1, sheet.viewPager.getCurrentItem());
        assertEquals("Hanging bridge", text(page(sheet, 1), R.id.planta_titulo));
        assertEquals("Model of the transporter bridge of Portugalete.", text(page(sheet, 1), R.id.planta_description));
    }

    @Test
    public void theSheetSwipesToTheNextWork() throws Exception {
        List<Obra> works = loadWorks();
        PlantasDetailActivity sheet = openSheet(works.get(0));

        // Swiping to page 1 must move the guide's A-Z index to 1.
        sheet.viewPager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, guide.getPlantIndex(GuideHelper.TipoPlanta.AZ));
        assertEquals(works.get(1).titulo, text(page(sheet, 1), R.id.planta_titulo));

        // De vuelta a una ficha, la página siguiente es la que muestra el pager
        ActivityController<PlantasDetailActivity> again = Robolectric.buildActivity(PlantasDetailActivity.class, sheet.getIntent()).setup();
        // A second sheet built from the same intent, paused and resumed, must still report paging
        // to the guide: page 2 sets the index to 2.
        again.pause().resume();
        again.get().viewPager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, guide.getPlantIndex(GuideHelper.TipoPlanta.AZ));
        assertEquals(works.get(2).titulo, text(page(again.get(), 2), R.id.planta_titulo));
    }

    @Test
    public void theSheetShowsItsWorkAgainWhenRecreated() throws Exception {
        Obra work = loadWorks().get(1);
        guide.setPlant(work, GuideHelper.TipoPlanta.AZ, false);
        Intent intent = new Intent(App.getComponent(Context.class), PlantasDetailActivity.class).putExtra("tipoPlanta", GuideHelper.TipoPlanta.AZ);
        // Al girar la pantalla la ficha se rehace con la misma obra
        PlantasDetailActivity sheet = Robolectric.buildActivity(PlantasDetailActivity.class, intent).setup().recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        // La página que el paginador guardó para la posición 1
        View page = sheet.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.obrasdetail_viewpager + ":1").getView();
        assertEquals(work.titulo, text(page, R.id.planta_titulo));
    }

    @Test
    public void theSheetPlaysTheWorksAudioAndItsPlayerStopsIt() throws Exception {
        // El reproductor de Robolectric no decodifica: se le da la duración del audio del servidor
        DataSource audio = DataSource.toDataSource(App.getComponent(Context.class), Uri.parse(backend.url() + "media/audio.wav"));
        // The info gives a duration of 65000 ms with no preparation delay; 65 s is shown as
        // "01:05".
        ShadowMediaPlayer.addMediaInfo(audio, new ShadowMediaPlayer.MediaInfo(65000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every player created, so the test can find the sheet's player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        View page = page(openSheet(loadWorks().get(0)), 0);
        // Playback starts on its own when the sheet opens.
        await("el audio", () -> !players.isEmpty() && players.get(0).isPlaying());
        assertEquals(audio, shadowOf(players.get(0)).getDataSource());
        assertEquals(View.VISIBLE, page.findViewById(R.id.player).getVisibility());
        assertEquals("01:05", text(page, R.id.duration));
        // While the audio plays, the action button shows the pause icon.
        assertEquals(R.drawable.icon_pause, shadowOf(((ImageView) page.findViewById(R.id.playeraction)).getDrawable()).getCreatedFromResId());

        // The close button must stop the audio, rewind it to 0, hide the player bar and show the
        // "llegar" button again.
        page.findViewById(R.id.playerclose).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(players.get(0).isPlaying());
        assertEquals(0, players.get(0).getCurrentPosition());
        assertEquals(View.GONE, page.findViewById(R.id.player).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.llegar).getVisibility());
    }

    @Test
    public void sharingAWorkWhosePhotoIsNotCachedToastsInsteadOfCrashing() throws Exception {
        // The works are loaded before the backend stops, so only the photo downloads fail.
        List<Obra> works = loadWorks();
        // Sin servidor no se descarga ninguna foto a la cache
        backend.stop();
        PlantasDetailActivity sheet = openSheet(works.get(0));
        View page = page(sheet, 0);
        // El audio empieza al abrir la ficha: su barra oculta el botón hasta que se cierra
        page.findViewById(R.id.playerclose).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.compartir).getVisibility());

        // Sharing without a cached photo must show the error toast and start no screen.
        page.findViewById(R.id.share).performClick();

        assertTrue(ShadowToast.showedToast(sheet.getString(R.string.error_imagen_compartir)));
        assertNull(shadowOf(sheet).getNextStartedActivity());
    }

    @Test
    public void informationListsTheVenuesInfo() throws Exception {
        InformacionActivity activity = start(InformacionActivity.class);
        ListFragment info = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.informacion_fragment);
        // The venue has a single information row.
        await("la información", () -> info.getListAdapter().getCount() == 1);

        View row = info.getListAdapter().getView(0, null, info.getListView());
        assertEquals("Muelle de Ramón de la Sota 1", text(row, R.id.direccion));
        assertEquals("48013 Bilbao", text(row, R.id.ciudad_cp));
        assertEquals("Tuesday to Sunday, 10:00 to 20:00.", text(row, R.id.descripcion_horarios));
        assertEquals("General: 6 €. Reduced: 4 €.", text(row, R.id.descripcion_tarifas));
    }
}
