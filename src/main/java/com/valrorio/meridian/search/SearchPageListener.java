/*
 * Sends paged search results to the search's listener with one onSearchResult call per page, and
 * reports completion once paging ends.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.requests.MeridianRequest;

public class SearchPageListener implements MeridianRequest.PageListener<SearchResponse> {
    public final Search search;

    public SearchPageListener(Search search) {
        this.search = search;
    }

    @Override
    public void onResponse(SearchResponse response) {
        Search.getListener(search).onSearchResult(response);
    }

    @Override
    public void onComplete() {
        // The request is cleared only here, not after each page.
        Search.setRequest(search, null);
        Search.getListener(search).onSearchComplete();
    }
}
