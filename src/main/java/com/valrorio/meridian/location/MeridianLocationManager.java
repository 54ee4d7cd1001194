package com.valrorio.meridian.location;

import android.content.Context;

import com.valrorio.meridian.editor.EditorKey;

/**
 * Works out the device's location in an app's venue from the beacons that the BLE scan hears.
 */
public class MeridianLocationManager {

    public interface LocationUpdateListener {
        void onLocationUpdate(MeridianLocation location);

        void onLocationError(Throwable error);

        void onEnableBluetoothRequest();

        void onEnableWiFiRequest();

        void onEnableGPSRequest();
    }

    public final Context context;
    public final EditorKey appKey;
    public LocationUpdateListener listener;
    public MeridianLocation lastLocation;

    public MeridianLocationManager(Context context, EditorKey appKey) {
        this(context, appKey, null);
    }

    public MeridianLocationManager(Context context, EditorKey appKey, LocationUpdateListener listener) {
        this.context = context.getApplicationContext();
        this.appKey = appKey;
        this.listener = listener;
    }

    public void startListeningForLocation() {
    }

    public void stopListeningForLocation() {
    }

    /**
     * The last location worked out since listening began, or null.
     */
    public MeridianLocation getLastLocation() {
        return lastLocation;
    }
}
