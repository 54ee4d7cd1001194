package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.valrorio.meridian.R;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.log.MeridianLogger;

import java.util.ArrayList;

/**
 * A marker that stands for a group of clustered markers and shows how many of them there are.
 */
public class ClusteredMarker extends Marker
{
    public static final MeridianLogger LOG = MeridianLogger.forTag("ClusteredMarkers")
                                                            .andFeature(MeridianLogger.Feature.MAPS);

    static
    {
        // On Android 21 and below, switch the flag on if it is still off
        if (Build.VERSION.SDK_INT < 22 && !AppCompatDelegate.isCompatVectorFromResourcesEnabled())
        {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        }
    }

    /**
     * Shared by all clustered markers: the first constructor call loads it from assets and later
     * calls reuse it.
     */
    public static Typeface typeface = null;

    public final Drawable backingDrawable;
    public int tintColor;
    public Bitmap cachedBitmap;
    public ArrayList<Marker> clusteredMarkers;
    public HighlightedMarkers highlightedMarkers;


    public ClusteredMarker(Context context, HighlightedMarkers highlightedMarkers, ArrayList<Marker> markersToCluster, float x, float y, int tintColor)
    {
        super(x, y, 0.5f, 0.05f);
        setCollision(false);
        // Float.MAX_VALUE is the largest float, so no other marker can carry a larger weight.
        setWeight(Float.MAX_VALUE);
        setShowsCallout(false);

        if (typeface == null)
        {
            typeface = Typeface.createFromAsset(context.getAssets(), "OpenSans-SemiBold.ttf");
        }

        backingDrawable = ContextCompat.getDrawable(context, R.drawable.mr_pin_marker_backing);
        if (backingDrawable != null)
        {
            // The marker takes the drawable's intrinsic size, so the cached bitmap matches the pin
            // artwork pixel for pixel.
            final Rect rect = new Rect(0, 0, backingDrawable.getIntrinsicWidth(), backingDrawable.getIntrinsicHeight());
            backingDrawable.setBounds(rect);
            setSize(rect.width(), rect.height());
        }

        // cachedBitmap is still null here, so setting the tint does not trigger an invalidate.
        setTintColor(tintColor);

        // Keep a reference of all the markers being clustered
        this.clusteredMarkers = new ArrayList<>();
        // Copies the caller's list, so later edits to that list do not change the count shown.
        this.clusteredMarkers.addAll(markersToCluster);

        // Keep a reference to the object that will bridge the original highlighted markers with our markers.
        this.highlightedMarkers = highlightedMarkers;
    }

