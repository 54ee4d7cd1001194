package com.valrorio.meridian.location;

import android.content.Context;

import com.valrorio.meridian.editor.EditorKey;

/**
 * Asks once for the current location: the first location found ends the request with
 * {@link LocationRequestListener#onResult}; a time-out, an error or {@link #cancel()} end it with
 * {@link LocationRequestListener#onError}.
 */
public class LocationRequest {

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
    public boolean running;

    public LocationRequest(Context context, EditorKey appKey, LocationRequestListener listener) {
        this.listener = listener;
    }

    public static LocationRequest requestCurrentLocation(Context context, EditorKey appKey, LocationRequestListener listener) {
        LocationRequest request = new LocationRequest(context, appKey, listener);
        request.start();
        return request;
    }

    public void start() {
        running = true;
    }

    public boolean isRunning() {
        return running;
    }

    public void cancel() {
        if (running) {
            running = false;
            listener.onError(ErrorType.CANCELED);
        }
    }
}
