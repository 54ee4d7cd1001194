package com.valrorio.meridian.maps;

/**
 * Runnable that tells the listener of the map view that the placemarks
 * have finished loading.
 */

public class PlacemarksReadyRunnable implements Runnable
{
    public final MapViewEditorListener host;

    public PlacemarksReadyRunnable(MapViewEditorListener host)
    {
        this.host = host;
    }

    @Override
    public void run()
    {
        // Gives the same notice as PlacemarksLoadRunnable; nothing happens when the map view has
        // no listener.
        if (MapView.getListener(host.mapView) != null)
        {
            MapView.getListener(host.mapView).onPlacemarksLoadFinish();
        }
    }
}
