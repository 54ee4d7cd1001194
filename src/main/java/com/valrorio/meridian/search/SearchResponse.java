/*
 * Holds one page of search results. fromJSON reads the "results" array as Placemarks in the
 * server's order. The constructor keeps the list it is given rather than copying it, so getResults
 * returns that same list.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * A page of the placemarks that a search found.
 */
public class SearchResponse {
    public final List<Placemark> results;

    public SearchResponse(List<Placemark> results) {
        this.results = results;
    }

    public List<Placemark> getResults() {
        return results;
    }

    public static SearchResponse fromJSON(JSONObject json) throws JSONException {
        return new SearchResponse(MeridianJSONRequest.results(json, Placemark::fromJSON));
    }
}