    /**
     * Draws the tinted backing with the centred count once and caches it. A recycled cache is
     * rebuilt; if allocation throws, the result is null and the cache is left unset, so the next
     * call retries.
     */
    @Override
    public Bitmap getBitmap()
    {
        Bitmap localCacheBitmap = cachedBitmap;
        if (localCacheBitmap == null || cachedBitmap.isRecycled())
        {
            final int[] size = getSize();
            if (size[0] > 0 || size[1] > 0)
            {
                try
                {
                    localCacheBitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                }
                catch (Exception ignored)
                {
                    // The bitmap could not be created.
                    return null;
                }

                final Canvas canvas = new Canvas(localCacheBitmap);
                backingDrawable.draw(canvas);

                final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.WHITE);
                textPaint.setTypeface(typeface);
                // The count is drawn at 24 dp, converted to pixels for this device.
                textPaint.setTextSize(Dev.get().dpToPix(24));
                Rect boundsBuffer = new Rect();
                textPaint.getTextBounds(labelText(), 0, labelText().length(), boundsBuffer);

                // The text is centred, then raised by 9.375% of the height. For a 100x120 bitmap
                // and 40x30 text bounds: x = 30, y = (120 + 30) / 2 = 75, minus (int) 11.25 = 64.
                int x = (localCacheBitmap.getWidth() - boundsBuffer.width()) / 2;
                int y = (localCacheBitmap.getHeight() + boundsBuffer.height()) / 2;
                y -= (int) (localCacheBitmap.getHeight() * 0.1875f / 2);

                canvas.drawText(labelText(), x, y, textPaint);

                // The cache is stored only after drawing completes, so a half-drawn bitmap is
                // never returned.
                cachedBitmap = localCacheBitmap;
            }
        }
        return cachedBitmap;
    }

    @Override
    public String toString()
    {
        return "ClusteredMarker: X:" + getPosition()[0] + " Y:" + getPosition()[1];
    }

    /**
     * Counts above 99 show "99"; an empty cluster shows "0".
     */
    private String labelText()
    {
        // Cap the label at 99
        if (clusteredMarkers.size() > 99)
        {
            return "99";
        }
        return clusteredMarkers.size() + "";
    }

    /**
     * Get a full list of all the markers that are clustered in this marker
     *
     * @return List of markers clustered in this one.
     */
    public ArrayList<Marker> getClusteredMarkers()
    {
        // Returns the internal list itself. Edits change the count seen by labelText, but not a
        // bitmap that is already cached.
        return clusteredMarkers;
    }

    /**
     * Get the markers that the highlighted markers link to the clustered markers.
     *
     * @return List of markers found for the clustered markers, empty if there are no highlighted markers.
     */
    public ArrayList<Marker> getMarkers()
    {
        ArrayList<Marker> markers = new ArrayList<>();

        // Without a highlightedMarkers bridge the result is always empty. Markers with no live
        // counterpart are skipped, so the result can be shorter than the cluster.
        for (Marker marker : clusteredMarkers)
        {
            if (highlightedMarkers != null)
            {
                Marker liveMarker = highlightedMarkers.markerForHighlightedMarker(marker);
                if (liveMarker != null)
                {
                    markers.add(liveMarker);
                }
            }
        }

        return markers;
    }

    public int getTintColor()
    {
        return tintColor;
    }

    public void setTintColor(int color)
    {
        this.tintColor = color;
        // SRC_IN keeps the drawable's alpha shape and replaces its colour with the tint.
        backingDrawable.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        // A cached bitmap still holds the old tint, so it must be redrawn.
        if (cachedBitmap != null)
        {
            invalidate(true);
        }
    }

    public static class Builder
    {
        public ArrayList<Marker> markers;
        public HighlightedMarkers highlightedMarkers;
        public final Context context;

        //default values
        public float posX = 0f;
        public float posY = 0f;
        /**
         * Null means not set; build() then falls back to the placemark tint resource.
         */
        public Integer tintColor = null;



        /**
         * Constructor that requires a list of the markers that should be clustered together.
         * @param context Required to get drawable and color resources.
         * @param highlightedMarkers An object (optional) capable of connecting a clustered pin with its highlighted version.
         * @param markersToCluster Markers that should be clustered with this marker.
         */
        public Builder(Context context, HighlightedMarkers highlightedMarkers, ArrayList<Marker> markersToCluster)
        {
            // Only this constructor checks for null. A null passed later to setClusteredMarkers
            // makes build() throw a NullPointerException from addAll.
            if (markersToCluster == null)
            {
                throw new UnsupportedOperationException("Must pass a non-null markersToCluster object to ClusteredMarkersBuilder()");
            }

            this.markers = markersToCluster;
            this.highlightedMarkers = highlightedMarkers;
            this.context = context;
        }

        public Builder setClusteredMarkers(ArrayList<Marker> markers)
        {
            this.markers = markers;
            return this;
        }


        /**
         * Sets the position of the Marker in floorplan coordinates.
         * @param x the x position of the Marker in floorplan coordinates
         * @param y the y position of the Marker in floorplan coordinates
         * @return the Builder used for this constructor
         */
        public Builder setPosition(float x, float y)
        {
            this.posX = x;
            this.posY = y;
            return this;
        }

        /**
         * Sets the tint color of the marker backing
         * @param color the tint color
         * @return the Builder used for this constructor
         */
        public Builder setTintColor(int color)
        {
            this.tintColor = color;
            return this;
        }


        /**
         * Returns a {@link ClusteredMarker} with the properties of this Builder.
         * @return the ClusteredMarker with the properties of this Builder.
         */
        public ClusteredMarker build()
        {
            if (tintColor == null)
            {
                // The default is written back into the builder, so later build() calls reuse it.
                tintColor = ContextCompat.getColor(context, R.color.mr_placemark_tint);
            }
            return new ClusteredMarker(context, highlightedMarkers, markers, posX, posY, tintColor);
        }

    }

}
