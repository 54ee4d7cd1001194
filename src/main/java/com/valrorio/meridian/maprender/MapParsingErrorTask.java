/*
 * Reports a map parsing error to the view's listener, with no other action and no error detail.
 */
package com.valrorio.meridian.maprender;

public class MapParsingErrorTask implements Runnable {
    public final GLTextureMapView view;

    public MapParsingErrorTask(GLTextureMapView view) {
        this.view = view;
    }

    @Override
    public void run() {
        GLTextureMapView.getListener(view).onMapParsingError();
    }
}
