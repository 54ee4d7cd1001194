/*
 * Tests for the splash screen, run against a content backend started for each test: on launch it
 * preloads the venue's works and rooms into the cache, asks for storage and then location
 * permission, and opens the menu while finishing itself; failures end on a toast instead. The next
 * helper drives the screen by advancing the main looper in 100 ms steps and answering each new
 * permission request as a user who allows it. It returns the first started intent that is not the
 * permission dialog itself, and the asked list records each permission granted along the way, in
 * order. asked is cleared before every test.
 */
package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.data.MuseumCache;
import es.midetec.culturemapp.App;
import es.midetec.riabilbao.R;
import standin.ContentBackend;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /** The permissions that the screens asked for, in order. */
    public static final List<String> asked = new ArrayList<>();

    ContentBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = ContentBackend.start(0);
        System.setProperty("backend.url", backend.url());
        asked.clear();
    }

    @After
    public void stopBackend() {
        System.clearProperty("backend.url");
        backend.stop();
    }

    /**
     * Runs the screen as the user waits on it, allowing each permission that it asks for, until it
     * starts the next screen (returned) or shows a toast or 20 s go by (null).
     */
    public static Intent next(ActivityController<? extends Activity> screen) throws InterruptedException {
        ShadowActivity shadow = shadowOf(screen.get());
        Object answered = null;
        // A limit of 20 s of wall-clock time; the loop also stops once any toast has shown,
        // because the splash reports its failures with toasts.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && ShadowToast.getTextOfLatestToast() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A short real sleep gives work on other threads time to progress between simulated
            // steps.
            Thread.sleep(5);
            ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
            // Compared by identity with the request already answered, so the same pending request
            // is never answered twice.
            if (request != null && request != answered) {
                // The permission dialog: the user taps "allow", the dialog closes with its result
                answered = request;
                // Pausing before the result and resuming after it mirrors the permission dialog
                // covering the screen.
                screen.pause();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                for (String permission : request.requestedPermissions) asked.add(permission);
                Intent result = new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[request.requestedPermissions.length]);
                // Delivers the result through the request-permissions path, which ends in the
                // activity's onRequestPermissionsResult.
                shadow.internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, result);
                screen.resume();
            }
            Intent started = shadow.getNextStartedActivity();
            // The intent that the permission request itself started is skipped.
            if (started != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) return started;
        }
        return null;
    }

    @Test
    public void launchPreloadsAsksStorageThenLocationAndOpensTheMenuWithItsExtras() throws Exception {
        // The extra is expected to be forwarded to the menu.
        Intent launch = new Intent(Intent.ACTION_MAIN).putExtra("typeBeaconParam", 1);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();

        Intent menu = next(splash);

        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(1, menu.getIntExtra("typeBeaconParam", 0));
        // Storage is asked for first and location second.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION), asked);
        assertTrue(splash.get().isFinishing());
        // The works and rooms wait in the cache for the venue's screens
        assertEquals(6, App.get(MuseumCache.class).getObras("5025334886137856", false).size());
        assertEquals(3, App.get(MuseumCache.class).getSalas("5025334886137856").size());
    }

    @Test
    public void leavingAndComingBackDuringTheLoadOpensTheMenuOnce() throws Exception {
        // Both permissions are granted up front, so the splash asks for none and next only waits
        // for the menu.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause().resume();

        assertEquals(MenuActivity.class.getName(), next(splash).getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // An extra second of simulated time must not start a second menu after the pause and
        // resume.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void backendDownEndsOnTheLoadErrorToastAndTheSplashStays() throws Exception {
        // Starting a backend and stopping it at once yields an address where nothing answers.
        ContentBackend down = ContentBackend.start(0);
        down.stop();
        System.setProperty("backend.url", down.url());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        assertNull(next(splash));

        assertEquals(splash.get().getString(R.string.load_error_cargamuseos), ShadowToast.getTextOfLatestToast());
        assertFalse(splash.get().isFinishing());
        // No permission is asked for once the load has failed.
        assertTrue(asked.isEmpty());
    }

    @Test
    public void withoutConnectionTheSplashLoadsNothingAndShowsTheConnectionToast() throws Exception {
        // A null active network means the device has no connection.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();

        assertNull(next(splash));

        assertEquals(splash.get().getString(R.string.load_error_conexion), ShadowToast.getTextOfLatestToast());
        // Null rather than empty: no works were loaded at all.
        assertNull(App.get(MuseumCache.class).getObras("5025334886137856", false));
    }
}
