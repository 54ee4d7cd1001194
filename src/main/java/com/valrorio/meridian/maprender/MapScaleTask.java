/*
 * Passes the stored map scale to the native library without requesting a redraw or notifying the
 * listener.
 */
package com.valrorio.meridian.maprender;

public class MapScaleTask implements Runnable {
    public final float scale;
    public final GLTextureMapView view;

    public MapScaleTask(GLTextureMapView view, float scale) {
        this.view = view;
        this.scale = scale;
    }

    @Override
    public void run() {
        MapJNILib.setMapScale(scale);
    }
}
