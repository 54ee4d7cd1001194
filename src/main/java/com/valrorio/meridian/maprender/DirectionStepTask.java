/*
 * Sends the chosen direction step index to the native map library and requests a redraw so the
 * change shows.
 */
package com.valrorio.meridian.maprender;

public class DirectionStepTask implements Runnable {
    public final int step;
    public final GLTextureMapView view;

    public DirectionStepTask(GLTextureMapView view, int step) {
        this.view = view;
        this.step = step;
    }

    @Override
    public void run() {
        MapJNILib.setDirectionStep(step);
        view.requestRender();
    }
}
