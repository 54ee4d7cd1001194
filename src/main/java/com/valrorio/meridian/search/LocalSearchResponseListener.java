/*
 * Handles a successful local search by clearing the search's request first, then handing the
 * response to the search's listener through onSearchComplete.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.requests.MeridianRequest;

public class LocalSearchResponseListener implements MeridianRequest.Listener<LocalSearchResponse> {
    public final LocalSearch search;

    public LocalSearchResponseListener(LocalSearch search) {
        this.search = search;
    }

    @Override
    public void onResponse(LocalSearchResponse response) {
        LocalSearch.setRequest(search, null);
        LocalSearch.getListener(search).onSearchComplete(response);
    }
}
