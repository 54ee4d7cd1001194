/*
 * Forwards a tapped search result to the hosting activity as the selected result.
 */
package com.valrorio.meridian.search;

import android.view.View;
import android.widget.AdapterView;

public class SearchResultClickListener implements AdapterView.OnItemClickListener {
    public final SearchFragment fragment;

    public SearchResultClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
        // The position indexes the fragment's results list, and the activity must implement
        // OnSearchResultSelectedListener or the cast below throws ClassCastException.
        DirectionsStartSearchResult searchResult = (DirectionsStartSearchResult) SearchFragment.getResults(fragment).get(i);
        ((SearchFragment.OnSearchResultSelectedListener) fragment.getActivity()).onSearchResultSelected(searchResult);
    }
}
