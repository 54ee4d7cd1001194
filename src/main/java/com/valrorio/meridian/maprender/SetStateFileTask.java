/*
 * Records the given file as the view's state file when run; it calls nothing native and requests
 * no redraw.
 */
package com.valrorio.meridian.maprender;

import java.io.File;

public class SetStateFileTask implements Runnable {
    public final GLTextureMapView view;
    public final File file;

    public SetStateFileTask(GLTextureMapView view, File file) {
        this.view = view;
        this.file = file;
    }

    @Override
    public void run() {
        GLTextureMapView.setStateFile(view, file);
    }
}
