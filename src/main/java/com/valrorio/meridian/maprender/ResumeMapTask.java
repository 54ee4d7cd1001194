/*
 * Resumes the native map library with the view's state file path, which may be null, then requests
 * a redraw.
 */
package com.valrorio.meridian.maprender;

public class ResumeMapTask implements Runnable {
    public final GLTextureMapView view;

    public ResumeMapTask(GLTextureMapView view) {
        this.view = view;
    }

    @Override
    public void run() {
        MapJNILib.onResume(GLTextureMapView.getStateFilePath(view));
        view.requestRender();
    }
}
