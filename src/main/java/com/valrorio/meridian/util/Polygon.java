package com.valrorio.meridian.util;

/**
 * Placemark areas as the API gives them: "x,y x,y ..." in map units.
 */
public final class Polygon {

    /**
     * The area as {n, x1, y1, ..., xn, yn}; null for no area.
     */
    public static float[] getPolygonAsPoints(String area) {
        if (area == null || area.trim().isEmpty()) return null;
        String[] pairs = area.trim().split("\\s+");
        float[] points = new float[1 + 2 * pairs.length];
        points[0] = pairs.length;
        for (int i = 0; i < pairs.length; i++) {
            String[] xy = pairs[i].split(",");
            points[1 + 2 * i] = Float.parseFloat(xy[0]);
            points[2 + 2 * i] = Float.parseFloat(xy[1]);
        }
        return points;
    }
}
