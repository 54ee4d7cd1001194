package com.valrorio.meridian.location;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;

/**
 * A position on a map: the map's key, the point in map units, its accuracy and when it was found.
 */
public class MeridianLocation {

    public EditorKey mapKey;
    public PointF point;
    /** How far off the point may be; for a beacon fix, the distance in meters its signal suggests. */
    public double accuracy;
    /** When the location was found, in {@link System#currentTimeMillis()} time. */
    public long timestamp;

    public MeridianLocation() {
        this.timestamp = System.currentTimeMillis();
    }

    public MeridianLocation(EditorKey mapKey, PointF point, double accuracy) {
        this();
        this.mapKey = mapKey;
        this.point = point;
        this.accuracy = accuracy;
    }

    public MeridianLocation(MeridianLocation other) {
        this(other.mapKey, other.point == null ? null : new PointF(other.point.x, other.point.y), other.accuracy);
        this.timestamp = other.timestamp;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public void setMap(EditorKey mapKey) {
        this.mapKey = mapKey;
    }

    public PointF getPoint() {
        return point;
    }

    public void setPoint(PointF point) {
        this.point = point;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double accuracy) {
        this.accuracy = accuracy;
    }

    public long getAgeMillis() {
        return System.currentTimeMillis() - timestamp;
    }

    public void setAgeMillis(long ageMillis) {
        this.timestamp = System.currentTimeMillis() - ageMillis;
    }

    /**
     * The straight distance to another location, in map units. Both are taken to lie on one map.
     */
    public float distanceTo(MeridianLocation other) {
        return (float) Math.hypot(point.x - other.point.x, point.y - other.point.y);
    }

    @Override
    public String toString() {
        return "MeridianLocation{" + mapKey + ", " + point + ", accuracy " + accuracy + "}";
    }
}
