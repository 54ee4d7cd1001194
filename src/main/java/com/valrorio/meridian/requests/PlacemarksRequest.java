/*
 * Lists the placemarks of one map page by page. The map key's parent gives the location, and the
 * address ends in "/maps/<map id>/placemarks". Each page's "results" array becomes one list for
 * the listener. MeridianJSONRequest then fetches the "next" address until a page has none, so a
 * PageListener also hears onComplete after the last page.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The placemarks of one map, page by page.
 */
public class PlacemarksRequest extends MeridianJSONRequest<List<Placemark>> {

    public static class Builder extends MeridianRequest.Builder<Builder, List<Placemark>> {
        public EditorKey mapKey;

        public Builder setMapKey(EditorKey mapKey) {
            this.mapKey = mapKey;
            return this;
        }

        public PlacemarksRequest build() {
            return new PlacemarksRequest(mapKey, listener, errorListener);
        }
    }

    public PlacemarksRequest(EditorKey mapKey, Listener<List<Placemark>> listener, ErrorListener errorListener) {
        super(locationUrl(mapKey.getParent().getId()) + "/maps/" + mapKey.getId() + "/placemarks", listener, errorListener);
    }

    @Override
    protected List<Placemark> parse(JSONObject json) throws JSONException {
        // A page without a "results" array throws JSONException, which onJSON passes to the error
        // listener.
        return results(json, Placemark::fromJSON);
    }
}
