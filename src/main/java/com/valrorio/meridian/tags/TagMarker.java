/*
 * Places a tag on a map as a marker at the tag's last known point, drawn with the tag icon and
 * named by the tag's title.
 */
package com.valrorio.meridian.tags;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valrorio.meridian.R;
import com.valrorio.meridian.maps.Marker;

/**
 * Tag representation to include on a map
 */
public class TagMarker extends Marker {

    public final Context context;
    public TagBeacon tagBeacon;

    public TagMarker(Context context, TagBeacon beacon) {
        // The beacon must have a map ID, because otherwise getLocation returns null and this line
        // throws.
        super(beacon.getLocation().getPoint().x, beacon.getLocation().getPoint().y);
        this.tagBeacon = beacon;
        // Only the application context is kept.
        this.context = context.getApplicationContext();
        setWeight(2.1f);
    }

    @Override
    public Bitmap getBitmap() {
        // Decoded anew on each call.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.mr_ic_tag);
    }

    @Override
    public String getName() {
        return tagBeacon.getTitle();
    }

    /**
     * Returns the tag beacon associated with this marker.
     * @return {@link TagBeacon} object
     */
    public TagBeacon getTagBeacon() {
        return tagBeacon;
    }
}
