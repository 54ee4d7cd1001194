package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The placemarks of a map that a local search found, nearest first.
 */
public class LocalSearchResponse extends SearchResponse {

    public LocalSearchResponse(List<Placemark> results) {
        super(results);
    }

    public static LocalSearchResponse fromJSON(JSONObject json) throws JSONException {
        return new LocalSearchResponse(MeridianJSONRequest.results(json, Placemark::fromJSON));
    }
}
