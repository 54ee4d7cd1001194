/*
 * Defers setting a route on a map view. The route and its index are captured when the runnable is
 * created and passed to setRoute when it runs.
 */
package com.valrorio.meridian.maps;

import com.valrorio.meridian.maps.directions.Route;

public class SetRouteRunnable implements Runnable {
    public final MapView mapView;
    public final Route route;
    public final int routeIndex;

    public SetRouteRunnable(MapView mapView, Route route, int routeIndex) {
        this.mapView = mapView;
        this.route = route;
        this.routeIndex = routeIndex;
    }

    @Override
    public void run() {
        mapView.setRoute(this.route, this.routeIndex);
    }
}
