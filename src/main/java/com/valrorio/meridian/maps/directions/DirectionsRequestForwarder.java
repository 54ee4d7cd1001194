package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;

/**
 * Ends the directions' pending request with its answer: each route found goes to the analytics,
 * then the answer to the directions' listener.
 */
public class DirectionsRequestForwarder implements MeridianRequest.Listener<DirectionsResponse> {
    public final Directions directions;

    public DirectionsRequestForwarder(Directions directions) {
        this.directions = directions;
    }

    @Override
    public void onResponse(DirectionsResponse response) {
        Directions.setRequest(directions, null);
        for (Route route : response.getRoutes()) {
            MeridianAnalytics.logDirectionsEvent(route.id, String.valueOf(Directions.getTransportType(directions)), route.startNode, route.endNode,
                    route.distance, route.duration, route.steps.get(0).getMapKey().getId(), route.steps.get(route.steps.size() - 1).getMapKey().getId());
        }
        Directions.getListener(directions).onDirectionsRequestComplete(response);
    }
}
