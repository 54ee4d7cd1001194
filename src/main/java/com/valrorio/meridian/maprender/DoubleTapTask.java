/*
 * Forwards a double tap at the stored x and y to the view's listener; nothing else is done with
 * the coordinates.
 */
package com.valrorio.meridian.maprender;

public class DoubleTapTask implements Runnable {
    public final float x;
    public final float y;
    public final GLTextureMapView view;

    public DoubleTapTask(GLTextureMapView view, float x, float y) {
        this.view = view;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        GLTextureMapView.getListener(view).onDoubleTap(x, y);
    }
}
