/*
 * Runs when a map load finishes: it hides the map view's loader and, when a map event listener is
 * set, reports that rendering finished.
 */
package com.valrorio.meridian.maps;

public class MapRenderFinishRunnable implements Runnable {
    public final MapViewEditorListener owner;
    
    public MapRenderFinishRunnable(MapViewEditorListener owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        MapView.getLoaderView(this.owner.mapView).showLoader(false);
        if(MapView.getMapEventListener(this.owner.mapView) != null) {
            MapView.getMapEventListener(this.owner.mapView).onMapRenderFinish();
        }
    }
}
