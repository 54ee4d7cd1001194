package com.valrorio.meridian.maps;

import java.io.Serializable;

/**
 * How a map view shows its map: which controls it hides, the accent colour of its controls and
 * the placemark labels' text size in dp.
 */
public class MapOptions implements Serializable {

    public boolean HIDE_LEVELS_CONTROL = false;
    public boolean HIDE_MAP_LABEL = false;
    public int ACCENT_COLOR = 0xFF1976D2;
    public float PLACEMARK_FONT_SIZE = PlacemarkMarkerOptions.DEFAULT_TEXT_SIZE;

    public static MapOptions getDefaultOptions() {
        return new MapOptions();
    }
}
