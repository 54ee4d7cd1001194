/*
 * Robolectric tests, run with the Spanish resource qualifier, that drive the agenda and speakers
 * screens against a ContentBackend started anew for each test and passed on through the
 * backend.url system property. Each test builds a screen and then polls with waitFor until the
 * list read through talks or speakers holds the expected names. It then clicks day buttons, types
 * into the search panel or taps a row. The activity intent each tap starts is built by hand into
 * the next screen, whose pager pages are checked. setUp sets the property before any screen is
 * built, and tearDown stops the backend and clears the property so later tests start clean.
 */
package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import app.diary.ui.AgendaFragment;

import es.midetec.culturemapp.core.Configuration.AgendaType;
import es.midetec.culturemapp.core.domain.DiaryChat;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Speaker;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import standin.ContentBackend;

/**
 * The es qualifier makes resources resolve to Spanish strings, which the asserted texts depend on,
 * such as the empty-day toast and the date line of a talk.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es")
public class AgendaSpeakersTest {

    /**
     * Created in setUp and stopped in tearDown, so no test sees another test's backend.
     */
    private ContentBackend backend;

    @Before
    public void setUp() throws Exception {
        backend = ContentBackend.start(0);
        // Set before any activity is built. One test overrides it with an address that has no
        // server, and tearDown's clearProperty removes that override as well.
        System.setProperty("backend.url", backend.url());
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("backend.url");
    }

    /** Deja correr el reloj y los hilos de carga hasta que se cumple la condición. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Real-time deadline of 10 seconds. Each round checks the condition first, then sleeps 10
        // ms so loader threads can run, then advances the paused main looper by 100 ms so posted
        // results and delayed messages are delivered. A condition that never holds fails with the
        // timeout message instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Toca la fila como lo haría el usuario. */
    private static void tapRow(ListFragment list, int position) {
        ListView listView = list.getListView();
        // The row view is built fresh from the adapter, so it need not be laid out on screen. The
        // position is passed as both position and id, matching what a real tap hands the list's
        // item click listener.
        listView.performItemClick(listView.getAdapter().getView(position, null, listView), position, position);
    }

    private static AgendaActivity start(AgendaType type) {
        // The agenda type travels as the agendatype_param extra. setup() takes the activity
        // through create, start, resume and visible before it is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgendaActivity.class).putExtra("agendatype_param", type);
        return Robolectric.buildActivity(AgendaActivity.class, intent).setup().get();
    }

    private static AgendaFragment agenda(AgendaActivity activity) {
        // Can be null before the fragment is attached, which talks allows for.
        return (AgendaFragment) activity.getSupportFragmentManager().findFragmentById(R.id.airheads_fragment);
    }

    private static List<String> talks(AgendaActivity activity) {
        // Names come in adapter order. While the fragment or its adapter is missing the list is
        // empty, so waitFor conditions can be polled from the first instant without throwing.
        List<String> names = new ArrayList<>();
        AgendaFragment agenda = agenda(activity);
        ListAdapter adapter = agenda == null ? null : agenda.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((DiaryChat) adapter.getItem(i)).nombre);
        }
        return names;
    }

    private static String text(View root, int id) {
        // The view with that id is assumed to be a TextView. Any other type fails with a
        // ClassCastException.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void agendaShowsTheChosenDayOfItsTypeSearchesAndOpensTheTalkInThePager() throws Exception {
        // On start the Airheads agenda shows the first day, which holds two talks.
        AgendaActivity activity = start(AgendaType.Airheads);
        waitFor(() -> talks(activity).equals(Arrays.asList("Los vapores de la Ría", "La grúa Carola")));

        // Each day button reloads the list. Going back to the first day checks that its two talks
        // return after the second day had replaced them.
        activity.findViewById(R.id.airheadsagenda_secondday).performClick();
        waitFor(() -> talks(activity).equals(Arrays.asList("Astilleros y oficios")));
        activity.findViewById(R.id.airheadsagenda_firstday).performClick();
        waitFor(() -> talks(activity).size() == 2);

        ((EditText) activity.findViewById(R.id.buscar_panel)).setText("grúa");
        // Setting the text alone triggers the filter; no submit action is performed.
        waitFor(() -> talks(activity).equals(Arrays.asList("La grúa Carola")));
        // Borrada, se ve todo; la misma palabra vuelve a buscar
        ((EditText) activity.findViewById(R.id.buscar_panel)).setText("");
        waitFor(() -> talks(activity).size() == 2);
        ((EditText) activity.findViewById(R.id.buscar_panel)).setText("grúa");
        waitFor(() -> talks(activity).equals(Arrays.asList("La grúa Carola")));

        // Tapping the single filtered row starts the detail screen. Robolectric only records that
        // start, so the intent is taken from the shadow and the detail activity is built from it.
        tapRow(agenda(activity), 0);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        DiaryChatDetailActivity detail = Robolectric.buildActivity(DiaryChatDetailActivity.class, shown).setup().get();
        // Runs what the detail screen posted during setup, so the pager's pages exist before they
        // are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = detail.findViewById(R.id.salasdetail_viewpager);
        // The pager holds both talks of the day, not just the filtered row. It opens at index 1,
        // the tapped talk's place in the unfiltered day list.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        // FragmentPagerAdapter tags its pages android:switcher:<pager id>:<position>, so this
        // finds the page shown at position 1.
        Fragment page = detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.salasdetail_viewpager + ":1");
        assertEquals("La grúa Carola", text(page.getView(), R.id.diary_chat_detail_nombre));
        // The date line is a Spanish resource string, which depends on the es qualifier.
        assertEquals("Día 3 de marzo", text(page.getView(), R.id.diary_chat_detail_titulo));
        assertEquals("16:00", text(page.getView(), R.id.diary_chat_detail_hour));

        // The directions link starts the route screen. The room id goes in paramto and the room
        // name in wndtitle, the window title.
        page.getView().findViewById(R.id.diary_chat_detail_indicaciones).performClick();
        Intent route = shadowOf(detail).getNextStartedActivity();
        assertEquals(GeneralComoLlegarActivity.class.getName(), route.getComponent().getClassName());
        assertEquals("5644406560391170", route.getStringExtra("paramto"));
        assertEquals("Sala de los Astilleros", route.getStringExtra("wndtitle"));
    }

    @Test
    public void aDayWithoutTalksSaysSo() throws Exception {
        // The Partners agenda has one talk on its first day and none on its second.
        AgendaActivity activity = start(AgendaType.Partners);
        waitFor(() -> talks(activity).equals(Arrays.asList("Encuentro de socios")));

        activity.findViewById(R.id.airheadsagenda_secondday).performClick();
        // The empty result arrives after loading, so the latest toast is polled rather than
        // checked once.
        waitFor(() -> "No hay charlas en la agenda de este día".equals(ShadowToast.getTextOfLatestToast()));
        // The list is emptied as well as announced, so no talks from the first day remain visible.
        assertTrue(talks(activity).isEmpty());
    }

    @Test
    public void customAgendaHasNoDaysAndShowsAllItsTalks() throws Exception {
        // Custom agendas are not split into days.
        AgendaActivity activity = start(AgendaType.Custom);
        waitFor(() -> talks(activity).equals(Arrays.asList("La pintura de la Ría", "Puentes de hierro")));
        // GONE means the day toolbar takes no room at all, not merely that it is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.airheads_daystoolbar).getVisibility());
    }

    private static List<String> speakers(ListFragment list) {
        List<String> names = new ArrayList<>();
        // Same null-safe reading as talks, but from a ListFragment given directly.
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((Speaker) adapter.getItem(i)).nombre);
        }
        return names;
    }

    private static List<String> works(ListView list) {
        List<String> titles = new ArrayList<>();
        // getAdapter is called on every round, so an adapter set after the ListView was found is
        // still seen.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            titles.add(((Obra) list.getAdapter().getItem(i)).titulo);
        }
        return titles;
    }

    @Test
    public void searchingBeforeTheListsHaveLoadedCrashesNothing() throws Exception {
        // Sin servidor las listas no llegan a cargarse
        System.setProperty("backend.url", "http://127.0.0.1:1/");
        // Both screens are built while backend.url points at an address with no server, so neither
        // list receives data.
        AgendaActivity agenda = start(AgendaType.Airheads);
        SpeakersActivity activity = Robolectric.buildActivity(SpeakersActivity.class).setup().get();
        ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.speakers_fragment);
        // Half a second of looper time lets the screens' startup work run before the searches are
        // typed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // Las búsquedas corren aquí mismo
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ((EditText) agenda.findViewById(R.id.buscar_panel)).setText("grúa");
        ((EditText) activity.findViewById(R.id.buscar_panel)).setText("jon");
        // Passing null undoes the inline executor set above, so AsyncTasks in later tests run
        // normally again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        shadowOf(Looper.getMainLooper()).idle();
        // The sum checks that both lists are still empty. Reaching this line at all shows that
        // neither search threw on the missing data.
        assertEquals(0, talks(agenda).size() + speakers(list).size());
    }

    @Test
    public void speakersListOpensTheSpeakerSheetWithTheSpeakersWorks() throws Exception {
        SpeakersActivity activity = Robolectric.buildActivity(SpeakersActivity.class).setup().get();
        ListFragment list = (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.speakers_fragment);
        // The three speakers are loaded before any search is typed.
        waitFor(() -> speakers(list).equals(Arrays.asList("Ana Urrutia", "Jon Etxebarria", "Miren Goikoetxea")));
        // Buscada, borrada y buscada otra vez, la misma palabra vuelve a filtrar
        EditText search = activity.findViewById(R.id.buscar_panel);
        search.setText("jon");
        waitFor(() -> speakers(list).equals(Arrays.asList("Jon Etxebarria")));
        search.setText("");
        search.setText("jon");
        waitFor(() -> speakers(list).equals(Arrays.asList("Jon Etxebarria")));
        // Cleared again so all three rows are back, which makes position 1 the second speaker
        // rather than the filtered one.
        search.setText("");

        tapRow(list, 1);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        // The controller is kept so the sheet can be paused, stopped and destroyed at the end of
        // the test.
        ActivityController<SpeakerDetailActivity> sheet = Robolectric.buildActivity(SpeakerDetailActivity.class, shown).setup();
        SpeakerDetailActivity detail = sheet.get();
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = detail.findViewById(R.id.obrasdetail_viewpager);
        // The pager pages through all three speakers and opens on the tapped index 1.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        View page = detail.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.obrasdetail_viewpager + ":1").getView();
        assertEquals("Jon Etxebarria", ((TextView) page.findViewById(R.id.speaker_titulo)).getText().toString());

        ListView obras = page.findViewById(R.id.speaker_detail_obras);
        // Works load after the page is shown, so they are polled. Only then is the works box
        // expected to be visible.
        waitFor(() -> works(obras).equals(Arrays.asList("La Ría en 1890", "Retrato de un calafate")));
        assertEquals(View.VISIBLE, page.findViewById(R.id.obras_box).getVisibility());

        // El enlace de la descripción responde en la vista que lo muestra
        TextView description = page.findViewById(R.id.speaker_scroll_description);
        // The description is a Spanned that carries URLSpans; links[0] is the first one in the
        // text.
        URLSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class);
        assertEquals("https://museo.example/jon", links[0].getURL());
        // LinkMovementMethod is what makes the spans react to taps inside the TextView.
        assertTrue(description.getMovementMethod() instanceof LinkMovementMethod);

        // Compartir lleva el nombre y la foto guardada en MediaStore
        ImageView avatar = page.findViewById(R.id.speaker_detail_avatar);
        // Share is only pressed once the avatar has a drawable, since the shared photo is taken
        // from the stored image.
        waitFor(() -> avatar.getDrawable() != null);
        page.findViewById(R.id.share).performClick();
        // The started intent is a chooser, and the actual send intent is carried in its
        // EXTRA_INTENT extra.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Jon Etxebarria - " + detail.getString(R.string.app_name), share.getStringExtra(Intent.EXTRA_TEXT));
        // A non-null EXTRA_STREAM shows that a photo reference is attached along with the text.
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Closed, so that photos still loading lay out no view of it in a later test
        sheet.pause().stop().destroy();
    }
}
