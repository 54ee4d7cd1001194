/*
 * Notifies the view's listener of a two-finger long press, passing no coordinates and touching no
 * rendering state.
 */
package com.valrorio.meridian.maprender;

public class TwoFingerLongPressTask implements Runnable {
    public final GLTextureMapView view;

    public TwoFingerLongPressTask(GLTextureMapView view) {
        this.view = view;
    }

    @Override
    public void run() {
        GLTextureMapView.getListener(view).onTwoFingerLongPress();
    }
}
