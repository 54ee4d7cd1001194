package com.valrorio.meridian.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valrorio.meridian.editor.EditorKey;

/**
 * A fragment holding a map view: the map of the given map key (or the maps of an app), shown
 * with the given options, whose events go to the listeners set on the fragment.
 */
public class MapFragment extends Fragment {

    public static final String MAP_KEY = "MapFragment.mapKey";
    public static final String APP_KEY = "MapFragment.appKey";
    public static final String MAP_OPTIONS = "MapFragment.mapOptions";

    public static class Builder {
        public EditorKey mapKey;
        public EditorKey appKey;
        public MapOptions mapOptions;

        public Builder setMapKey(EditorKey mapKey) {
            this.mapKey = mapKey;
            return this;
        }

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setMapOptions(MapOptions mapOptions) {
            this.mapOptions = mapOptions;
            return this;
        }

        public MapFragment build() {
            Bundle arguments = new Bundle();
            arguments.putSerializable(MAP_KEY, mapKey);
            arguments.putSerializable(APP_KEY, appKey);
            arguments.putSerializable(MAP_OPTIONS, mapOptions);
            MapFragment fragment = new MapFragment();
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    public MapView mapView;
    public MapView.MapEventListener mapEventListener;
    public MapView.MarkerEventListener markerEventListener;
    public MapView.DirectionsEventListener directionsEventListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        mapView.setOptions((MapOptions) getArguments().getSerializable(MAP_OPTIONS));
        mapView.setMapEventListener(mapEventListener);
        mapView.setMarkerEventListener(markerEventListener);
        mapView.setDirectionsEventListener(directionsEventListener);
        EditorKey mapKey = (EditorKey) getArguments().getSerializable(MAP_KEY);
        mapView.setAppKey((EditorKey) getArguments().getSerializable(APP_KEY));
        if (mapKey != null) mapView.setMapKey(mapKey);
        return mapView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView.onDestroy();
    }

    /**
     * Null until the fragment's view is made.
     */
    public MapView getMapView() {
        return mapView;
    }

    public void setMapEventListener(MapView.MapEventListener listener) {
        mapEventListener = listener;
        if (mapView != null) mapView.setMapEventListener(listener);
    }

    public void setMarkerEventListener(MapView.MarkerEventListener listener) {
        markerEventListener = listener;
        if (mapView != null) mapView.setMarkerEventListener(listener);
    }

    public void setDirectionsEventListener(MapView.DirectionsEventListener listener) {
        directionsEventListener = listener;
        if (mapView != null) mapView.setDirectionsEventListener(listener);
    }
}
