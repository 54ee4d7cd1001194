/*
 * Robolectric tests that drive MuseumCache's load methods against a local content backend. The
 * backend starts on a free port and its URL goes through the backend.url system property. The
 * tests expect every load to post a message whose obj is the command name to the handler given by
 * caller. await runs the main looper until that message arrives, so each load is awaited before
 * the cache is read. The checks cover the order of keys for works, rooms, visits and agendas,
 * repeat loads answered without pending tasks, failures, mock mode and personal visits.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.config.AppSettings;
import app.config.HandlerProvider;

import e.a.a.c.session.SessionInfo;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.Configuration.AgendaType;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Visita;
import es.midetec.culturemapp.core.util.HttpRequest;

import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ContentBackend;

@RunWith(RobolectricTestRunner.class)
public class MuseumCacheTest {

    /**
     * The event id passed to every load and getter in these tests.
     */
    private static final String EVENT = "5025334886137856";

    private ContentBackend backend;
    private MuseumCache cache;
    private Context context;
    /**
     * Holds the obj of each message the handler receives on the main looper; await removes entries
     * from it as they are matched.
     */
    private final List<Object> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            messages.add(msg.obj);
        }
    };
    /**
     * Every load gets this provider, so all answers reach the same handler.
     */
    private final HandlerProvider caller = () -> handler;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the backend pick a free port; its URL is read only after it has started.
        backend = ContentBackend.start(0);
        System.setProperty("backend.url", backend.url());
        // Both come from App.getComponent: the cache is created once and reused, and the Context
        // request returns the application.
        cache = App.getComponent(MuseumCache.class);
        context = App.getComponent(Context.class);
    }

    @After
    public void tearDown() {
        backend.stop();
        System.clearProperty("backend.url");
        App.isMockMode = false;
    }

    /**
     * Each call removes one matching message, so two loads of the same command need two awaits. It
     * fails after 10 seconds without an answer.
     */
    private void await(String command) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!messages.remove(command)) {
            assertTrue("sin respuesta a " + command, System.currentTimeMillis() < end);
            Thread.sleep(10);
            // Idles the main looper so that messages posted from other threads get delivered to
            // handleMessage.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Loads works, then rooms, waiting for each answer before starting the next.
     */
    private void loadObrasAndSalas() throws InterruptedException {
        cache.loadObras(EVENT, context, caller, false);
        await("getObras");
        cache.loadSalas(EVENT, context, caller, false);
        await("getSalas");
    }

    @Test
    public void worksRoomsAndGameLoadInTheDeviceLanguageThenComeFromTheCache() throws Exception {
        loadObrasAndSalas();
        cache.loadGamePlacemarks(EVENT, context, caller, false);
        await("getGamePlacemarks");

        // With false, works keep the ids 11 to 16 in ascending order; with true, the same works
        // come back in another order.
        assertEquals(Arrays.asList("11", "12", "13", "14", "15", "16"), new ArrayList<>(cache.getObras(EVENT, false).keySet()));
        assertEquals(Arrays.asList("14", "12", "15", "16", "13", "11"), new ArrayList<>(cache.getObras(EVENT, true).keySet()));
        assertEquals("The Estuary in 1890", cache.getObra("11", EVENT, true).titulo);
        // The photo path comes back prefixed with the backend's URL.
        assertEquals(backend.url() + "media/obra.png", cache.getObra("11", EVENT, true).foto_1);
        assertEquals(Arrays.asList("1", "2", "3"), new ArrayList<>(cache.getSalas(EVENT).keySet()));
        assertEquals("5760000000000006", cache.getGamePlacemarks(EVENT).island_6);

        // A second load of works queues no task in AggregatedDataService, yet the caller still
        // receives getObras.
        cache.loadObras(EVENT, context, caller, false);
        assertFalse(App.getComponent(AggregatedDataService.class).hasPendingTasks());
        await("getObras");
    }

    @Test
    public void worksOfOneRoomTakeTheSlidersOfTheWorkList() throws Exception {
        loadObrasAndSalas();
        cache.loadObrasEnSala(EVENT, "2", context, caller, false);
        await("getObrasEnSala");

        List<Obra> plantas = cache.getSala("2", EVENT).plantas;
        assertEquals(Arrays.asList("13", "14"), Arrays.asList(plantas.get(0).id, plantas.get(1).id));
        // The room's work shares the very same slider object as the entry in the work list.
        assertSame(cache.getObra("13", EVENT, false).slider, plantas.get(0).slider);
    }

    @Test
    public void worksOfOneVisitKeepTheVisitOrder() throws Exception {
        cache.loadVisitasGuiadas(EVENT, context, caller, false);
        await("getVisitasGuiadas");
        cache.loadObrasEnVisita(EVENT, "2", context, caller, false);
        await("getObrasEnVisita");

        List<Obra> plantas = cache.getVisita("2", EVENT).plantas;
        // The works of a visit keep the visit's own order, 12, 14, 16, not id order.
        assertEquals(Arrays.asList("12", "14", "16"), Arrays.asList(plantas.get(0).id, plantas.get(1).id, plantas.get(2).id));
    }

    @Test
    public void aForcedLoadOfWorksAsksForARoomOrVisitNotYetCached() throws Exception {
        // With the last argument true, a load for a room or a visit not yet cached still gets an
        // answer.
        cache.loadObrasEnSala(EVENT, "2", context, caller, true);
        await("getObrasEnSala");
        cache.loadObrasEnVisita(EVENT, "2", context, caller, true);
        await("getObrasEnVisita");
    }

    @Test
    public void anIntentWithoutExtrasIsOnlyLogged() {
        // An intent with no action, or with an unknown action and no extras, leaves no pending
        // task.
        App.getComponent(AggregatedDataService.class).handleIntent(new Intent());
        App.getComponent(AggregatedDataService.class).handleIntent(new Intent("getNada"));
        assertFalse(App.getComponent(AggregatedDataService.class).hasPendingTasks());
    }

    @Test
    public void eachAgendaIsKeptUnderItsOwnType() throws Exception {
        // A Partners agenda answers as getAgenda_B and a Custom agenda answers as getAgenda_C.
        cache.loadAgenda(EVENT, context, caller, 1, AgendaType.Partners, false);
        await("getAgenda_B");
        cache.loadAgenda(EVENT, context, caller, 1, AgendaType.Custom, false);
        await("getAgenda_C");

        assertEquals(Arrays.asList("33"), new ArrayList<>(cache.getAgenda(EVENT, AgendaType.Partners, 1).keySet()));
        assertEquals(Arrays.asList("34", "35"), new ArrayList<>(cache.getAgenda(EVENT, AgendaType.Custom, 0).keySet()));
        // An Executives lookup returns the same map object as a Custom lookup, and Airheads has no
        // agenda.
        assertSame(cache.getAgenda(EVENT, AgendaType.Custom, 0), cache.getAgenda(EVENT, AgendaType.Executives, 0));
        assertNull(cache.getAgenda(EVENT, AgendaType.Airheads, 1));
    }

    @Test
    public void speakerChatsLoadOnceThenComeFromTheCache() throws Exception {
        cache.loadSpeakers(EVENT, context, caller, false);
        // The command string includes a format placeholder, and await matches it exactly as
        // written.
        await("getSpeakers_%1$s");
        cache.loadSpeakerChats(EVENT, "7", context, caller, false);
        await("getSpeakerChats");

        List<Obra> obras = cache.getSpeaker("7", EVENT).obras;
        assertEquals(Arrays.asList("13", "15"), Arrays.asList(obras.get(0).id, obras.get(1).id));

        cache.loadSpeakerChats(EVENT, "7", context, caller, false);
        assertFalse(App.getComponent(AggregatedDataService.class).hasPendingTasks());
        await("getSpeakerChats");
    }

    @Test
    public void webPageIsFoundByItsReference() throws Exception {
        cache.loadWeb(EVENT, "43", context, caller, false);
        await("getWeb");

        assertEquals("https://www.museo.example/en/tickets", cache.getWeb("43", EVENT).url);
    }

    @Test
    public void failedRequestsTellTheCallerAndCacheNothing() throws Exception {
        // Posting an unknown command straight to the backend returns an empty body, which
        // processResponse rejects.
        SessionInfo unknown = HttpRequest.postRequest(backend.url(), new SimpleEntry<>("uuid", UUID.randomUUID().toString()),
                new SimpleEntry<>("command", "getNada"), new SimpleEntry<>("idioma", "es"), new SimpleEntry<>("id", EVENT));
        assertEquals("", unknown.body);
        assertFalse(cache.processResponse(unknown));

        // Even with the backend stopped, the caller still gets getObras, and the cache holds no
        // works for the event.
        backend.stop();
        cache.loadObras(EVENT, context, caller, false);
        await("getObras");
        assertNull(cache.getObras(EVENT, false));
    }

    @Test
    public void mockModeAnswersFromTheAppsOwnData() throws Exception {
        backend.stop();
        // In mock mode, with the backend down, rooms are answered from the app's own data in the
        // language that was set.
        App.isMockMode = true;
        App.getComponent(AppSettings.class).setLanguage("es");
        cache.loadSalas(EVENT, context, caller, false);
        await("getSalas");

        assertEquals("Sala de la Ría", cache.getSala("1", EVENT).titulo);
    }

    @Test
    public void personalVisitsAreSavedReloadedAndRemovedSideBySide() throws Exception {
        loadObrasAndSalas();
        Visita mine = new Visita();
        mine.titulo = "Mi visita";
        mine.plantas.add(cache.getObra("11", EVENT, true));
        Visita other = new Visita();
        other.titulo = "Otra visita";
        other.plantas.addAll(Arrays.asList(cache.getObra("13", EVENT, true), cache.getObra("12", EVENT, true)));
        // Both saves must succeed before the reload can find the two visits.
        assertTrue(cache.saveVisitaPersonalizada(EVENT, mine));
        assertTrue(cache.saveVisitaPersonalizada(EVENT, other));

        cache.loadVisitasPersonalizadas(EVENT, context, caller, false);
        await("getTusVisitas");
        Visita reloaded = cache.getOrCreateVisitasPersonalizadas(EVENT).get("Otra visita");
        // Saved as works 13 then 12, the reloaded visit lists 12 first. It also gets the subtitle
        // "2 min".
        assertEquals(Arrays.asList("12", "13"), Arrays.asList(reloaded.plantas.get(0).id, reloaded.plantas.get(1).id));
        assertEquals("2 min", reloaded.subtitulo);

        assertTrue(cache.removeVisitaPersonalizada(EVENT, cache.getOrCreateVisitasPersonalizadas(EVENT).get("Mi visita")));
        cache.loadVisitasPersonalizadas(EVENT, context, caller, false);
        await("getTusVisitas");
        // After the removal and a reload, only the other visit is left.
        assertEquals(Arrays.asList("Otra visita"), new ArrayList<>(cache.getOrCreateVisitasPersonalizadas(EVENT).keySet()));
    }
}
