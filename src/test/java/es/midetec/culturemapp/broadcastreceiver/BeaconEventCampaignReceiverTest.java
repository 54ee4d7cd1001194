/*
 * Robolectric tests that follow a campaign beacon from the scan to the screen the user reaches.
 * Setup starts both local servers and points the app at them through system properties. It reports
 * BLE support, grants the scan permission, enables the adapter and empties the campaign cache.
 * Each test opens the splash and then the menu, which starts monitoring. It then feeds a beacon to
 * the scan and runs the pending scan job. With the menu in front, a message dialog appears, and
 * its ver_ficha button leads on. With the menu stopped, a notification appears, and its tap goes
 * back through the splash. tearDown stops monitoring before it stops the servers.
 */
package es.midetec.culturemapp.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valrorio.meridian.campaigns.CampaignsServiceTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valrorio.meridian.campaigns.CampaignCache;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.campaigns.CampaignsServiceTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;

import app.data.MuseumCache;
import es.midetec.culturemapp.App;
import es.midetec.culturemapp.activity.BeaconMessageActivity;
import es.midetec.culturemapp.activity.MenuActivity;
import es.midetec.culturemapp.activity.PlantasDetailActivity;
import es.midetec.culturemapp.activity.SplashActivity;
import es.midetec.culturemapp.activity.SplashActivityTest;
import es.midetec.culturemapp.core.GuideHelper;
import standin.ContentBackend;
import standin.MeridianApiServer;

/** A campaign's beacon heard while the app is open or in the background, up to what the user taps. */
@RunWith(RobolectricTestRunner.class)
public class BeaconEventCampaignReceiverTest {

    /** The beacons of the campaigns of the work "La Ría en 1890" and of the page "42". */
    static final String WORK_BEACON = "D0:0B:EA:C0:00:11";
    static final String PAGE_BEACON = "D0:0B:EA:C0:00:01";

    ContentBackend backend;
    MeridianApiServer api;
    Application app;

    @Before
    public void setUp() throws Exception {
        backend = ContentBackend.start(0);
        api = MeridianApiServer.start(0);
        System.setProperty("backend.url", backend.url());
        System.setProperty("meridian.api.url", api.url());
        app = RuntimeEnvironment.getApplication();
        // Reports BLE support, grants BLUETOOTH_SCAN and enables the adapter, so the campaign scan
        // runs with a radio and permission.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        app.getSystemService(BluetoothManager.class).getAdapter().enable();
        // No beacon heard before in this process
        CampaignCache.saveAll(app, new HashMap<>());
    }

    @After
    public void tearDown() {
        // Monitoring leaves a scheduled scan job, so it is stopped before the servers go away and
        // before the next test runs.
        CampaignsService.stopMonitoring(app, true);
        System.clearProperty("backend.url");
        System.clearProperty("meridian.api.url");
        api.stop();
        backend.stop();
    }

    /** The user opens the app: the splash, then the menu, which starts the campaign monitoring. */
    ActivityController<MenuActivity> openMenu(Intent launch) throws InterruptedException {
        // The launch intent is null for a normal start, or the notification's saved intent when
        // the user taps it.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        // SplashActivityTest.next supplies the intent the splash started, and the menu is built
        // from it as the splash would hand over.
        ActivityController<MenuActivity> menu = Robolectric.buildActivity(MenuActivity.class, SplashActivityTest.next(splash)).setup();
        // The splash is taken through to destroyed, leaving the menu as the only live activity in
        // the flow.
        splash.pause().stop().destroy();
        return menu;
    }

    /** The beacon reaches the scan, and the scan job that the monitoring left pending runs. */
    void hear(String address) throws InterruptedException {
        // The -60 is the signal strength given to the heard beacon. In GuideHelperTest, -60 is
        // heard louder than -80.
        CampaignsServiceTest.hear(address, -60);
        // The scan job that monitoring left pending runs here, so the heard beacon reaches the
        // campaign logic without waiting for the scheduler.
        CampaignsServiceTest.runScanJob(app);
    }

    /** The campaign's message shown over the app; its ver_ficha button tapped. */
    Intent verFicha(String title) throws InterruptedException {
        // A one-slot array lets the polling lambda keep the intent it popped.
        Intent[] started = {null};
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(BeaconMessageActivity.class.getName(), started[0].getComponent().getClassName());
        // Building the message activity shows its AlertDialog, which ShadowDialog then returns as
        // the latest dialog.
        BeaconMessageActivity message = Robolectric.buildActivity(BeaconMessageActivity.class, started[0]).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(started[0].getStringExtra("messageBeaconParam"), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The neutral button is ver_ficha. Idling runs the work the click posted, after which the
        // message activity has finished and started the target screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(message.isFinishing());
        return shadowOf(message).getNextStartedActivity();
    }

    @Test
    public void workCampaignWithTheAppInFrontShowsItsMessageWhoseVerFichaOpensTheWorksSheet() throws Exception {
        openMenu(null);
        hear(WORK_BEACON);

        Intent sheet = verFicha("La Ría en 1890");

        assertEquals(PlantasDetailActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals(GuideHelper.TipoPlanta.AZ, sheet.getSerializableExtra("tipoPlanta"));
        // The campaign's work becomes the guide's selected plant before the sheet opens.
        assertEquals("11", App.get(GuideHelper.class).plant.id);
    }

    @Test
    public void workCampaignWithTheAppInTheBackgroundNotifiesAndTheTapReachesTheSheetThroughTheSplash() throws Exception {
        // Pausing and stopping the menu puts the app in the background, so the heard beacon
        // produces a notification instead of a dialog.
        openMenu(null).pause().stop();
        hear(WORK_BEACON);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(notifications).size() == 1);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("La Ría en 1890", notification.extras.getString(Notification.EXTRA_TITLE));

        // The notification's PendingIntent targets the splash, so the tap is replayed through
        // openMenu, just as a cold launch would.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MenuActivity> menu = openMenu(tap);

        // The menu forwards the tapped campaign to the work's sheet on its own.
        Intent sheet = shadowOf(menu.get()).getNextStartedActivity();
        assertEquals(PlantasDetailActivity.class.getName(), sheet.getComponent().getClassName());
        assertEquals("11", App.get(GuideHelper.class).plant.id);
        // Reaching the sheet clears the notification.
        assertEquals(0, shadowOf(notifications).size());
        // Turning the menu does not open the sheet again
        menu.recreate();
        assertNull(shadowOf(menu.get()).getNextStartedActivity());
    }

    @Test
    public void pageCampaignWithTheAppInFrontOpensTheWebPageOfItsReference() throws Exception {
        openMenu(null);
        hear(PAGE_BEACON);

        Intent page = verFicha("Exposiciones");

        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The page campaign's reference "42" is resolved through MuseumCache.getWeb for this
        // venue, and the ACTION_VIEW intent carries that URL.
        assertEquals(Uri.parse(App.get(MuseumCache.class).getWeb("42", "5025334886137856").url), page.getData());
        assertTrue(page.getDataString().startsWith("https://www.museo.example/"));
    }
}
