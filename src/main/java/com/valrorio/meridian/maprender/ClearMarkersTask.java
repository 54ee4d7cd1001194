/*
 * Empties the view's own marker collection and the native marker set together so the two agree,
 * then requests a redraw.
 */
package com.valrorio.meridian.maprender;

public class ClearMarkersTask implements Runnable {
    public final GLTextureMapView view;

    public ClearMarkersTask(GLTextureMapView view) {
        this.view = view;
    }

    @Override
    public void run() {
        GLTextureMapView.getMarkers(view).clear();
        MapJNILib.clearMarkers();
        view.requestRender();
    }
}
