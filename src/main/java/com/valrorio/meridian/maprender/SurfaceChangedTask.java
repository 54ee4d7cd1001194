/*
 * Handles a surface size change without touching markers or transactions: it resizes the native
 * surface, saves view state, re-sends location textures and the location dot, reapplies surface
 * settings, then restores state.
 */
package com.valrorio.meridian.maprender;

public class SurfaceChangedTask implements Runnable {
    public final int width;
    public final int height;
    public final GLTextureMapView.RenderSurface outer;

    public SurfaceChangedTask(GLTextureMapView.RenderSurface outer, int width, int height) {
        this.outer = outer;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        MapJNILib.onSurfaceChanged(width, height);
        GLTextureMapView.getStateManager(outer.view).saveState();
        // Textures are re-sent only when both the location marker and the accuracy provider are
        // set.
        if (GLTextureMapView.getLocationMarker(outer.view) != null && GLTextureMapView.getAccuracyProvider(outer.view) != null) {
            MapJNILib.setLocationTexture(GLTextureMapView.getLocationMarker(outer.view));
            MapJNILib.setAccuracyTexture(GLTextureMapView.getAccuracyProvider(outer.view));
        }
        // The dot is always cleared first, then drawn again only if a location exists, so no dot
        // remains after the resize without a location.
        MapJNILib.clearLocationDot();
        if (GLTextureMapView.getLocation(outer.view) != null) {
            MapJNILib.setLocationDot(GLTextureMapView.getLocation(outer.view).getPoint().x, GLTextureMapView.getLocation(outer.view).getPoint().y,
                    GLTextureMapView.getLocationHeading(outer.view), (float) GLTextureMapView.getLocation(outer.view).getAccuracy(),
                    GLTextureMapView.getLocationDotStyle(outer.view), GLTextureMapView.getLocationDotMode(outer.view));
        }

        GLTextureMapView.applySurfaceSettings(outer.view);

        GLTextureMapView.getStateManager(outer.view).restoreState();
    }
}
