package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One step of a route: what to do where it starts, the meters to the next step, and its stretch
 * of the path (x, y pairs on its map).
 */
public class RouteStep {
    public EditorKey mapKey;
    public String instructions;
    public String icon;
    public float distance;
    public float[] points;

    public static RouteStep fromJSON(JSONObject json, EditorKey appKey) throws JSONException {
        RouteStep step = new RouteStep();
        step.mapKey = EditorKey.forMap(json.getString("map"), appKey.getId());
        step.instructions = json.getString("instructions");
        step.icon = json.isNull("icon") ? null : json.optString("icon", null);
        step.distance = (float) json.getDouble("distance");
        JSONArray points = json.getJSONArray("points");
        step.points = new float[points.length()];
        for (int i = 0; i < points.length(); i++) step.points[i] = (float) points.getDouble(i);
        return step;
    }

    public EditorKey getMapKey() {
        return mapKey;
    }

    public String getInstructions() {
        return instructions;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * The meters from this step to the next.
     */
    public float getUpdatingDistance() {
        return distance;
    }
}
