package com.valrorio.meridian.internal.util;

import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.MapInfo;

/**
 * Angles for the heading shown on a map.
 */
public final class Geom {

    /**
     * The magnetic declination, in degrees, at a location of the map. It needs the map's place on
     * the Earth, which MapInfo does not carry, so the compass heading stands uncorrected: 0.
     */
    public static double getDeclination(MeridianLocation location, MapInfo mapInfo) {
        return 0;
    }

    /**
     * The same angle in [0, 2π).
     */
    public static double normalizeRadians(double radians) {
        double twoPi = 2 * Math.PI;
        return ((radians % twoPi) + twoPi) % twoPi;
    }
}
