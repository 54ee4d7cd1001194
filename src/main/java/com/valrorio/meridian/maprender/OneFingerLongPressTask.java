package com.valrorio.meridian.maprender;

public class OneFingerLongPressTask implements Runnable {
    public final float x;
    public final float y;
    public final GLTextureMapView view;

    public OneFingerLongPressTask(GLTextureMapView view, float x, float y) {
        this.view = view;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        // Passes the long-press position unchanged to the view's listener.
        GLTextureMapView.getListener(view).onOneFingerLongPress(x, y);
    }
}
