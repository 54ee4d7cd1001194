/*
 * Requests the maps of an app at the app's location URL plus "/maps" and turns the answer's
 * results into MapInfo objects through the shared results helper.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * All maps of an app, page by page.
 */
public class AllMapsInfoRequest extends MeridianJSONRequest<List<MapInfo>> {

    public static class Builder extends MeridianRequest.Builder<Builder, List<MapInfo>> {
        public EditorKey appKey;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        /**
         * The app key must be set first: the constructor calls getId on it, so a null key throws
         * NullPointerException.
         */
        public AllMapsInfoRequest build() {
            return new AllMapsInfoRequest(appKey, listener, errorListener);
        }
    }

    public AllMapsInfoRequest(EditorKey appKey, Listener<List<MapInfo>> listener, ErrorListener errorListener) {
        super(locationUrl(appKey.getId()) + "/maps", listener, errorListener);
    }

    @Override
    protected List<MapInfo> parse(JSONObject json) throws JSONException {
        return results(json, MapInfo::fromJSON);
    }
}
