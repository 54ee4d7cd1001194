package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.requests.MeridianRequest;

/**
 * Ends the directions' pending request with its error, which goes to the directions' listener.
 */
public class DirectionsErrorForwarder implements MeridianRequest.ErrorListener {
    public final Directions directions;

    public DirectionsErrorForwarder(Directions directions) {
        this.directions = directions;
    }

    @Override
    public void onError(Throwable error) {
        Directions.setRequest(directions, null);
        Directions.getLogger().e("Error calculating directions", error);
        Directions.getListener(directions).onDirectionsRequestError(error);
    }
}
