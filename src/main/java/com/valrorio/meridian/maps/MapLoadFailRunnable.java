package com.valrorio.meridian.maps;

/**
 * Runnable that tells the listener of the map view that the map
 * failed to load.
 */

public class MapLoadFailRunnable implements Runnable
{
    public final MapViewEditorListener host;
    public final Throwable error;

    public MapLoadFailRunnable(MapViewEditorListener host, Throwable error)
    {
        this.host = host;
        this.error = error;
    }

    @Override
    public void run()
    {
        // The error is passed on unchanged; with no listener set, the failure is reported nowhere.
        if (MapView.getListener(host.mapView) != null)
        {
            MapView.getListener(host.mapView).onMapLoadFail(error);
        }
    }
}
