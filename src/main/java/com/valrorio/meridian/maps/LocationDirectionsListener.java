/*
 * Turns a location request into a directions source for one fixed destination. A fresh fix is
 * handed to the fragment as a map-point source. Errors and missing or stale fixes report the
 * source as unavailable.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.directions.DirectionsDestination;
import com.valrorio.meridian.maps.directions.DirectionsSource;

public class LocationDirectionsListener implements LocationRequest.LocationRequestListener {
    public final DirectionsDestination destination;
    public final MapFragment fragment;

    public LocationDirectionsListener(MapFragment fragment, DirectionsDestination destination) {
        this.fragment = fragment;
        this.destination = destination;
    }

    @Override
    public void onError(LocationRequest.ErrorType error) {
        // A canceled request is silent, so the fragment only hears about real failures.
        if (error != LocationRequest.ErrorType.CANCELED) {
            MapFragment.onSourceUnavailable(this.fragment, this.destination);
        }
    }

    @Override
    public void onResult(MeridianLocation location) {
        // Fixes older than 10000 ms (10 s) count as unusable; for example, an age of 12000 ms
        // takes this branch, the same as a null result.
        if (location == null || location.getAgeMillis() > 10000) { // Missing or stale location
            MapFragment.onSourceUnavailable(this.fragment, this.destination);
        } else {
            this.fragment.onSourceResult(this.destination, DirectionsSource.forMapPoint(location.getMapKey(), location.getPoint()));
        }
    }
}
