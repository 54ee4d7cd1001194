package com.valrorio.meridian.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.valrorio.meridian.editor.EditorKey;

/**
 * Asks once for the current location: the first location found ends the request with
 * {@link LocationRequestListener#onResult}; a time-out, an error or {@link #cancel()} end it with
 * {@link LocationRequestListener#onError}. Either is called once.
 */
public class LocationRequest implements MeridianLocationManager.LocationUpdateListener {

    /** How long a request waits for a location. */
    public static final long TIMEOUT_MILLIS = 10000;

    public interface LocationRequestListener {
        void onResult(MeridianLocation location);

        void onError(ErrorType errorType);
    }

    public enum ErrorType {
        CANCELED,
        TIMED_OUT,
        BLUETOOTH_DISABLED,
        LOCATION_ERROR
    }

    public final LocationRequestListener listener;
    public final MeridianLocationManager locationManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            finish(null, ErrorType.TIMED_OUT);
        }
    };
    public boolean running;

    public LocationRequest(Context context, EditorKey appKey, LocationRequestListener listener) {
        this.listener = listener;
        this.locationManager = new MeridianLocationManager(context, appKey, this);
    }

    public static LocationRequest requestCurrentLocation(Context context, EditorKey appKey, LocationRequestListener listener) {
        LocationRequest request = new LocationRequest(context, appKey, listener);
        request.start();
        return request;
    }

    public void start() {
        running = true;
        handler.postDelayed(timeout, TIMEOUT_MILLIS);
        locationManager.startListeningForLocation();
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        finish(null, ErrorType.CANCELED);
    }

    /**
     * Ends a running request with a location or, when that is null, with the error.
     */
    public void finish(MeridianLocation location, ErrorType errorType) {
        if (!running) return;
        running = false;
        handler.removeCallbacks(timeout);
        locationManager.stopListeningForLocation();
        if (location != null) {
            listener.onResult(location);
        } else {
            listener.onError(errorType);
        }
    }

    @Override
    public void onLocationUpdate(MeridianLocation location) {
        finish(location, null);
    }

    @Override
    public void onLocationError(Throwable error) {
        finish(null, ErrorType.LOCATION_ERROR);
    }

    @Override
    public void onEnableBluetoothRequest() {
        finish(null, ErrorType.BLUETOOTH_DISABLED);
    }

    @Override
    public void onEnableWiFiRequest() {
    }

    @Override
    public void onEnableGPSRequest() {
    }
}
