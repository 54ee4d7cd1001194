/*
 * Holds the geometry and style of an overlay: a position, a zoom range, an optional placemark, a
 * type, a line width, two colors and a polygon. The polygon is a flat float array whose first
 * element is the vertex count n, followed by n x,y pairs, so its length is 1 + 2n. Points given as
 * RELATIVE are shifted by x and y into absolute coordinates when stored, and later setX and setY
 * calls move every vertex by the position change so the shape follows. Options can be built from a
 * circle, a placemark, explicit points or another options object.
 */
package com.valrorio.meridian.maps;

import androidx.core.content.ContextCompat;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.MapInfo.ZoomLevel;
import com.valrorio.meridian.maprender.TextureProvider;
import com.valrorio.meridian.util.Polygon;

import java.io.Serializable;

public class OverlayMarkerOptions implements Serializable {
    public float x;
    public float y;
    public ZoomLevel minZoomLevel;
    public ZoomLevel maxZoomLevel;
    public Placemark placemark;


    public int overlayType;
    public float overlayWidth;
    public int overlayColor;
    public int overlayFillColor;
    public float[] points;


    public static enum OverlayMarkerCoordinateType {
        /** When used, coordinates provided to OverlayMarkerOptions are offsets from the x/y position. **/
        RELATIVE,

        /** When used, coordinates provided to OverlayMarkerOptions are absolute (should be in Meridian pixels). **/
        ABSOLUTE
    }


    public static OverlayMarkerOptions fromCircle(float centerX, float centerY, float radius) {
        //--- Total number of points in polygon (more = prettier circle).
        final int POLYGON_POINT_COUNT = 64;

        // Splits the full circle into 64 equal steps of 2π/64, about 0.0982 radians each.
        float deltaAngle = (2 * (float)Math.PI) / POLYGON_POINT_COUNT;
        // One header slot for the vertex count plus two floats per vertex: 1 + 2 × 64 = 129.
        float[] polygonPoints = new float[1 + (2 * POLYGON_POINT_COUNT)];
        polygonPoints[0] = POLYGON_POINT_COUNT;

        for (int i = 0; i < POLYGON_POINT_COUNT; ++i) {
            int index = 1 + (2 * i);
            // x uses sine and y uses cosine, so vertex 0 is (0, radius); with radius 10, vertex 16
            // (angle π/2) is (10, about 0).
            polygonPoints[index] = (float)Math.sin(i * deltaAngle) * radius;
            polygonPoints[index + 1] = (float)Math.cos(i * deltaAngle) * radius;
        }

        // RELATIVE makes the constructor add centerX and centerY to every vertex, giving absolute
        // coordinates.
        OverlayMarkerOptions options = new OverlayMarkerOptions(TextureProvider.OverlayType.OUTLINE_WITH_FILL, centerX, centerY, OverlayMarkerCoordinateType.RELATIVE, polygonPoints);
        return options;
    }


    public static OverlayMarkerOptions fromPlacemark(Placemark placemark) {
        return new OverlayMarkerOptions(placemark);
    }


    public OverlayMarkerOptions(int overlayType, float x, float y, OverlayMarkerCoordinateType type, float[] points) {
        //--- Overlay marker color values.
        final int color = ContextCompat.getColor(Meridian.getShared().context, R.color.mr_placemark_tint) & 0x00FFFFFF;
        // The tint's own alpha was stripped above; the outline gets full opacity and the fill
        // 0x33, which is 51 of 255, about 20% opacity.
        final int solidColor = 0xFF000000 | color;
        final int fillColor = 0x33000000 | color;

        this.x = x;
        this.y = y;

        this.minZoomLevel = ZoomLevel.ZOOM_LEVEL_WORLD;
        this.maxZoomLevel = ZoomLevel.ZOOM_LEVEL_ATOM;

        this.placemark = null;

        this.overlayType = overlayType;
        // x and y must be assigned before this call because a RELATIVE type offsets the points by
        // them.
        this.setPoints(points, type);
        this.overlayWidth = 5f;
        this.overlayColor = solidColor;
        this.overlayFillColor = fillColor;
    }


    public OverlayMarkerOptions(Placemark placemark) {
        // With a null placemark no field is set: numbers stay 0, and the zoom levels, placemark
        // and points stay null.
        this.updateFromPlacemark(placemark);
    }


    public OverlayMarkerOptions(OverlayMarkerOptions options) {
        this.x = options.x;
        this.y = options.y;

        this.minZoomLevel = options.minZoomLevel;
        this.maxZoomLevel = options.maxZoomLevel;

        this.placemark = options.placemark;

        this.overlayType = options.overlayType;
        // The source points are already absolute, so ABSOLUTE copies them into a new array without
        // offsetting them a second time.
        this.setPoints(options.points, OverlayMarkerCoordinateType.ABSOLUTE);
        this.overlayWidth = options.overlayWidth;
        this.overlayColor = options.overlayColor;
        this.overlayFillColor = options.overlayFillColor;
    }


