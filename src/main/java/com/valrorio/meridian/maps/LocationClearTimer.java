package com.valrorio.meridian.maps;

import android.os.CountDownTimer;

/**
 * A {@link CountDownTimer} that will clear the current location
 * of the map view when it finishes.
 */

public class LocationClearTimer extends CountDownTimer
{
    public final LocationExpiryTimer expiryTimer;

    public LocationClearTimer(LocationExpiryTimer expiryTimer, long millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
        this.expiryTimer = expiryTimer;
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
        // pass
    }

    @Override
    public void onFinish()
    {
        // Goes through the expiry timer's map view, so the two timers always act on the same view;
        // a null location clears it.
        MapView.setCurrentLocation(expiryTimer.mapView, null);
    }
}
