/*
 * Runs an app-wide SearchRequest with no map and no point, and reads each answer into a
 * DirectionsStartSearchResponse. Answers go through DirectionsStartSearchListener. An error is
 * logged and passed to the listener's onSearchError. start first cancels any earlier request, so
 * each search object keeps at most one live request in its field.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.requests.SearchRequest;

/**
 * Finds the placemarks of an app, by the text of their names, where a route can start.
 */
public class DirectionsStartSearch {
    public static final MeridianLogger LOG = MeridianLogger.forTag("DirectionsStartSearch");

    public interface Listener {
        void onSearchComplete(DirectionsStartSearchResponse response);

        void onSearchError(Throwable error);
    }

    public final EditorKey appKey;
    public final String query;
    public final Listener listener;
    public MeridianRequest<DirectionsStartSearchResponse> request;

    public DirectionsStartSearch(EditorKey appKey, String query, Listener listener) {
        this.appKey = appKey;
        this.query = query;
        this.listener = listener;
    }

    public void start() {
        cancel();
        // Building the SearchRequest also logs a search analytics event, so every start counts one
        // search, even a repeated one.
        request = new SearchRequest<>(appKey, query, null, null, DirectionsStartSearchResponse::fromJSON, new DirectionsStartSearchListener(this), error -> {
            // Clearing the field first means a later cancel finds no request to cancel for a
            // search that has already failed.
            request = null;
            LOG.e("Directions start search request error: ", error);
            listener.onSearchError(error);
        }).sendRequest();
    }

    /**
     * Can be called when nothing is running; it then only clears the field.
     */
    public void cancel() {
        if (request != null) request.cancel();
        request = null;
    }

    public static void setRequest(DirectionsStartSearch search, MeridianRequest<DirectionsStartSearchResponse> request) {
        search.request = request;
    }

    public static Listener getListener(DirectionsStartSearch search) {
        return search.listener;
    }
}
