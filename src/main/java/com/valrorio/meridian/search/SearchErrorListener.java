/*
 * Handles a failed search request by clearing the search's request, logging the throwable and
 * reporting it to the search's listener through onSearchError.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.requests.MeridianRequest;

public class SearchErrorListener implements MeridianRequest.ErrorListener {
    public final Search search;

    public SearchErrorListener(Search search) {
        this.search = search;
    }

    @Override
    public void onError(Throwable e) {
        Search.setRequest(search, null);
        Search.getLogger().e("Search request error: ", e);
        Search.getListener(search).onSearchError(e);
    }

}
