package com.valrorio.meridian.maps.directions;

/**
 * How the route is travelled.
 */
public enum TransportType {
    WALKING
}
