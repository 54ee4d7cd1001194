/*
 * Robolectric tests for beacon-triggered campaigns, run against a local API server whose URL goes
 * through the meridian.api.url property. hear queues sightings in the shadow BLE scanner.
 * Monitoring is then started and the scheduled scan job is run by hand. Results are read from the
 * broadcasts that carry a notification title extra. setUp grants the scan permission, enables
 * Bluetooth and empties the saved campaign caches; tearDown stops monitoring and the server.
 */
package com.valrorio.meridian.campaigns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.location.Beacon;
import com.valrorio.meridian.log.CampaignLogAdapter;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class CampaignsServiceTest {

    /**
     * The app key used to start monitoring; broadcasts must carry its id as the app id.
     */
    static final EditorKey APP = new EditorKey("5025334886137856");
    /** The beacon of the campaign of the work "La Ría en 1890" (placemark 5705241014042624). */
    static final String WORK_BEACON = "D0:0B:EA:C0:00:11";
    /**
     * The campaign id expected on the broadcast triggered by WORK_BEACON.
     */
    static final String WORK_CAMPAIGN = "5810000000000001";

    MeridianApiServer server;
    Application context;
    BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        server = MeridianApiServer.start(0);
        System.setProperty("meridian.api.url", server.url());
        context = RuntimeEnvironment.getApplication();
        // The scan permission is granted for every test; the last test takes it away again.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        adapter = Dev.getBluetoothAdapter(context);
        adapter.enable();
        // Saving an empty map means no campaign state from a previous test is loaded.
        CampaignCache.saveAll(context, new HashMap<>());
    }

    @After
    public void tearDown() {
        CampaignsService.stopMonitoring(context, true);
        System.clearProperty("meridian.api.url");
        server.stop();
    }

    /** An iBeacon advertisement from the address, as the scan delivers it. */
    public static void hear(String address, int rssi) {
        BluetoothAdapter adapter = Dev.getBluetoothAdapter(RuntimeEnvironment.getApplication());
        // Builds a 30-byte advertisement record and queues it on the shadow scanner with the given
        // RSSI, so the next scan delivers it. The values 1, 2 and -59 written here are the same
        // ones the tests pass when they build Beacon objects directly.
        ByteBuffer record = ByteBuffer.allocate(30);
        record.put(new byte[] {2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15});
        record.put(new byte[16]).putShort((short) 1).putShort((short) 2).put((byte) -59);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.array()), rssi, 0));
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        await("timed out", condition);
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds. It idles the main looper before each sleep so that posted
        // work can run and change the condition.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits a moment for anything still under way. */
    static void settle() throws InterruptedException {
        // Thirty rounds of idling and 10 ms sleeps, about 300 ms in all, with no condition. It is
        // used before asserting that no further broadcast arrived.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** The notifications broadcast to the app. */
    List<Intent> campaignBroadcasts() {
        List<Intent> broadcasts = new ArrayList<>();
        // Keeps only the broadcasts that carry a notification title and drops any others sent to
        // the app.
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if (intent.hasExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TITLE")) broadcasts.add(intent);
        }
        return broadcasts;
    }

    /** Waits for the scan job that the monitoring leaves pending, and runs it. */
    public static void runScanJob(Context context) throws InterruptedException {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // The job is scheduled asynchronously, so the test waits until it is pending. It then runs
        // the job's start directly with a null parameter.
        await(() -> scheduler.getPendingJob(CampaignsService.JOB_ID) != null);
        Robolectric.setupService(CampaignsJob.class).onStartJob(null);
    }

    /** Starts monitoring and runs the scan job that it schedules. */
    void monitor() throws InterruptedException {
        CampaignsService.startMonitoring(context, APP);
        runScanJob(context);
    }

    @Test
    public void heardBeaconTriggersItsCampaignAndTheNotificationIsBroadcast() throws Exception {
        hear("D0:0B:EA:C0:00:12", -50);
        hear(WORK_BEACON, -60);
        hear("D0:0B:EA:C0:00:01", -70);
        monitor();
        // Three beacons are heard, and exactly two broadcasts are expected.
        await(() -> campaignBroadcasts().size() == 2);

        // The two broadcasts can arrive in either order, so the work campaign's broadcast is
        // picked by its campaign id.
        Intent intent = campaignBroadcasts().get(0).getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNID").equals(WORK_CAMPAIGN)
                ? campaignBroadcasts().get(0) : campaignBroadcasts().get(1);
        assertTrue(intent.hasCategory(context.getPackageName()));
        assertEquals("La Ría en 1890", intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TITLE"));
        assertTrue(intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_MESSAGE").contains("La Ría en 1890"));
        assertEquals("placemarks/5705241014042624", new JSONObject(intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_USER_DATA")).getString("path"));
        assertEquals(APP.getId(), intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_APPID"));
        assertEquals(WORK_CAMPAIGN, intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNID"));
        assertEquals("enter", intent.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TRIGGERTYPE"));
        // The active campaign has asked the app (activation broadcast) before its trigger
        Intent page = campaignBroadcasts().get(campaignBroadcasts().indexOf(intent) == 0 ? 1 : 0);
        assertEquals("pages/42", new JSONObject(page.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_USER_DATA")).getString("path"));
        assertEquals("active", page.getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_CAMPAIGNTYPE"));
        // After settling, the count is still two, so no extra broadcast came late.
        settle();
        assertEquals(2, campaignBroadcasts().size());
    }

    @Test
    public void secondTriggerInsideTheCooldownDoesNotNotifyAgainUntilTheCampaignIsReset() throws Exception {
        hear(WORK_BEACON, -60);
        monitor();
        await(() -> campaignBroadcasts().size() == 1);

        // The device leaves and comes back: the campaign fires again, the server keeps its cooldown
        CampaignsService.stopMonitoring(context, true);
        // With monitoring stopped, triggers are expired with true on every cache that was saved,
        // before monitoring starts again.
        for (CampaignCache cache : CampaignCache.loadAll(context).values()) cache.expireTriggers(context, true);
        monitor();
        // The second trigger is logged with a "(cooldown)" suffix, and the broadcast count stays
        // at one.
        await(() -> CampaignLogAdapter.getShared().getLogsForCampaign(WORK_CAMPAIGN).stream().anyMatch(log -> log.endsWith("(cooldown)")));
        settle();
        assertEquals(1, campaignBroadcasts().size());

        // A reset on the server and on the device lets it notify at once; the device stays in
        // range of the exit campaign, which the reset of another campaign leaves alone
        CampaignsService.stopMonitoring(context, true);
        CampaignCache cache = CampaignCache.loadAll(context).get(APP.getId());
        // The device hears the exit campaign's beacon before the work campaign is reset.
        cache.processBeacon(context, new Beacon("D0:0B:EA:C0:00:02", "", 1, 2, -59, -70), -70);
        boolean[] reset = {false};
        // Any error from the reset fails the test; success sets the flag that await checks.
        CampaignsService.resetCampaign(context, APP, WORK_CAMPAIGN, response -> reset[0] = true, error -> { throw new AssertionError(error); });
        await(() -> reset[0]);
        // Campaign 5810000000000004 is still marked in range after the work campaign's reset.
        assertTrue(cache.info.campaigns.get("5810000000000004").inRange);
        monitor();
        await(() -> campaignBroadcasts().size() == 2);
    }

    @Test
    public void campaignsFireOnlyForTheirBeaconsInRangeAndExitCampaignsOnLeaving() throws Exception {
        CampaignsService.startMonitoring(context, APP);
        // startMonitoring saves this app's cache asynchronously, so the test waits for it before
        // reading.
        await(() -> CampaignCache.loadAll(context).containsKey(APP.getId()));
        CampaignCache cache = CampaignCache.loadAll(context).get(APP.getId());

        // No campaign, too weak for its threshold, an inactive campaign's
        assertEquals(CampaignCache.TriggeredState.NOT_TRIGGERED, cache.processBeacon(context, new Beacon("D0:0B:EA:C0:00:12", "", 1, 2, -59, -40), -40));
        assertEquals(CampaignCache.TriggeredState.NOT_TRIGGERED, cache.processBeacon(context, new Beacon(WORK_BEACON, "", 1, 2, -59, -95), -95));
        assertEquals(CampaignCache.TriggeredState.NOT_TRIGGERED, cache.processBeacon(context, new Beacon("D0:0B:EA:C0:00:15", "", 1, 2, -59, -40), -40));
        // Still in range of an entered campaign: no second trigger
        assertEquals(CampaignCache.TriggeredState.TRIGGERED, cache.processBeacon(context, new Beacon(WORK_BEACON, "", 1, 2, -59, -60), -60));
        assertEquals(CampaignCache.TriggeredState.ACTIVE_NOT_TRIGGERED, cache.processBeacon(context, new Beacon(WORK_BEACON, "", 1, 2, -59, -60), -60));
        // The exit campaign counts its beacon and fires once it has gone unheard
        assertEquals(CampaignCache.TriggeredState.ACTIVE_NOT_TRIGGERED, cache.processBeacon(context, new Beacon("D0:0B:EA:C0:00:02", "", 1, 2, -59, -70), -70));
        // Expiring with false does not fire the exit campaign, but expiring with true does. The
        // exit broadcast comes second, with trigger type "exit".
        cache.expireTriggers(context, false);
        settle();
        assertEquals(1, campaignBroadcasts().size());
        cache.expireTriggers(context, true);
        await(() -> campaignBroadcasts().size() == 2);
        assertEquals("La Ría en 1890", campaignBroadcasts().get(0).getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TITLE"));
        assertEquals("Gracias por tu visita", campaignBroadcasts().get(1).getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TITLE"));
        assertEquals("exit", campaignBroadcasts().get(1).getStringExtra("com.valrorio.meridian.CAMPAIGNS_NOTIFICATION_TRIGGERTYPE"));
    }

    @Test
    public void withoutTheScanPermissionTheNextScanWaitsAsWhenNothingIsHeardInsteadOfComingAtOnce() throws Exception {
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // Forces the next state to CONTINUOUS. Without the scan permission, the job still gets the
        // PERIODIC delay instead of running again at once.
        CampaignsJob.nextState = CampaignInfo.UpdateCheckState.CONTINUOUS;
        monitor();
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        // Waits until the rescheduled pending job has a positive minimum latency, then checks that
        // this latency equals the PERIODIC delay.
        await(() -> scheduler.getPendingJob(CampaignsService.JOB_ID).getMinLatencyMillis() > 0);
        assertEquals(CampaignInfo.UpdateCheckState.PERIODIC.delayMillis, scheduler.getPendingJob(CampaignsService.JOB_ID).getMinLatencyMillis());
        CampaignsJob.nextState = CampaignInfo.UpdateCheckState.CONTINUOUS;
    }
}
