/*
 * Robolectric tests for how the main menu reacts to the Bluetooth adapter state. With Bluetooth
 * on, a tile opens its screen. With it off, the menu starts the Bluetooth warning screen, whose
 * dialog button opens the system Bluetooth settings. A MeridianApiServer is started before each
 * test with its url in the meridian.api.url property, and both are undone afterwards.
 */
package es.midetec.culturemapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import es.midetec.riabilbao.R;
import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    MeridianApiServer api;
    /**
     * The application's Bluetooth adapter. Each test sets its state before building the menu.
     */
    BluetoothAdapter adapter;

    @Before
    public void startApi() throws Exception {
        api = MeridianApiServer.start(0);
        // Set before any screen is built, and cleared in stopApi before the server stops.
        System.setProperty("meridian.api.url", api.url());
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    @After
    public void stopApi() {
        System.clearProperty("meridian.api.url");
        api.stop();
    }

    @Test
    public void aTileOpensItsScreen() {
        // Enabled before the menu is built. Because the next started activity is the tile's, no
        // warning screen was started in between.
        adapter.enable();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        // Runs work the menu posted during setup before the tile is clicked.
        shadowOf(Looper.getMainLooper()).idle();

        menu.findViewById(R.id.menu_plantas).performClick();
        assertEquals(PlantasActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothOffBringsThePromptWhoseSettingsButtonOpensTheBluetoothSettings() {
        // Disabled before building, so the menu starts the warning during its own setup.
        adapter.disable();
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();

        Intent prompt = shadowOf(menu).getNextStartedActivity();
        assertEquals(AvisoBluetoothActivity.class.getName(), prompt.getComponent().getClassName());
        AvisoBluetoothActivity aviso = Robolectric.buildActivity(AvisoBluetoothActivity.class, prompt).setup().get();
        // The warning shows an AppCompat AlertDialog. Its title is found through the
        // androidx.appcompat alertTitle id and its message through android.R.id.message.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(aviso.getString(R.string.aviso_bluetooth_titulo), ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals(aviso.getString(R.string.aviso_bluetooth_desc), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // The positive button opens the Bluetooth settings; idle runs what the click posted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(aviso).getNextStartedActivity().getAction());
        // The warning screen finishes itself once it has sent the user to settings.
        assertTrue(aviso.isFinishing());
    }
}
