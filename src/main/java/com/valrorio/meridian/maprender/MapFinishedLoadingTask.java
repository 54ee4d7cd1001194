/*
 * Tells the view's listener that the map has finished loading; it touches no native or rendering
 * state.
 */
package com.valrorio.meridian.maprender;

public class MapFinishedLoadingTask implements Runnable {
    public final GLTextureMapView view;

    public MapFinishedLoadingTask(GLTextureMapView view) {
        this.view = view;
    }

    @Override
    public void run() {
        GLTextureMapView.getListener(view).onMapFinishedLoading();
    }
}
