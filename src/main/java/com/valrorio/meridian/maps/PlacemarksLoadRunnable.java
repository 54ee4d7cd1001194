package com.valrorio.meridian.maps;

/**
 * Runnable that tells the listener of the map view that the placemarks
 * have finished loading.
 */

public class PlacemarksLoadRunnable implements Runnable
{
    public final MapViewEditorListener host;

    public PlacemarksLoadRunnable(MapViewEditorListener host)
    {
        this.host = host;
    }

    @Override
    public void run()
    {
        // The listener is optional; without one the finish notice is dropped.
        if (MapView.getListener(host.mapView) != null)
        {
            MapView.getListener(host.mapView).onPlacemarksLoadFinish();
        }
    }
}
