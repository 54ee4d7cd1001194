/*
 * Parses the "routes" array of a directions answer into Route objects, keeping the array's order.
 */
package com.valrorio.meridian.maps.directions;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The routes found for a directions request, the best first.
 */
public class DirectionsResponse {
    public final List<Route> routes = new ArrayList<>();

    public static DirectionsResponse fromJSON(JSONObject json, EditorKey appKey) throws JSONException {
        DirectionsResponse response = new DirectionsResponse();
        // A missing "routes" array, or any route that fails to parse, throws JSONException and no
        // response is returned; an empty array gives an empty list.
        JSONArray routes = json.getJSONArray("routes");
        for (int i = 0; i < routes.length(); i++) response.routes.add(Route.fromJSON(routes.getJSONObject(i), appKey));
        return response;
    }

    public List<Route> getRoutes() {
        return routes;
    }
}
