package com.valrorio.meridian.maps;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A floor map as the Meridian API describes it: key, name, level, building (group), image and its
 * size in map units, scale (map units per meter) and north offset.
 */
public class MapInfo {

    /**
     * Zoom levels by the screen pixels that one meter takes at least, from the whole world down to
     * the closest zoom.
     */
    public enum ZoomLevel {
        ZOOM_LEVEL_WORLD(0f),
        ZOOM_LEVEL_BUILDING(2f),
        ZOOM_LEVEL_ROOM(10f),
        ZOOM_LEVEL_DESK(40f),
        ZOOM_LEVEL_ATOM(Float.MAX_VALUE);

        public final float pixelsPerMeter;

        ZoomLevel(float pixelsPerMeter) {
            this.pixelsPerMeter = pixelsPerMeter;
        }
    }

    public EditorKey key;
    public String name;
    public int level;
    public String levelLabel;
    public EditorKey groupKey;
    public String groupName;
    public String imageURL;
    public float width;
    public float height;
    public double unitsPerMeter = 1;
    /**
     * In radians; NaN when the map has no north reference.
     */
    public double northOffset = Double.NaN;

    public EditorKey getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public int getLevel() {
        return level;
    }

    public String getLevelLabel() {
        return levelLabel;
    }

    /**
     * The key of the building the map belongs to (its parent is the app key), or null.
     */
    public EditorKey getGroupKey() {
        return groupKey;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public double getUnitsPerMeter() {
        return unitsPerMeter;
    }

    public double getNorthOffset() {
        return northOffset;
    }

    /**
     * A map without an image can't be shown.
     */
    public boolean isInvalid() {
        return imageURL == null || imageURL.isEmpty() || width <= 0 || height <= 0;
    }

    /**
     * The scale of the SDK's default largest zoom on this map.
     */
    public float getMaxZoomScale() {
        return zoomScaleFromLevel(Meridian.getShared().getDefaultMaxMapZoom());
    }

    /**
     * The scale (screen pixels per map unit) at which the given zoom level begins.
     */
    public float zoomScaleFromLevel(ZoomLevel zoomLevel) {
        return (float) (zoomLevel.pixelsPerMeter / unitsPerMeter);
    }

    /**
     * The zoom level that a scale (screen pixels per map unit) lies in.
     */
    public ZoomLevel zoomLevelFromScale(float scale) {
        ZoomLevel result = ZoomLevel.ZOOM_LEVEL_WORLD;
        for (ZoomLevel zoomLevel : ZoomLevel.values()) {
            if (zoomLevel.pixelsPerMeter <= scale * unitsPerMeter) result = zoomLevel;
        }
        return result;
    }

    /**
     * Reads a map of the API; the north offset comes in degrees.
     */
    public static MapInfo fromJSON(JSONObject json) throws JSONException {
        MapInfo mapInfo = new MapInfo();
        mapInfo.key = EditorKey.forMap(json.getString("id"), json.getString("location"));
        mapInfo.name = json.optString("name", null);
        mapInfo.level = json.optInt("level");
        mapInfo.levelLabel = json.optString("level_label", null);
        JSONObject group = json.optJSONObject("group");
        if (group != null) {
            mapInfo.groupKey = new EditorKey(group.getString("id"), mapInfo.key.getParent());
            mapInfo.groupName = group.optString("name", null);
        }
        mapInfo.imageURL = json.isNull("image_url") ? null : json.optString("image_url", null);
        mapInfo.width = (float) json.optDouble("width", 0);
        mapInfo.height = (float) json.optDouble("height", 0);
        mapInfo.unitsPerMeter = json.optDouble("units_per_meter", 1);
        if (json.has("north_offset")) mapInfo.northOffset = Math.toRadians(json.getDouble("north_offset"));
        return mapInfo;
    }

    @Override
    public String toString() {
        return "MapInfo{" + key + ", " + name + ", level " + level + "}";
    }
}
