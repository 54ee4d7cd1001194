package com.valrorio.meridian.maps;

import com.valrorio.meridian.editor.Placemark;

import java.io.Serializable;

/**
 * How the marker of a placemark is shown: the placemark and the label's text size in dp.
 */
public class PlacemarkMarkerOptions implements Serializable {

    public static final float DEFAULT_TEXT_SIZE = 12f;

    public Placemark placemark;
    public float textSize = DEFAULT_TEXT_SIZE;

    public static PlacemarkMarkerOptions fromPlacemark(Placemark placemark) {
        PlacemarkMarkerOptions options = new PlacemarkMarkerOptions();
        options.placemark = placemark;
        return options;
    }

    public void setTextSizeInDP(float textSize) {
        this.textSize = textSize;
    }

    public float getTextSize() {
        return textSize;
    }
}
