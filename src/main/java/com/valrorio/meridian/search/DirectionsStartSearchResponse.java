/*
 * Turns a search answer into start results. Each item of the "results" array is read as a
 * Placemark and wrapped in a DirectionsStartSearchResult, in the order the server sent. A missing
 * "results" array throws JSONException, which the request passes on as an error.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The places found where a route can start.
 */
public class DirectionsStartSearchResponse {
    public final List<DirectionsStartSearchResult> results = new ArrayList<>();

    public List<DirectionsStartSearchResult> getResults() {
        return results;
    }

    public static DirectionsStartSearchResponse fromJSON(JSONObject json) throws JSONException {
        DirectionsStartSearchResponse response = new DirectionsStartSearchResponse();
        for (Placemark placemark : MeridianJSONRequest.results(json, Placemark::fromJSON)) {
            response.results.add(new DirectionsStartSearchResult(placemark));
        }
        return response;
    }
}
