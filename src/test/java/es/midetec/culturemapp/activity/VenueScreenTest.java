package es.midetec.culturemapp.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.data.MuseumCache;
import com.valrorio.meridian.campaigns.CampaignsServiceTest;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import standin.ContentBackend;
import standin.MeridianApiServer;

/** Las pantallas del plano, con los dos servidores del museo y la guía como la deja MenuActivity. */
public abstract class VenueScreenTest {

    static final String APP = "5025334886137856";

    MeridianApiServer api;
    ContentBackend backend;
    GuideHelper guide;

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
        App.isMockMode = false;
    }

    static void await(String what, BooleanSupplier done) throws InterruptedException {
        CampaignsServiceTest.await(what, done);
    }

    /** Como await, con el reloj en marcha: las listas de las pantallas cargan 450 ms después de onResume. */
    static void awaitLoad(String what, BooleanSupplier done) throws InterruptedException {
        await(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return done.getAsBoolean();
        });
    }
}
