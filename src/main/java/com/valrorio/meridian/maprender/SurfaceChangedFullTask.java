/*
 * Rebuilds the native map after a surface size change: it resizes, saves view state, re-sends
 * markers or pending transactions, restores location textures and the location dot, reapplies
 * surface settings, and restores state last. State is saved before the native scene is rebuilt and
 * restored only after every piece is back in place.
 */
package com.valrorio.meridian.maprender;

import com.valrorio.meridian.maps.Transaction;

import java.io.File;

public class SurfaceChangedFullTask implements Runnable {
    public final int width;
    public final int height;
    public final GLTextureMapView.RenderSurface outer;

    public SurfaceChangedFullTask(GLTextureMapView.RenderSurface outer, int width, int height) {
        this.outer = outer;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        MapJNILib.onSurfaceChanged(width, height);
        GLTextureMapView.getStateManager(outer.view).saveState();
        // Resets the state file from the view's own path; a null path gives a null file.
        GLTextureMapView.setStateFile(outer.view, GLTextureMapView.getStateFilePath(outer.view) == null ? null : new File(GLTextureMapView.getStateFilePath(outer.view)));
        // Native markers are dropped here and rebuilt below from the view's own collection.
        MapJNILib.clearMarkers();
        // Without a state file path the view's markers are dropped too, so nothing is re-added;
        // with one, queued transactions are committed once each and the queue is emptied.
        if (GLTextureMapView.getStateFilePath(outer.view) == null) {
            GLTextureMapView.getMarkers(outer.view).clear();
        } else if (GLTextureMapView.getPendingTransactions(outer.view).size() > 0) {
            for (Transaction t : GLTextureMapView.getPendingTransactions(outer.view)) {
                MapJNILib.commitTransaction(t);
            }
            GLTextureMapView.getPendingTransactions(outer.view).clear();
        }
        if (GLTextureMapView.getMarkers(outer.view).size() > 0) {
            // re-add the known markers, also those no pending transaction holds, in a single, non-animated transaction
            MapJNILib.commitTransaction(new Transaction.Builder().addMarkers(GLTextureMapView.getMarkers(outer.view).values()).setAnimated(false).build());
        }
        // Both textures are re-sent only when marker and provider are both set; either one alone
        // is skipped.
        if (GLTextureMapView.getLocationMarker(outer.view) != null && GLTextureMapView.getAccuracyProvider(outer.view) != null) {
            MapJNILib.setLocationTexture(GLTextureMapView.getLocationMarker(outer.view));
            MapJNILib.setAccuracyTexture(GLTextureMapView.getAccuracyProvider(outer.view));
        }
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
