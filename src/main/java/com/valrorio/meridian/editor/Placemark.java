package com.valrorio.meridian.editor;

import android.graphics.Color;

import com.valrorio.meridian.maps.MapInfo.ZoomLevel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * A point of interest on a map, as the Meridian API sends it: position in map units, type, name,
 * colour and an optional area.
 */
public class Placemark implements Serializable {

    public EditorKey key;
    public String name;
    public String type;
    public String typeName;
    public float x;
    public float y;
    public int color;
    public boolean hideOnMap;
    public ZoomLevel minZoomLevel = ZoomLevel.ZOOM_LEVEL_WORLD;
    public ZoomLevel maxZoomLevel = ZoomLevel.ZOOM_LEVEL_ATOM;
    /**
     * The area's outline as "x,y x,y ..." in map units, or null when the placemark has none.
     */
    public String area;
    public String imageURL;

    public EditorKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getTypeName() {
        return typeName;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public int getColor() {
        return color;
    }

    public boolean isHideOnMap() {
        return hideOnMap;
    }

    public ZoomLevel getMinZoomLevel() {
        return minZoomLevel;
    }

    public ZoomLevel getMaxZoomLevel() {
        return maxZoomLevel;
    }

    public String getArea() {
        return area;
    }

    public String getImageURL() {
        return imageURL;
    }

    /**
     * Reads a placemark of the API; the colour is "RRGGBB", the zoom levels are ZoomLevel names.
     */
    public static Placemark fromJSON(JSONObject json) throws JSONException {
        Placemark placemark = new Placemark();
        placemark.key = EditorKey.forPlacemark(json.getString("id"), EditorKey.forMap(json.getString("map"), json.getString("location")));
        placemark.name = json.optString("name", null);
        placemark.type = json.getString("type");
        placemark.typeName = json.optString("type_name", null);
        placemark.x = (float) json.getDouble("x");
        placemark.y = (float) json.getDouble("y");
        placemark.color = Color.parseColor("#" + json.optString("color", "808080"));
        placemark.hideOnMap = json.optBoolean("hide_on_map");
        if (json.has("min_zoom_level")) placemark.minZoomLevel = ZoomLevel.valueOf(json.getString("min_zoom_level"));
        if (json.has("max_zoom_level")) placemark.maxZoomLevel = ZoomLevel.valueOf(json.getString("max_zoom_level"));
        placemark.area = json.isNull("area") ? null : json.optString("area", null);
        placemark.imageURL = json.isNull("image_url") ? null : json.optString("image_url", null);
        return placemark;
    }

    @Override
    public String toString() {
        return "Placemark{" + key + ", " + type + ", " + name + "}";
    }
}
