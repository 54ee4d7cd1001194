/*
 * Builds a marker whose shape comes from OverlayMarkerOptions instead of a bitmap. The constructor
 * copies the options, and each overlay getter reads type, width, colors or points from that copy.
 * The Builder rejects a null Context or options and hands both to the two-argument constructor.
 * The marker is centered at the options' x and y and takes its zoom range from them.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;

public class OverlayMarker extends Marker {
    public OverlayMarkerOptions options;


    public static class Builder {
        public Context context;
        public OverlayMarkerOptions options;


        public Builder(Context context, OverlayMarkerOptions options) {
            super();
            if (context == null) {
                throw new UnsupportedOperationException("Must pass a non-null Context object to OverlayMarkerBuilder()");
            }
            if (options == null) {
                throw new UnsupportedOperationException("Must pass a non-null OverlayMarkerOptions object to OverlayMarkerBuilder()");
            }

            this.context = context;
            this.options = options;
        }



        public OverlayMarker build() {
            return new OverlayMarker(this.context, this.options);
        }


        /**
         * Unlike the constructor, this accepts null; build() then passes null to the OverlayMarker
         * constructor, which dereferences it at options.getX().
         */
        public Builder setOverlayMarkerOptions(OverlayMarkerOptions overlayMarkerOptions) {
            this.options = overlayMarkerOptions;
            return this;
        }
    }


    public OverlayMarker(Context context, OverlayMarkerOptions options) {
        this(context, options, null);
    }


    public OverlayMarker(Context context, OverlayMarkerOptions options, MarkerListener listener) {
        super(options.getX(), options.getY(), 0.5f, 0.5f);

        // The copy gets its own points array, so later edits to the caller's options do not move
        // this marker's shape; the placemark reference is shared.
        this.options = new OverlayMarkerOptions(options);
        this.setListener(listener);
        this.setMinZoomLevel(options.getMinZoomLevel());
        this.setMaxZoomLevel(options.getMaxZoomLevel());
    }


    @Override
    public Bitmap getBitmap() {
        return null;
    }


    @Override
    public int getOverlayColor() {
        return this.options.getOverlayColor();
    }


    @Override
    public int getOverlayFillColor() {
        return this.options.getOverlayFillColor();
    }


    /**
     * Returns the internal copy itself; calling setX or setY on it shifts the drawn points but not
     * the position fields inherited from Marker.
     */
    public OverlayMarkerOptions getOverlayMarkerOptions() {
        return this.options;
    }


    @Override
    public float[] getOverlayPoints() {
        return this.options.getPoints();
    }


    @Override
    public int getOverlayType() {
        return this.options.getOverlayType();
    }


    @Override
    public float getOverlayWidth() {
        return this.options.getOverlayWidth();
    }


    /**
     * Position and zoom levels set in the constructor are not refreshed from the new options.
     */
    public void setOverlayMarkerOptions(OverlayMarkerOptions options) {
        this.options = new OverlayMarkerOptions(options);
    }
}
