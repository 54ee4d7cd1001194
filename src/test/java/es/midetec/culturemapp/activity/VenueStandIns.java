package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import app.data.MuseumCache;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import standin.ContentBackend;
import standin.MeridianApiServer;

/**
 * The content backend and the map API stand-ins, up for a test of the app's screens, with the venue
 * set as MenuActivity sets it, the works preloaded as SplashActivity preloads them and the storage
 * permission that the splash asks for granted.
 */
final class VenueStandIns {

    static final String APP = "5025334886137856";

    final ContentBackend backend;
    final MeridianApiServer api;

    VenueStandIns() throws IOException, InterruptedException {
        backend = ContentBackend.start(0);
        api = MeridianApiServer.start(0);
        System.setProperty("backend.url", backend.url());
        System.setProperty("meridian.api.url", api.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        App.getComponent(GuideHelper.class).setAppId(APP);
        MuseumCache cache = App.getComponent(MuseumCache.class);
        cache.loadObras(APP, App.getComponent(Context.class), null, false);
        until(() -> cache.getObras(APP, false) != null);
    }

    void stop() {
        App.getComponent(GuideHelper.class).stopCampaignMonitoring();
        System.clearProperty("backend.url");
        System.clearProperty("meridian.api.url");
        backend.stop();
        api.stop();
    }

    /**
     * Runs the main looper, its clock going on (the screens load 450 ms after they resume), until
     * the condition holds.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
