/*
 * Requests the beacons of an app at the app's location URL plus "/beacons" and maps each beacon's
 * address to a MeridianLocation on its map.
 */
package com.valrorio.meridian.requests;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The beacons of an app, page by page: each beacon's address with the map and point where it
 * hangs.
 */
public class BeaconsRequest extends MeridianJSONRequest<Map<String, MeridianLocation>> {

    public static class Builder extends MeridianRequest.Builder<Builder, Map<String, MeridianLocation>> {
        public EditorKey appKey;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public BeaconsRequest build() {
            return new BeaconsRequest(appKey, listener, errorListener);
        }
    }

    public BeaconsRequest(EditorKey appKey, Listener<Map<String, MeridianLocation>> listener, ErrorListener errorListener) {
        super(locationUrl(appKey.getId()) + "/beacons", listener, errorListener);
    }

    @Override
    protected Map<String, MeridianLocation> parse(JSONObject json) throws JSONException {
        // A LinkedHashMap keeps the answer's order; if two beacons share an address, the later one
        // replaces the earlier one.
        Map<String, MeridianLocation> positions = new LinkedHashMap<>();
        // The identity function makes the results helper return the raw JSON objects, which are
        // then read field by field.
        for (JSONObject beacon : results(json, item -> item)) {
            // The map key is built from the beacon's "map" and "location" strings; any missing
            // field throws JSONException and fails the whole parse.
            positions.put(beacon.getString("address"), new MeridianLocation(
                    EditorKey.forMap(beacon.getString("map"), beacon.getString("location")),
                    new PointF((float) beacon.getDouble("x"), (float) beacon.getDouble("y")), 0));
        }
        return positions;
    }
}
