/*
 * Handles a failed local search request by clearing the search's request, logging the error and
 * passing the throwable to the search's listener.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.requests.MeridianRequest;

public class LocalSearchErrorListener implements MeridianRequest.ErrorListener {
    public final LocalSearch search;

    public LocalSearchErrorListener(LocalSearch search) {
        this.search = search;
    }

    @Override
    public void onError(Throwable e) {
        LocalSearch.setRequest(search, null);
        LocalSearch.getLogger().e("Local Search request error: ", e);
        LocalSearch.getListener(search).onSearchError(e);
    }
}
