/*
 * Mirrors the view's current location onto the native location dot, drawing it from point,
 * heading, accuracy, style and mode, or removing it when no location is set.
 */
package com.valrorio.meridian.maprender;

public class LocationDotTask implements Runnable {
    public final GLTextureMapView view;

    public LocationDotTask(GLTextureMapView view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (GLTextureMapView.getLocation(view) != null) {
            // Accuracy is narrowed to float for the native call.
            MapJNILib.setLocationDot(GLTextureMapView.getLocation(view).getPoint().x, GLTextureMapView.getLocation(view).getPoint().y,
                    GLTextureMapView.getLocationHeading(view), (float) GLTextureMapView.getLocation(view).getAccuracy(),
                    GLTextureMapView.getLocationDotStyle(view), GLTextureMapView.getLocationDotMode(view));
        } else {
            MapJNILib.clearLocationDot();
        }
    }
}
