/*
 * Receives map-load and marker events for a map view and forwards them. Load outcomes are posted
 * to the view as runnables, so their UI work runs on the view's thread. Transactions and clears go
 * directly to the marker renderer when one exists, and placemark markers come from the view's
 * marker provider when one is present.
 */
package com.valrorio.meridian.maps;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import java.util.List;

public class MapViewEditorListener implements PlacemarkMarkerManager.MapManagerCallback {
    
    public final MapView mapView;
    
    public MapViewEditorListener( @NonNull MapView mapView ) {
        this.mapView = mapView;
    }
    
    @Nullable
    @Override
    public MapOptions getMapOptions() {
        return this.mapView.getOptions();
    }
    
    /**
     * A load start needs no handling here, and neither do added markers further down.
     */
    @Override
    public void onLoadStarted( EditorKey mapKey ) {
        
    }
    
    @Override
    public void onLoadFinished( EditorKey mapKey ) {
        this.mapView.post(new MapRenderFinishRunnable(this));
    }
    
    @Override
    public void onLoadCancelled( EditorKey mapKey ) {
        // A cancelled load posts the placemarks-ready step rather than a failure step.
        this.mapView.post(new PlacemarksReadyRunnable(this));
    }
    
    @Override
    public void onLoadError( EditorKey mapKey, Throwable throwable ) {
        // The view handles the error at once on the calling thread, while the posted runnable
        // receives the throwable later.
        MapView.handleMapLoadError(this.mapView);
        this.mapView.post(new MapLoadFailRunnable(this, throwable));
    }
    
    @Override
    public void onMarkersLoaded( EditorKey mapKey, List<Marker> markerList ) {
        this.mapView.post(new PlacemarksLoadRunnable(this));
    }
    
    @Override
    public void onMarkersAdded( EditorKey mapKey, List<Marker> markerList ) {
        
    }
    
    @Override
    public void onTransactionReady( Transaction transaction ) {
        // A transaction that arrives while there is no marker renderer is dropped.
        if(MapView.getMarkerRenderer(this.mapView) != null) {
            MapView.getMarkerRenderer(this.mapView).addTransaction(transaction);
        }
    }
    
    @Override
    public void onCleared() {
        if(MapView.getMarkerRenderer(this.mapView) != null) {
            MapView.getMarkerRenderer(this.mapView).clearMarkers();
        }
    }
    
    @Nullable
    @Override
    public Marker markerForPlacemark( Placemark p ) {
        return MapView.getMarkerProvider(this.mapView) == null ? null : MapView.getMarkerProvider(this.mapView).markerForPlacemark(p);
    }
    
}
