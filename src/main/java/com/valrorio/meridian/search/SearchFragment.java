/*
 * Shows a search field and a list for one app's placemarks. Sending the typed text starts a
 * DirectionsStartSearch with this fragment as its listener. A completed search replaces the listed
 * results and an error empties the list. A click on a row goes through SearchResultClickListener.
 * The app key travels in the fragment's arguments, so the fragment must be made with newInstance.
 */
package com.valrorio.meridian.search;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;

import java.util.ArrayList;
import java.util.List;

/**
 * A search of an app's placemarks by name: the text typed is searched when sent, the places found
 * are listed, and the one picked goes to the activity, an {@link OnSearchResultSelectedListener},
 * to show it or to start a route there.
 */
public class SearchFragment extends Fragment implements DirectionsStartSearch.Listener {

    /**
     * The key under which newInstance stores the app key, and under which search reads it back.
     */
    public static final String APP_KEY = "SearchFragment.appKey";

    public interface OnSearchResultSelectedListener {
        void onSearchResultSelected(DirectionsStartSearchResult result);
    }

    public final List<DirectionsStartSearchResult> results = new ArrayList<>();
    public SearchResultAdapter adapter;
    public DirectionsStartSearch search;

    /**
     * Putting the key in the arguments, not a field, keeps it when the system re-creates the
     * fragment.
     */
    public static SearchFragment newInstance(EditorKey appKey) {
        Bundle arguments = new Bundle();
        arguments.putSerializable(APP_KEY, appKey);
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mr_search_fragment, container, false);
        // The adapter wraps the results list itself, so changing that list and calling
        // notifyDataSetChanged is how the rows update.
        adapter = new SearchResultAdapter(this, getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, results);
        ListView list = view.findViewById(R.id.mr_search_results);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new SearchResultClickListener(this));
        EditText field = view.findViewById(R.id.mr_search_field);
        // Every editor action on the field starts a search, whatever the action id, and returning
        // true consumes it.
        field.setOnEditorActionListener((textView, actionId, event) -> {
            search(textView.getText().toString());
            return true;
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops a running search so that its answer does not reach the adapter after the view is
        // gone.
        if (search != null) search.cancel();
    }

    /**
     * Searches the text; the places found take the place of those listed.
     */
    public void search(String query) {
        // Cancelling the earlier search stops a slower, older answer from overwriting the results
        // of the newer query.
        if (search != null) search.cancel();
        // getArguments is null unless the fragment came from newInstance, and this line then
        // throws.
        search = new DirectionsStartSearch((EditorKey) getArguments().getSerializable(APP_KEY), query, this);
        search.start();
    }

    @Override
    public void onSearchComplete(DirectionsStartSearchResponse response) {
        // Each answer replaces the list rather than adding to it.
        results.clear();
        results.addAll(response.getResults());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchError(Throwable error) {
        // An error shows an empty list, not the results of the earlier query.
        results.clear();
        adapter.notifyDataSetChanged();
    }

    public static List getResults(SearchFragment fragment) {
        return fragment.results;
    }
}
