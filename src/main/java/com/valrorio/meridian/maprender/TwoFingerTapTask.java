/*
 * Forwards a two-finger tap at the stored x and y to the view's listener; no hit testing is done.
 */
package com.valrorio.meridian.maprender;

public class TwoFingerTapTask implements Runnable {
    public final float x;
    public final float y;
    public final GLTextureMapView view;

    public TwoFingerTapTask(GLTextureMapView view, float x, float y) {
        this.view = view;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        GLTextureMapView.getListener(view).onTwoFingerTap(x, y);
    }
}
