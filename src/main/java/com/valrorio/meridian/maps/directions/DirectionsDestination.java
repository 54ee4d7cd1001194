/*
 * The end of a route, as either a placemark key or a placemark type, built through the two
 * factories, each of which leaves the other field null.
 */
package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

/**
 * Where a route ends: a placemark, or the nearest placemark of a type.
 */
public class DirectionsDestination implements Serializable {
    public final EditorKey placemarkKey;
    public final String placemarkType;

    /**
     * DirectionsRequest checks placemarkKey first, so when both fields are set the type is not
     * sent.
     */
    public DirectionsDestination(EditorKey placemarkKey, String placemarkType) {
        this.placemarkKey = placemarkKey;
        this.placemarkType = placemarkType;
    }

    public static DirectionsDestination forPlacemarkKey(EditorKey placemarkKey) {
        return new DirectionsDestination(placemarkKey, null);
    }

    public static DirectionsDestination forPlacemarkType(String type) {
        return new DirectionsDestination(null, type);
    }
}
