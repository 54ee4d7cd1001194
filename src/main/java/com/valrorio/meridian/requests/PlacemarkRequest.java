/*
 * Fetches one placemark of an app by its id, under the app's location address, and reads the
 * answer with Placemark.fromJSON. App "A1" and id "P9" give locationUrl("A1") + "/placemarks/P9".
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One placemark of an app, by its id.
 */
public class PlacemarkRequest extends MeridianJSONRequest<Placemark> {

    public static class Builder extends MeridianRequest.Builder<Builder, Placemark> {
        public String placemarkID;
        public EditorKey appKey;

        public Builder setPlacemarkID(String placemarkID) {
            this.placemarkID = placemarkID;
            return this;
        }

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public PlacemarkRequest build() {
            // build needs the app key set: its id is read while the address is built in the
            // constructor.
            return new PlacemarkRequest(appKey, placemarkID, listener, errorListener);
        }
    }

    public PlacemarkRequest(EditorKey appKey, String placemarkID, Listener<Placemark> listener, ErrorListener errorListener) {
        // Here the app key's own id is the location, unlike the map requests, which take the
        // parent of a map key.
        super(locationUrl(appKey.getId()) + "/placemarks/" + placemarkID, listener, errorListener);
    }

    @Override
    protected Placemark parse(JSONObject json) throws JSONException {
        return Placemark.fromJSON(json);
    }
}
