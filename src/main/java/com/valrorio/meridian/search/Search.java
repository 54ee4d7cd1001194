/*
 * Runs an app-wide SearchRequest and reads each page into a SearchResponse. SearchPageListener and
 * SearchErrorListener carry pages, the end and errors back to the listener. start cancels any
 * earlier request first, so a restarted search does not mix answers from two queries.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.requests.SearchRequest;

/**
 * Finds the placemarks of an app whose name holds the text asked; the listener hears of each page
 * of them, then of the end.
 */
public class Search {
    public static final MeridianLogger LOG = MeridianLogger.forTag("Search");

    public interface Listener {
        void onSearchResult(SearchResponse response);

        void onSearchComplete();

        void onSearchError(Throwable error);
    }

    public final EditorKey appKey;
    public final String query;
    public final Listener listener;
    public MeridianRequest<SearchResponse> request;

    public Search(EditorKey appKey, String query, Listener listener) {
        this.appKey = appKey;
        this.query = query;
        this.listener = listener;
    }

    public void start() {
        cancel();
        // SearchRequest drops the "next" address unless its listener is a PageListener, so whether
        // later pages arrive depends on SearchPageListener's type.
        request = new SearchRequest<>(appKey, query, null, null, SearchResponse::fromJSON, new SearchPageListener(this), new SearchErrorListener(this)).sendRequest();
    }

    /**
     * Can be called when nothing is running; it then only clears the field.
     */
    public void cancel() {
        if (request != null) request.cancel();
        request = null;
    }

    public static void setRequest(Search search, MeridianRequest<SearchResponse> request) {
        search.request = request;
    }

    public static MeridianLogger getLogger() {
        return LOG;
    }

    public static Listener getListener(Search search) {
        return search.listener;
    }
}
