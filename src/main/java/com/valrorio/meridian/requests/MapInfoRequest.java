/*
 * Fetches one map by its key: the parent key's id names the location, so a parent "A1" and map
 * "M2" give locationUrl("A1") + "/maps/M2". MapInfo.fromJSON reads the answer. When the answer has
 * no "next", MeridianJSONRequest treats it as the only page.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One map; its key's parent is the app.
 */
public class MapInfoRequest extends MeridianJSONRequest<MapInfo> {

    public static class Builder extends MeridianRequest.Builder<Builder, MapInfo> {
        public EditorKey mapKey;

        public Builder setMapKey(EditorKey mapKey) {
            this.mapKey = mapKey;
            return this;
        }

        public MapInfoRequest build() {
            return new MapInfoRequest(mapKey, listener, errorListener);
        }
    }

    public MapInfoRequest(EditorKey mapKey, Listener<MapInfo> listener, ErrorListener errorListener) {
        super(locationUrl(mapKey.getParent().getId()) + "/maps/" + mapKey.getId(), listener, errorListener);
    }

    @Override
    protected MapInfo parse(JSONObject json) throws JSONException {
        return MapInfo.fromJSON(json);
    }
}
