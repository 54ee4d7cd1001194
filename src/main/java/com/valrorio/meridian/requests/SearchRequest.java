package com.valrorio.meridian.requests;

import android.graphics.PointF;
import android.net.Uri;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A search of an app's placemarks by the text of their names: all of the app's, or those of one map
 * nearest first to a point of it. Only a paged listener hears of the pages after the first.
 */
public class SearchRequest<T> extends MeridianJSONRequest<T> {

    public final ItemParser<T> parser;

    public SearchRequest(EditorKey appKey, String query, EditorKey mapKey, PointF point, ItemParser<T> parser, Listener<T> listener, ErrorListener errorListener) {
        super(url(appKey, query, mapKey, point), listener, errorListener);
        this.parser = parser;
        MeridianAnalytics.logSearchEvent(query);
    }

    public static String url(EditorKey appKey, String query, EditorKey mapKey, PointF point) {
        Uri.Builder uri = Uri.parse(locationUrl(appKey.getId()) + "/search").buildUpon().appendQueryParameter("q", query);
        if (mapKey != null) uri.appendQueryParameter("map", mapKey.getId());
        if (point != null) uri.appendQueryParameter("x", String.valueOf(point.x)).appendQueryParameter("y", String.valueOf(point.y));
        return uri.build().toString();
    }

    @Override
    protected T parse(JSONObject json) throws JSONException {
        return parser.fromJSON(json);
    }

    @Override
    public void onJSON(JSONObject json) {
        if (!(listener instanceof PageListener)) json.remove("next");
        super.onJSON(json);
    }
}
