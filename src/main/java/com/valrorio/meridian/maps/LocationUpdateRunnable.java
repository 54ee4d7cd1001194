package com.valrorio.meridian.maps;

import com.valrorio.meridian.location.MeridianLocation;

/**
 * A runnable that passes a location update to the listener
 * of the map view.
 */

public class LocationUpdateRunnable implements Runnable
{
    public final MapView mapView;
    public final MeridianLocation location;

    public LocationUpdateRunnable(MapView mapView, MeridianLocation location)
    {
        this.mapView = mapView;
        this.location = location;
    }

    @Override
    public void run()
    {
        // With no listener the update is dropped. The getter is read twice, so the listener must
        // not change between the check and the call.
        if (MapView.getListener(mapView) != null)
        {
            MapView.getListener(mapView).onLocationUpdated(location);
        }
    }
}
