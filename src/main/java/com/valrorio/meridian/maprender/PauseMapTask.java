package com.valrorio.meridian.maprender;

public class PauseMapTask implements Runnable {
    public final GLTextureMapView view;

    public PauseMapTask(GLTextureMapView view) {
        this.view = view;
    }

    @Override
    public void run() {
        // Pauses the native map, then requests one more render.
        MapJNILib.onPause();
        view.requestRender();
    }
}
