/*
 * Asks the native library which item lies at x and y, then posts the returned id, paired with this
 * task, to the view as a MarkerClickTask.
 */
package com.valrorio.meridian.maprender;

public class HitTestTask implements Runnable {
    public final float x;
    public final float y;
    public final GLTextureMapView view;

    public HitTestTask(GLTextureMapView view, float x, float y) {
        this.view = view;
        this.x = x;
        this.y = y;
    }

    @Override
    public void run() {
        long result = MapJNILib.hitTest(x, y);
        view.post(new MarkerClickTask(this, result));
    }
}
