/*
 * Forwards any dialog button click, whichever button was pressed, to MapView.handleDialogClick for
 * the map view given at construction.
 */
package com.valrorio.meridian.maps;

import android.content.DialogInterface;

public class MapViewClickListener implements DialogInterface.OnClickListener {
    public final MapView mapView;

    public MapViewClickListener(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        MapView.handleDialogClick(mapView);
    }
}
