/*
 * Drives the map's hidden debug features through a real MapFragment that loads its map from a
 * local MeridianApiServer. Each test starts from setUp, which shows the map and waits for its map
 * info. twoFingerLongPress opens the debug dialog, and click presses a dialog button and returns
 * whichever dialog is newest afterwards. sendReport chains these steps: it turns debug mode on,
 * fills the comment dialog, sends the report and returns the toast text. The tests then check the
 * JSON report the server received, the toast shown when sending fails, and the Intent the
 * debug-screen option starts.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valrorio.meridian.campaigns.CampaignsServiceTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.debug.DebugActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.MeridianApiServer;

/** The map's hidden debug dialog, its debug mode and the problem report it sends. */
@RunWith(RobolectricTestRunner.class)
public class ProblemReportTest {

    /**
     * The first id is the map and the second its app; the report's app_id and the DebugActivity
     * extra are checked against these.
     */
    static final EditorKey PRIMERA_PLANTA = EditorKey.forMap("5639445604728832", "5025334886137856");

    MeridianApiServer server;
    FragmentActivity activity;
    MapView mapView;

    @Before
    public void showMap() throws Exception {
        // Port 0 lets the server take any free port. The URL property is set before the fragment
        // is built so that its map request goes to this server.
        server = MeridianApiServer.start(0);
        System.setProperty("meridian.api.url", server.url());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MapFragment fragment = new MapFragment.Builder().setMapKey(PRIMERA_PLANTA).build();
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        mapView = fragment.getMapView();
        // Polls until the map info has loaded, because the debug gestures and the report both need
        // a shown map.
        await("no map", () -> mapView.getMapInfo() != null);
    }

    @After
    public void stopServer() {
        // Cleared so that no later test inherits this server's address.
        System.clearProperty("meridian.api.url");
        server.stop();
    }

    /** Two fingers held still on the map: the debug dialog opens. */
    AlertDialog twoFingerLongPress() {
        // Builds two pointers, ids 0 and 1, at (100, 200) and (200, 200).
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            coords[i].x = 100 + 100 * i;
            coords[i].y = 200;
        }
        long time = SystemClock.uptimeMillis();
        View renderer = MapView.getRenderView(mapView);
        // ACTION_DOWN is sent with a pointer count of 1, so only pointer 0 is read from the shared
        // arrays.
        renderer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // The second pointer goes down at index 1, shifted into the action's pointer-index bits,
        // and the count is now 2.
        renderer.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Advancing the main looper's clock by a second lets the long-press timeout fire, since no
        // move or up event follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Idling after the click runs the work the click posted. The dialog returned is the latest
     * one, which may be a new dialog the click opened rather than the one passed in.
     */
    static AlertDialog click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Debug mode on, then its report dialog sends the comment; waits for the toast that ends it. */
    String sendReport(String comment) throws InterruptedException {
        // The positive button of the debug dialog switches debug mode on, which shows the debug
        // button checked next.
        click(twoFingerLongPress(), AlertDialog.BUTTON_POSITIVE);
        View debugButton = mapView.findViewById(com.valrorio.meridian.R.id.mr_debug_button);
        assertEquals(View.VISIBLE, debugButton.getVisibility());
        debugButton.performClick();
        // The debug button's dialog opens the comment dialog on its positive button, and click
        // hands that comment dialog back.
        AlertDialog commentDialog = click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ((EditText) shadowOf(commentDialog).getView()).setText(comment);
        click(commentDialog, AlertDialog.BUTTON_POSITIVE);
        // The report is answered asynchronously, so this polls until a toast appears.
        await("no answer", () -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void debugModeSendsAReportWithTheCommentDeviceLocationDataAndLog() throws Exception {
        assertEquals("Informe enviado", sendReport("El punto azul no aparece"));

        // Exactly one report means sendReport posted it a single time.
        assertEquals(1, server.reports.received.size());
        JsonObject report = server.reports.received.get(0);
        assertEquals("El punto azul no aparece", report.get("comment").getAsString());
        assertEquals(android.os.Build.MODEL, report.getAsJsonObject("device").get("model").getAsString());
        assertEquals("es.midetec.riabilbao", report.getAsJsonObject("device").get("app").getAsString());
        assertEquals("5025334886137856", report.getAsJsonObject("meridian").get("app_id").getAsString());
        assertEquals(PRIMERA_PLANTA.getId(), report.getAsJsonObject("meridian").get("map_id").getAsString());
        assertEquals(server.url(), report.getAsJsonObject("meridian").get("server").getAsString());
        // The attached log has to hold entries from MapView's log tag.
        assertTrue(report.get("log").getAsString().contains("MAPS/MapView"));

        // Exit leaves debug mode
        mapView.findViewById(com.valrorio.meridian.R.id.mr_debug_button).performClick();
        // The negative button of the debug dialog leaves debug mode, which hides the button again.
        click((AlertDialog) ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(View.GONE, mapView.findViewById(com.valrorio.meridian.R.id.mr_debug_button).getVisibility());
    }

    @Test
    public void aReportTheServerDoesNotTakeIsToldAsNotSent() throws Exception {
        // The address is changed only after setUp has loaded the map, so it affects the report
        // request alone. The failure toast is the expected result.
        System.setProperty("meridian.api.url", "http://127.0.0.1:1");
        assertEquals("No se ha podido enviar el informe", sendReport("Sin conexión"));
    }

    @Test
    public void theDebugScreenOptionOpensDebugActivityForTheMapsApp() throws Exception {
        // The neutral button of the debug dialog is the debug-screen option.
        click(twoFingerLongPress(), AlertDialog.BUTTON_NEUTRAL);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), started.getComponent().getClassName());
        // The extra is the map key's parent, which is the app key, and not the map key itself.
        assertEquals(PRIMERA_PLANTA.getParent(), started.getSerializableExtra(DebugActivity.EDITOR_KEY_EXTRA));
    }
}
