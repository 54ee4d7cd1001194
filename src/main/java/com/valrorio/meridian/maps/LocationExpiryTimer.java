package com.valrorio.meridian.maps;

import android.os.CountDownTimer;

import com.valrorio.meridian.location.MeridianLocation;

/**
 * A {@link CountDownTimer} that marks the location marker as old
 * when it finishes, if the location is on the shown map, and then
 * starts a {@link LocationClearTimer} of 5 minutes.
 */

public class LocationExpiryTimer extends CountDownTimer
{
    public final MapView mapView;
    public final MeridianLocation location;

    public LocationExpiryTimer(MapView mapView, long millisInFuture, long countDownInterval, MeridianLocation location)
    {
        super(millisInFuture, countDownInterval);
        this.mapView = mapView;
        this.location = location;
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
        // pass
    }

    @Override
    public void onFinish()
    {
        // Marks the marker old only while the view still shows the map the location belongs to; a
        // null map key skips this, but the clear timer still starts.
        if (mapView.getMapKey() != null && mapView.getMapKey().equals(location.getMapKey()))
        {
            MapView.updateLocationState(mapView, location, LocationMarker.State.OLD);
        }

        // Cancelling the earlier clear timer keeps a single countdown able to clear the location.
        if (MapView.getClearTimer(mapView) != null)
        {
            MapView.getClearTimer(mapView).cancel();
        }

        // 300000 ms is 5 minutes.
        MapView.setClearTimer(mapView, new LocationClearTimer(this, 300000L, 300000L));
        MapView.getClearTimer(mapView).start();
    }
}
