/*
 * Hosts a map view built from arguments that Builder packs into a Bundle, and can start a route
 * from those arguments alone. onCreateView reads them, falls back to the source's map when no map
 * key is given, and either restores a route the fragment already holds or, when no request exists
 * yet and a destination is given, asks for directions from the source or from a current-location
 * request. Listeners are stored on the fragment so they reach the map view whether set before or
 * after it exists. The view's lifecycle follows the fragment's resume, pause and view destruction.
 */
package com.valrorio.meridian.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsResponse;
import com.valrorio.meridian.maps.directions.DirectionsSource;
import com.valrorio.meridian.maps.directions.Route;

/**
 * A fragment holding a map view: the map of the given map key (or the maps of an app), shown
 * with the given options, whose events go to the listeners set on the fragment. Given a
 * destination, it shows the route there from the source (else from the visitor's location),
 * starting on the source's map.
 */
public class MapFragment extends Fragment implements Directions.DirectionsRequestListener {

    /**
     * Bundle keys for the builder's values, all stored as Serializable.
     */
    public static final String MAP_KEY = "MapFragment.mapKey";
    public static final String APP_KEY = "MapFragment.appKey";
    public static final String MAP_OPTIONS = "MapFragment.mapOptions";
    public static final String SOURCE = "MapFragment.source";
    public static final String DESTINATION = "MapFragment.destination";

    public static class Builder {
        public EditorKey mapKey;
        public EditorKey appKey;
        public MapOptions mapOptions;
        public DirectionsSource source;
        public DirectionsDestination destination;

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

        public Builder setSource(DirectionsSource source) {
            this.source = source;
            return this;
        }

        public Builder setDestination(DirectionsDestination destination) {
            this.destination = destination;
            return this;
        }

        /**
         * Every field is stored even when null, so unset values read back as null in onCreateView.
         */
        public MapFragment build() {
            Bundle arguments = new Bundle();
            arguments.putSerializable(MAP_KEY, mapKey);
            arguments.putSerializable(APP_KEY, appKey);
            arguments.putSerializable(MAP_OPTIONS, mapOptions);
            arguments.putSerializable(SOURCE, source);
            arguments.putSerializable(DESTINATION, destination);
            MapFragment fragment = new MapFragment();
            fragment.setArguments(arguments);
            return fragment;
        }
    }

    /**
     * Created again each time the fragment's view is made.
     */
    public MapView mapView;
    public MapView.MapEventListener mapEventListener;
    public MapView.MarkerEventListener markerEventListener;
    public MapView.DirectionsEventListener directionsEventListener;
    /**
     * Non-null once a directions request has started; it keeps onCreateView from starting another
     * when the view is made again, and lets onDestroy cancel it.
     */
    public Directions directions;
    /**
     * Set from outside through setRoute and setStepIndex; while held, a recreated view restores
     * the route at that step instead of asking again.
     */
    public Route route;
    public int stepIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new MapView(getActivity());
        mapView.setOptions((MapOptions) getArguments().getSerializable(MAP_OPTIONS));
        mapView.setMapEventListener(mapEventListener);
        mapView.setMarkerEventListener(markerEventListener);
        mapView.setDirectionsEventListener(directionsEventListener);
        EditorKey mapKey = (EditorKey) getArguments().getSerializable(MAP_KEY);
        mapView.setAppKey((EditorKey) getArguments().getSerializable(APP_KEY));
        DirectionsSource source = (DirectionsSource) getArguments().getSerializable(SOURCE);
        DirectionsDestination destination = (DirectionsDestination) getArguments().getSerializable(DESTINATION);
        // Example: with no map key but a source on another map, the source's map opens, so the
        // route is shown where it begins.
        if (mapKey == null && source != null) mapKey = source.getMapKey();
        if (mapKey != null) mapView.setMapKey(mapKey);
        if (route != null) {
            mapView.restoreRoute(route, stepIndex);
        } else if (directions == null && destination != null) {
            if (source != null) {
                onSourceResult(destination, source);
            } else {
                // Without a source, the current location is requested, and its listener is given
                // the destination to continue with.
                LocationRequest.requestCurrentLocation(getActivity(), mapView.mAppKey, new LocationDirectionsListener(this, destination));
            }
        }
        return mapView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (directions != null) directions.cancel();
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
        // The map view is destroyed with the fragment's view, not with the fragment, since the
        // next view gets a new one.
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
        // Stored first so a view made later also gets the listener; it is set on the current view
        // too when one exists.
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

    // Directions //

    /**
     * Asks for the route from the source found to the destination.
     */
    public void onSourceResult(DirectionsDestination destination, DirectionsSource source) {
        // Needs the map view, since the app key is read from it; directions is assigned before
        // calculate so onDestroy can cancel a running request.
        directions = new Directions.Builder()
                .setAppKey(mapView.mAppKey)
                .setSource(source)
                .setDestination(destination)
                .setListener(new MapFragmentDirectionsListener(this))
                .build();
        directions.calculate();
    }

    public static void onSourceUnavailable(MapFragment fragment, DirectionsDestination destination) {
        // Without a source, the failure goes through the fragment's own error callback, so it
        // reaches the directions event listener like any request error.
        getDirectionsListener(fragment).onDirectionsRequestError(new Exception("No location to start the route from."));
    }

    public static Directions.DirectionsRequestListener getDirectionsListener(MapFragment fragment) {
        // The fragment is its own request listener.
        return fragment;
    }

    public static void setRoute(MapFragment fragment, Route route) {
        fragment.route = route;
    }

    public static void setStepIndex(MapFragment fragment, int stepIndex) {
        fragment.stepIndex = stepIndex;
    }

    @Override
    public void onDirectionsRequestStart() {
        // Events reach the app only when a directions event listener is set; otherwise they are
        // dropped.
        if (directionsEventListener != null) directionsEventListener.onDirectionsStart();
    }

    @Override
    public void onDirectionsRequestComplete(DirectionsResponse response) {
        // Shows the route and step held by the fragment; when there is no view this is skipped,
        // and a later onCreateView restores the route from the same fields.
        if (mapView != null) mapView.restoreRoute(route, stepIndex);
    }

    @Override
    public void onDirectionsRequestError(Throwable error) {
        if (directionsEventListener != null) directionsEventListener.onDirectionsError(error);
    }

    /**
     * A cancel reports nothing.
     */
    @Override
    public void onDirectionsRequestCanceled() {
    }
}
