package com.valrorio.meridian.maps;

import android.content.DialogInterface;

/**
 * Notifies the accessible paths listener of the map view when the accessible paths setting
 * no longer matches the given value.
 */

public class AccessiblePathsChangeListener implements DialogInterface.OnClickListener
{
    public final MapView mapView;
    public final boolean accessible;

    public AccessiblePathsChangeListener(MapView mapView, boolean accessible)
    {
        this.mapView = mapView;
        this.accessible = accessible;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Notifies only when the current accessible state differs from the value captured at
        // construction, so a choice that changes nothing reaches no listener.
        if (MapView.isAccessible(mapView.getContext()) != accessible)
        {
            if (MapView.getAccessiblePathsListener(mapView) != null)
            {
                MapView.getAccessiblePathsListener(mapView).onUseAccessiblePathsChange();
            }
        }
    }
}
