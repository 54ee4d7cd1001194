/*
 * Searches one map rather than the whole app. The map key's parent supplies the app, and the map's
 * id and the point are added to the query string. LocalSearchResponseListener and
 * LocalSearchErrorListener carry the outcome back to the listener. start cancels any earlier
 * request before sending a new one.
 */
package com.valrorio.meridian.search;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.requests.SearchRequest;

/**
 * Finds the placemarks of one map whose name holds the text asked, nearest first to a point of the
 * map (where the visitor is, say).
 */
public class LocalSearch {
    public static final MeridianLogger LOG = MeridianLogger.forTag("LocalSearch");

    public interface Listener {
        void onSearchComplete(LocalSearchResponse response);

        void onSearchError(Throwable error);
    }

    public final EditorKey mapKey;
    public final PointF point;
    public final String query;
    public final Listener listener;
    public MeridianRequest<LocalSearchResponse> request;

    public LocalSearch(EditorKey mapKey, PointF point, String query, Listener listener) {
        this.mapKey = mapKey;
        this.point = point;
        this.query = query;
        this.listener = listener;
    }

    public void start() {
        cancel();
        // The map key must have a parent, since the app comes from it. A null point leaves out the
        // x and y parameters, so only the map filter applies.
        request = new SearchRequest<>(mapKey.getParent(), query, mapKey, point, LocalSearchResponse::fromJSON, new LocalSearchResponseListener(this), new LocalSearchErrorListener(this)).sendRequest();
    }

    /**
     * Can be called when nothing is running; it then only clears the field.
     */
    public void cancel() {
        if (request != null) request.cancel();
        request = null;
    }

    public static void setRequest(LocalSearch search, MeridianRequest<LocalSearchResponse> request) {
        search.request = request;
    }

    public static MeridianLogger getLogger() {
        return LOG;
    }

    public static Listener getListener(LocalSearch search) {
        return search.listener;
    }
}
