package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A route of the directions answer: its steps, which may lie on several maps, with its length in
 * meters, its time in seconds and the walking graph's nodes where it starts and ends.
 */
public class Route {
    public String id;
    public float distance;
    public float duration;
    public int startNode;
    public int endNode;
    public final List<RouteStep> steps = new ArrayList<>();

    public static Route fromJSON(JSONObject json, EditorKey appKey) throws JSONException {
        Route route = new Route();
        route.id = json.getString("id");
        route.distance = (float) json.getDouble("distance");
        route.duration = (float) json.getDouble("duration");
        route.startNode = json.getInt("start_node");
        route.endNode = json.getInt("end_node");
        JSONArray steps = json.getJSONArray("steps");
        for (int i = 0; i < steps.length(); i++) route.steps.add(RouteStep.fromJSON(steps.getJSONObject(i), appKey));
        return route;
    }

    public List<RouteStep> getSteps() {
        return steps;
    }

    /**
     * The stretches of the route on a map, one per step, as the renderer draws them.
     */
    public float[][] getPath(EditorKey mapKey) {
        List<float[]> path = new ArrayList<>();
        for (RouteStep step : steps) {
            if (step.getMapKey().equals(mapKey)) path.add(step.points);
        }
        return path.toArray(new float[0][]);
    }
}
