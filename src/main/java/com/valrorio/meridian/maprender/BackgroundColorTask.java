/*
 * Pushes the view's current map background color to the native map library, then asks the view to
 * redraw.
 */
package com.valrorio.meridian.maprender;

public class BackgroundColorTask implements Runnable {
    public final GLTextureMapView view;

    public BackgroundColorTask(GLTextureMapView view) {
        this.view = view;
    }

    @Override
    public void run() {
        MapJNILib.setBackgroundColor(GLTextureMapView.getMapBackgroundColor(view));
        view.requestRender();
    }
}
