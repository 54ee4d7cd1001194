/*
 * Adapts Directions callbacks for a MapFragment. On completion it stores the response's first
 * route and resets the step index to 0, then forwards. The other three events pass straight to the
 * fragment's own directions listener.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.maps.directions.Directions;
import com.valrorio.meridian.maps.directions.DirectionsResponse;

public class MapFragmentDirectionsListener implements Directions.DirectionsRequestListener {
    public final MapFragment fragment;

    public MapFragmentDirectionsListener(MapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDirectionsRequestCanceled() {
        MapFragment.getDirectionsListener(this.fragment).onDirectionsRequestCanceled();
    }

    @Override
    public void onDirectionsRequestComplete(DirectionsResponse response) {
        // The response must hold at least one route. Route and step are stored before forwarding,
        // so the outer listener already sees the new route at step 0.
        MapFragment.setRoute(this.fragment, response.getRoutes().get(0));
        MapFragment.setStepIndex(this.fragment, 0);
        MapFragment.getDirectionsListener(this.fragment).onDirectionsRequestComplete(response);
    }

    @Override
    public void onDirectionsRequestError(Throwable error) {
        MapFragment.getDirectionsListener(this.fragment).onDirectionsRequestError(error);
    }

    @Override
    public void onDirectionsRequestStart() {
        MapFragment.getDirectionsListener(this.fragment).onDirectionsRequestStart();
    }
}
