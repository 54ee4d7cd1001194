/*
 * Main menu that starts location listening for the life of the activity, shows MenuFragment and
 * can open a detail screen for a placemark passed in by a beacon notification. The beaconHandled
 * flag, saved across recreation, makes that hand-off happen once, and the resumed flag limits the
 * Bluetooth notice to the first resume. The handler, exposed through HandlerProvider, calls
 * refresh for any message until onDestroy sets destroyed.
 */
package es.midetec.culturemapp.activity;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocationManager;

import app.config.HandlerProvider;
import app.diary.ui.MenuFragment;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.Obra;
import es.midetec.culturemapp.core.domain.Sala;
import es.midetec.culturemapp.core.util.AnalyticsEventInfo;
import es.midetec.riabilbao.R;

public class MenuActivity extends FragmentActivity implements HandlerProvider {

    public MeridianLocationManager locationManager = null;
    public EditorKey appKey = null;
    public boolean destroyed = false;
    public boolean beaconHandled = false;
    public boolean resumed = false;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!destroyed) refresh();
        }
    };

    public MenuActivity() {
        super();
        App.getLogger().logObject(MenuActivity.class, "MenuActivity creado");
    }

    @Override
    public Handler getHandler() {
        return handler;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menuvisita);

        // A recreated menu keeps whether the beacon extras were already handled.
        if (savedInstanceState != null) beaconHandled = savedInstanceState.getBoolean("beaconHandled");

        // Any exception while building the key, such as one from a null config, ends the activity
        // before location listening or the fragment start.
        try {
            appKey = new EditorKey(App.getComponent(GuideHelper.class).getConfig().appId);
        }
        catch (Exception ignored) {
            finish();
            return;
        }

        locationManager = new MeridianLocationManager(this, appKey);
        locationManager.startListeningForLocation();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.menuvisita_frame, new MenuFragment());
        transaction.commit();

        // appKey above was built before this call, from the config's app id.
        App.getComponent(GuideHelper.class).setAppId("5025334886137856");

        App.getComponent(AnalyticsEventInfo.class).registerClass(MenuActivity.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a recreated menu does not open the beacon's detail screen a second time.
        outState.putBoolean("beaconHandled", beaconHandled);
    }

    @Override
    public void onDestroy() {
        // Stops location updates before the manager is released; destroyed is set before
        // super.onDestroy so the handler stops refreshing.
        if (locationManager != null) {
            locationManager.stopListeningForLocation();
        }

        locationManager = null;
        destroyed = true;

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        App.getComponent(App.class).onPaused(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        App.getComponent(App.class).onResumed(false);

        // Ends any visit each time the menu comes back to the front.
        App.getComponent(GuideHelper.class).endVisit();

        // With no config the menu closes, and the resumed flag is not set.
        if (App.getComponent(GuideHelper.class).getConfig() == null) {
            finish();
            return;
        } else {

            // Example: Bluetooth off on the first resume shows the notice and leaves the beacon
            // extras untouched; on the next resume resumed is true, so the beacon branch runs
            // instead.
            if (! resumed && BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled())
            {
                Intent intent = new Intent(this, AvisoBluetoothActivity.class);
                startActivity(intent);

            } else if (! beaconHandled) {
                // obtener id del placemark notificado y lanzar pantalla particular ...
                beaconHandled = true;
                Bundle extrasActivity = this.getIntent().getExtras();
                // Only beacon type 2 opens a detail screen.
                if (extrasActivity != null && extrasActivity.containsKey("typeBeaconParam") &&
                        extrasActivity.getInt("typeBeaconParam") == 2) {

                    String placemarkId = extrasActivity.getString("idBeaconParam");
                    Intent intent = null;
                    // Cancels the notification that launched the menu; a missing id defaults to 0.
                    int idNotification = extrasActivity.getInt("notificationId", 0);
                    NotificationManager notificationManager = (NotificationManager) getBaseContext().getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(idNotification);

                    /* dependiendo de si es planta o sala */
                    Obra obra = App.getComponent(GuideHelper.class).findPlantByPlacemarkId(placemarkId);
                    if (obra == null) {
                        Sala sala = App.getComponent(GuideHelper.class).findRoomByPlacemarkId(placemarkId);
                        if (sala != null) {
                            App.getComponent(GuideHelper.class).setRoom(sala, false);
                            intent = new Intent(this, ZonasDeInteresDetailActivity.class);
                        }
                    } else {
                        App.getComponent(GuideHelper.class).setPlant(obra, GuideHelper.TipoPlanta.AZ,false);
                        intent = new Intent(this, PlantasDetailActivity.class);
                        intent.putExtra("tipoPlanta", GuideHelper.TipoPlanta.AZ);

                    }

                    if (intent!=null) {
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);
                    } else { /* no lo encuentra*/
                        // No Obra or Sala matches, so the placemark id is only logged.
                        App.getLogger().logObject(MenuActivity.class, "Placemark de beacon no corresponde a planta ni zona. Placemark: " + placemarkId);
                    }
                }
            }
        }

        resumed = true;

    }

    public final void refresh() {

    }
}
