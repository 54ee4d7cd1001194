/*
 * Run after a map loads, this cancels any pending load task on the map view, then hides the loader
 * and the loading curtain. It reaches the map view through the load runnable that posted it.
 */
package com.valrorio.meridian.maps;

public class MapViewHideLoaderRunnable implements Runnable {
    public final MapViewLoadMapRunnable loadMapRunnable;

    public MapViewHideLoaderRunnable(MapViewLoadMapRunnable loadMapRunnable) {
        this.loadMapRunnable = loadMapRunnable;
    }

    @Override
    public void run() {
        if (loadMapRunnable.mapView.mLoadTask != null) {
            loadMapRunnable.mapView.mLoadTask.cancel();
            loadMapRunnable.mapView.mLoader.showLoader(true);
        }

        loadMapRunnable.mapView.mLoader.showLoader(false);
        loadMapRunnable.mapView.showLoadingCurtain(false);
    }
}
