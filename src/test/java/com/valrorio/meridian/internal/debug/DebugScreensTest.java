/*
 * Robolectric tests of the SDK's DebugActivity and CampaignDebugActivity against a local API
 * server, checked through the visible text of their RecyclerView rows. rows() flattens a view tree
 * into the texts of its visible TextViews, depth first, await() polls that list while idling the
 * main looper until a text shows or 10 s pass, and click() clicks the row holding a text.
 * campaignDiagnostics() opens the campaign screen for APP, and trigger() posts an entry trigger
 * for this device straight to the server to read its answer. The h2400dp qualifier gives a 2400dp
 * tall screen, so the lists lay out enough rows as child views for rows() to find the texts the
 * tests look for.
 */
package com.valrorio.meridian.internal.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valrorio.meridian.R;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.campaigns.CampaignsServiceTest;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.LocationTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import standin.MeridianApiServer;

/** The SDK's debug screens, opened with the venue's app key as the map's debug dialog opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2400dp")
public class DebugScreensTest {

    /**
     * The key passed to both screens; its id also builds the trigger URL.
     */
    static final EditorKey APP = EditorKey.forApp("5025334886137856");
    /**
     * Expected in the Id row of the "La Ría en 1890" details and used in the trigger calls.
     */
    static final String WORK_CAMPAIGN = "5810000000000001";
    /**
     * Shown on the details as "<address> ON ENTER", and the address of the device in the scan
     * result the campaign test feeds in.
     */
    static final String WORK_BEACON = "D0:0B:EA:C0:00:11";

    MeridianApiServer server;
    Application app;

    @Before
    public void setUp() throws Exception {
        server = MeridianApiServer.start(0);
        System.setProperty("meridian.api.url", server.url());
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Monitoring is static across tests, and the reset test leaves it on.
        CampaignsService.stopMonitoring(app, true);
        // PAGE_SIZE is a static field that one test sets to 2; it goes back to 10 for the next
        // test.
        MeridianApiServer.PAGE_SIZE = 10;
        System.clearProperty("meridian.api.url");
        server.stop();
    }

    /** The texts of the rows that the list shows, in order. */
    static List<String> rows(View view) {
        List<String> texts = new ArrayList<>();
        // A view's own text comes before its children's, so a label row is followed by its value
        // row, which the tests read as indexOf(label) + 1.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(rows(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Waits until the screen shows the text. */
    static List<String> await(View screen, String text) throws InterruptedException {
        // Each pass idles the main looper so posted UI updates land, then sleeps 10 ms so
        // background loading can move on; past 10 s the assertion fails and prints the rows shown.
        long end = System.currentTimeMillis() + 10000;
        while (!rows(screen).contains(text)) {
            assertTrue("not shown: " + text + " in " + rows(screen), System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return rows(screen);
    }

    /** Clicks the row that shows the text. */
    static void click(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every attached child whose texts contain the text is clicked, and the looper is then
            // idled so the click's effects run before the caller checks.
            if (rows(list.getChildAt(i)).contains(text)) list.getChildAt(i).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView list(CampaignDebugActivity activity) {
        return activity.findViewById(R.id.mr_dlf_sections);
    }

    CampaignDebugActivity campaignDiagnostics() {
        // With notifications marked active, the list shows "Activado" under "Notificaciones";
        // setup() takes the activity to resumed.
        Intent intent = new Intent(app, CampaignDebugActivity.class)
                .putExtra(CampaignDebugActivity.EDITOR_KEY_EXTRA, APP)
                .putExtra(CampaignDebugActivity.NOTIFICATIONS_ACTIVE_EXTRA, true);
        return Robolectric.buildActivity(CampaignDebugActivity.class, intent).setup().get();
    }

    /** The stand-in's answer to this device's entry trigger of the campaign. */
    JsonObject trigger(String campaignId) throws Exception {
        // POSTs to /api/locations/<app id>/campaigns/<id>/trigger with the device id the SDK
        // itself uses, so the answer reflects the per-device state that a reset clears.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/api/locations/" + APP.getId() + "/campaigns/" + campaignId + "/trigger").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("{\"device_id\":\"" + CampaignsService.getDeviceId(app) + "\",\"trigger_state\":\"enter\"}").getBytes(StandardCharsets.UTF_8));
        }
        // The JSON answer is read whole; tests look at its notify and reason fields.
        return JsonParser.parseString(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Test
    public void debugScreenShowsTheAppSdkAndServerAndOpensTheCampaignDiagnosticsForItsKey() throws Exception {
        Intent intent = new Intent(app, DebugActivity.class).putExtra(DebugActivity.EDITOR_KEY_EXTRA, APP);
        DebugActivity activity = Robolectric.buildActivity(DebugActivity.class, intent).setup().get();
        RecyclerView sections = activity.findViewById(R.id.mr_clf_sections);
        // Waits on the diagnostics row, since the sections may fill in after setup.
        List<String> rows = await(sections, "Diagnóstico de campañas");

        assertEquals("Meridian Debug", activity.getSupportActionBar().getTitle());
        assertTrue(rows.get(1).endsWith(" 1.0 (1)"));
        // Rows 2 to 6 are the SDK version label and value, the server label with the URL from
        // meridian.api.url, and the Campaigns header.
        assertEquals(List.of("Versión del SDK", "1.0.0", "Servidor", server.url(), "Campaigns"), rows.subList(2, 7));

        click(sections, "Diagnóstico de campañas");
        // The click starts the campaign screen itself, passing APP on; the test only inspects the
        // intent and does not run it.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CampaignDebugActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(APP, started.getSerializableExtra(CampaignDebugActivity.EDITOR_KEY_EXTRA));
    }

    @Test
    public void campaignListShowsTheVenuesCampaignsAndTheDetailsTheirBeaconsHeard() throws Exception {
        // BLE support, scan permission and an enabled adapter make the Bluetooth row read
        // "Encendido" and let the details screen register the scan callbacks used below.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // The campaigns come in pages of two
        MeridianApiServer.PAGE_SIZE = 2;
        CampaignDebugActivity activity = campaignDiagnostics();

        // Five titles are expected, more than one page of two holds, so they all show only if the
        // list asks for the later pages.
        List<String> rows = await(list(activity), "Astillero del Nervión");
        assertEquals("Campaigns", activity.getSupportActionBar().getTitle());
        assertTrue(rows.containsAll(List.of("La Ría en 1890", "Sala del Puerto", "Exposiciones", "Gracias por tu visita")));
        assertEquals("Activado", rows.get(rows.indexOf("Notificaciones") + 1));
        assertEquals("Encendido", rows.get(rows.indexOf("Bluetooth") + 1));

        click(list(activity), "La Ría en 1890");
        // The beacon row marks that the details have loaded.
        rows = await(list(activity), WORK_BEACON + " ON ENTER");
        assertEquals("La Ría en 1890", activity.getSupportActionBar().getTitle());
        assertEquals(WORK_CAMPAIGN, rows.get(rows.indexOf("Id") + 1));
        // No link: the action is the message, which the next row shows
        assertEquals("Mensaje", rows.get(rows.indexOf("Acción") + 1));
        // "Mensaje" is both the Acción value and the message row's label; lastIndexOf finds the
        // label, whose next row holds the text.
        assertTrue(rows.get(rows.lastIndexOf("Mensaje") + 1).startsWith("Estás junto a «La Ría en 1890»"));
        // A passive campaign shows no threshold
        assertEquals("-", rows.get(rows.indexOf("Umbral") + 1));
        // No scan result has arrived yet, so the RSSI row reads 0.
        assertEquals("0", rows.get(rows.indexOf("RSSI") + 1));

        // The scan hears the campaign's beacon
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Every registered callback hears the campaign's beacon, advertising minor 0x11 at
            // -67, and the RSSI row must change to -67.
            callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice(WORK_BEACON), ScanRecord.parseFromBytes(LocationTest.iBeacon(0x11)), -67, 0));
        }
        rows = await(list(activity), "-67");
        assertEquals("-67", rows.get(rows.indexOf("RSSI") + 1));
    }

    @Test
    public void resetCampaignMakesTheServerForgetWhatItFiredForTheDevice() throws Exception {
        CampaignDebugActivity activity = campaignDiagnostics();
        await(list(activity), "La Ría en 1890");
        click(list(activity), "La Ría en 1890");
        await(list(activity), WORK_BEACON + " ON ENTER");
        // The first trigger notifies; a second right after is answered with reason cooldown, which
        // shows the server keeps what it fired for this device.
        assertTrue(trigger(WORK_CAMPAIGN).get("notify").getAsBoolean());
        assertEquals("cooldown", trigger(WORK_CAMPAIGN).get("reason").getAsString());

        click(list(activity), "Reiniciar la campaña");
        CampaignsServiceTest.await("no reset", () -> "Campaña reiniciada".equals(ShadowToast.getTextOfLatestToast()));
        // After the reset toast, the same trigger notifies again, so the server's record for the
        // device was cleared.
        assertTrue(trigger(WORK_CAMPAIGN).get("notify").getAsBoolean());
        // Monitoring is on again after the reset
        assertTrue(CampaignsService.isMonitoring(app));
    }

    @Test
    public void aCampaignThatFailedToLoadLoadsOnRetry() throws Exception {
        CampaignDebugActivity activity = campaignDiagnostics();
        await(list(activity), "La Ría en 1890");
        // The server is out of reach while the details load
        System.setProperty("meridian.api.url", "http://127.0.0.1:1");
        click(list(activity), "La Ría en 1890");
        CampaignsServiceTest.await("no error", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No se ha podido cargar la campaña", shadowOf(dialog).getMessage().toString());

        // The URL is restored before the retry click, because the retried load must reach the
        // server.
        System.setProperty("meridian.api.url", server.url());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        List<String> rows = await(list(activity), WORK_BEACON + " ON ENTER");
        assertFalse(rows.contains("No se ha podido cargar la campaña"));
        assertEquals("La Ría en 1890", activity.getSupportActionBar().getTitle());
    }
}
