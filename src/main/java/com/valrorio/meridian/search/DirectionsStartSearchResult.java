package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.Placemark;

/**
 * A placemark found where a route can start.
 */
public class DirectionsStartSearchResult {
    public final Placemark placemark;

    public DirectionsStartSearchResult(Placemark placemark) {
        this.placemark = placemark;
    }

    public Placemark getPlacemark() {
        return placemark;
    }
}
