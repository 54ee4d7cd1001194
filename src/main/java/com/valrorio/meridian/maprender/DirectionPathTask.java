/*
 * Replaces or removes the native direction path, then requests a redraw either way.
 */
package com.valrorio.meridian.maprender;

public class DirectionPathTask implements Runnable {
    public final float[][] path;
    public final GLTextureMapView view;

    public DirectionPathTask(GLTextureMapView view, float[][] path) {
        this.view = view;
        this.path = path;
    }

    @Override
    public void run() {
        // A null path clears the current route instead of being passed on to setDirectionPath.
        if (path == null) {
            MapJNILib.clearDirectionPath();
        } else {
            MapJNILib.setDirectionPath(path);
        }
        view.requestRender();
    }
}
