/*
 * Supplies a marker anchored at its center whose image is decoded from a drawable resource,
 * through the map view's context, on every getBitmap call.
 */
package com.valrorio.meridian.maps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valrorio.meridian.R;

public class MyLocationMarker extends Marker {

    public final MapView mapView;

    public MyLocationMarker(MapView mapView, float x, float y) {
        super(x, y);
        this.mapView = mapView;
    }

    @Override
    public Bitmap getBitmap() {
        return BitmapFactory.decodeResource(mapView.getContext().getResources(), R.drawable.mr_icon_mylocation);
    }
}
