/*
 * The start of a route, either a point on a map with no placemark or a placemark whose map is its
 * key's parent.
 */
package com.valrorio.meridian.maps.directions;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

import java.io.Serializable;

/**
 * Where a route starts: a point on a map, or a placemark (whose key's parent is its map).
 */
public class DirectionsSource implements Serializable {
    public final EditorKey mapKey;
    public final float x;
    public final float y;
    public final EditorKey placemarkKey;

    public DirectionsSource(EditorKey mapKey, float x, float y, EditorKey placemarkKey) {
        this.mapKey = mapKey;
        this.x = x;
        this.y = y;
        this.placemarkKey = placemarkKey;
    }

    public static DirectionsSource forMapPoint(EditorKey mapKey, PointF point) {
        return new DirectionsSource(mapKey, point.x, point.y, null);
    }

    public static DirectionsSource forPlacemarkKey(EditorKey placemarkKey) {
        // The coordinates are 0, 0 here; when placemarkKey is set, DirectionsRequest sends only
        // the placemark id, so these coordinates never reach the URL.
        return new DirectionsSource(placemarkKey.getParent(), 0, 0, placemarkKey);
    }

    public EditorKey getMapKey() {
        return mapKey;
    }
}
