/*
 * A map marker that carries its placemark: the Builder takes the placemark along with the
 * inherited builder fields, and build() hands those fields to FlatPlacemarkMarker while the
 * placemark stays on the marker. Display options are not set during construction and stay null
 * until setPlacemarkMarkerOptions is called.
 */
package com.valrorio.meridian.maps;

import android.content.Context;

import com.valrorio.meridian.editor.Placemark;

/**
 * The marker of a placemark, drawn as the map draws placemarks, that keeps its placemark.
 */
public class PlacemarkMarker extends FlatPlacemarkMarker {

    public static class Builder extends FlatPlacemarkMarker.Builder {
        public final Placemark placemark;

        public Builder(Context context, Placemark placemark) {
            super(context);
            this.placemark = placemark;
            // Hands the placemark to the inherited builder as well; the field above is what the
            // marker's constructor copies.
            setPlacemark(placemark);
        }

        @Override
        public PlacemarkMarker build() {
            return new PlacemarkMarker(this);
        }
    }

    public final Placemark placemark;
    public PlacemarkMarkerOptions options;

    public PlacemarkMarker(Builder builder) {
        super(builder.context, builder.posX, builder.posY, builder.tintColor, builder.iconType, builder.text, builder.name);
        placemark = builder.placemark;
    }

    public Placemark getPlacemark() {
        return placemark;
    }

    public PlacemarkMarkerOptions getPlacemarkMarkerOptions() {
        return options;
    }

    public void setPlacemarkMarkerOptions(PlacemarkMarkerOptions options) {
        this.options = options;
    }
}
