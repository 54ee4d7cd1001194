/*
 * Handles a successful directions start search by clearing the search's pending request and then
 * passing the response to the search's listener.
 */
package com.valrorio.meridian.search;

import com.valrorio.meridian.requests.MeridianRequest;

public class DirectionsStartSearchListener implements MeridianRequest.Listener<DirectionsStartSearchResponse> {
    public final DirectionsStartSearch search;

    public DirectionsStartSearchListener(DirectionsStartSearch search) {
        this.search = search;
    }

    @Override
    public void onResponse(DirectionsStartSearchResponse response) {
        // Cleared before the listener runs.
        DirectionsStartSearch.setRequest(search, null);
        DirectionsStartSearch.getListener(search).onSearchComplete(response);
    }
}