    private void offsetX(float offsetX) {
        if (points == null) { return; }

        // The header slot gives the vertex count; x values sit at the odd indices 1, 3, 5 and so
        // on.
        int xLength = (int)points[0];

        for (int i = 0; i < xLength; ++i) {
            this.points[1 + (2 * i)] += offsetX;
        }
    }


    private void offsetY(float offsetY) {
        if (points == null) { return; }

        int xLength = (int)points[0];

        for (int i = 0; i < xLength; ++i) {
            // Each y value follows its x, at indices 2, 4, 6 and so on.
            this.points[1 + (2 * i) + 1] += offsetY;
        }
    }



    //--------------------------------------------------------------------------------
    // Public Methods


    public ZoomLevel getMaxZoomLevel() {
        return this.maxZoomLevel;
    }


    public ZoomLevel getMinZoomLevel() {
        return this.minZoomLevel;
    }


    public int getOverlayColor() {
        return this.overlayColor;
    }


    public int getOverlayFillColor() {
        return this.overlayFillColor;
    }


    public int getOverlayType() {
        return this.overlayType;
    }


    public float getOverlayWidth() {
        return this.overlayWidth;
    }


    public Placemark getPlacemark() {
        return this.placemark;
    }


    public float[] getPoints() {
        return this.points;
    }


    public float getX() {
        return this.x;
    }


    public float getY() {
        return this.y;
    }


    public void setOverlayColor(int overlayColor) {
        this.overlayColor = overlayColor;
    }


    public void setOverlayFillColor(int overlayFillColor) {
        this.overlayFillColor = overlayFillColor;
    }


    public void setOverlayType(int overlayType) {
        this.overlayType = overlayType;
    }


    public void setOverlayWidth(float overlayWidth) {
        this.overlayWidth = overlayWidth;
    }


    public void setPoints(float[] points, OverlayMarkerCoordinateType coordinateType) {
        //--- Calculate how many points there are in the polygon.
        int pointsLength = (points != null) ? (1 + (2 * (int)points[0])) : 0;


        //--- Proceed only if points were actually passed in.
        if (points != null) {
            // Copies only the 1 + 2n slots named by the header, so extra trailing entries are
            // dropped; a header of 3 copies 7 floats, and a header larger than the array makes
            // arraycopy throw.
            this.points = new float[pointsLength];
            System.arraycopy(points, 0, this.points, 0, pointsLength);
        }

        // Turns offsets into absolute coordinates with the current position: offset (3, -2) at
        // (100, 50) becomes (103, 48).
        if (coordinateType == OverlayMarkerCoordinateType.RELATIVE) {
            this.offsetX(this.x);
            this.offsetY(this.y);
        }
    }


    public void setX(float x) {
        // Shifts every vertex by the change, so the shape keeps its place relative to the
        // position; moving x from 100 to 120 adds 20 to each vertex x.
        float deltaX = x - this.x;
        this.offsetX(deltaX);

        this.x = x;
    }


    public void setY(float y) {
        float deltaY = y - this.y;
        this.offsetY(deltaY);

        this.y = y;
    }


    public void updateFromPlacemark(Placemark placemark) {
        // A null placemark leaves every field as it was.
        if (placemark != null) {
            //--- Overlay marker position.
            this.x = placemark.getX();
            this.y = placemark.getY();


            //--- Overlay marker zoom levels.
            this.minZoomLevel = placemark.getMinZoomLevel();
            this.maxZoomLevel = placemark.getMaxZoomLevel();


            //--- Overlay marker placemark and metadata

            this.placemark = placemark;


            //--- Overlay marker type, width and color values.
            this.overlayType = TextureProvider.OverlayType.OUTLINE_WITH_FILL;
            this.overlayWidth = 5f;
            // Keeps the placemark color's RGB and forces the alpha to opaque for the outline and
            // to 0x33 for the fill, matching the point-based constructor.
            this.overlayColor = (placemark.getColor() & 0x00FFFFFF) | 0xFF000000;
            this.overlayFillColor = (placemark.getColor() & 0x00FFFFFF) | 0x33000000;


            //--- Take the points only if the placemark does contain area information.
            if (placemark.getArea() != null) {
                // Points are replaced only when the placemark has an area; otherwise the existing
                // points stay, and they are null on a newly built object.
                this.points = Polygon.getPolygonAsPoints(placemark.getArea());
            }
        }

    }
}
