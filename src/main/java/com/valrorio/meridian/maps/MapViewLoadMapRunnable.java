/*
 * Finishes showing a loaded map: it sets the renderer's max scale, map state and units-per-meter
 * scale, flags the map ready, prepares the layers, and then posts the loader-hiding step 100 ms
 * later.
 */
package com.valrorio.meridian.maps;

public class MapViewLoadMapRunnable implements Runnable {
    public final MapView mapView;

    public MapViewLoadMapRunnable(MapView mapView) {
        this.mapView = mapView;
    }

    @Override
    public void run() {
        if (mapView.mMap == null) return;
        // A value of zero means no max scale was set, so the map's own maximum zoom is used and
        // kept for later loads.
        if (mapView.mMaxScale == 0) {
            mapView.mMaxScale = mapView.mMap.getMaxZoomScale();
        }

        mapView.mMapRenderer.setMaxScale(mapView.mMaxScale);
        mapView.mMapRenderer.setMap(mapView.mMapState);
        mapView.mMapReady.set(true);
        mapView.mMapRenderer.setMapScale((float) mapView.mMap.getUnitsPerMeter());

        mapView.prepareMapLayers();
        mapView.mHandler.postDelayed(new MapViewHideLoaderRunnable(this), 100);
    }
}
