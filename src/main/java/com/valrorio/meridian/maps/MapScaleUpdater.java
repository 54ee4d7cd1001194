package com.valrorio.meridian.maps;

import com.valrorio.meridian.Meridian;

public class MapScaleUpdater implements Runnable {

    public final MapView mapView;

    public MapScaleUpdater(final MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void run() {
        // Falls back to the default max zoom when no max scale has been set yet.
        if (MapView.getMaxZoomScale(mapView) == 0.0 && MapView.getMapInfo(mapView) != null) {
            MapView.setMaxZoomScale(mapView, MapView.getMapInfo(mapView).zoomScaleFromLevel(Meridian.getShared().getDefaultMaxMapZoom()));
        }

        // If no map info exists and the scale is still 0.0, the render view receives 0.0 as its
        // max scale.
        MapView.getRenderView(mapView).setMaxScale(MapView.getMaxZoomScale(mapView));
    }
}
