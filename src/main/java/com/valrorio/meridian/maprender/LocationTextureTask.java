/*
 * Installs a new location marker and accuracy texture provider: it first stores both on the view,
 * then passes both to the native library and requests a redraw.
 */
package com.valrorio.meridian.maprender;

import com.valrorio.meridian.maps.Marker;

public class LocationTextureTask implements Runnable {
    public final Marker marker;
    public final TextureProvider provider;
    public final GLTextureMapView view;

    public LocationTextureTask(GLTextureMapView view, Marker marker, TextureProvider provider) {
        this.view = view;
        this.marker = marker;
        this.provider = provider;
    }

    @Override
    public void run() {
        GLTextureMapView.setLocationMarker(view, marker);
        GLTextureMapView.setAccuracyProvider(view, provider);
        MapJNILib.setLocationTexture(marker);
        MapJNILib.setAccuracyTexture(provider);
        view.requestRender();
    }
}
