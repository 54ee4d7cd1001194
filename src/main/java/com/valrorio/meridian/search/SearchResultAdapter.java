/*
 * Builds list rows for directions start search results, labelling each row with its placemark's
 * name or, when that is empty, its type name.
 */
package com.valrorio.meridian.search;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.Strings;

import java.util.List;

public class SearchResultAdapter extends ArrayAdapter<DirectionsStartSearchResult> {
    public final SearchFragment fragment;

    public SearchResultAdapter(SearchFragment fragment, Context context, int resource, int textViewResourceId, List objects) {
        super(context, resource, textViewResourceId, objects);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        TextView text = (TextView)v.findViewById(android.R.id.text1);
        // Reads the fragment's results list at this position, not the adapter's own items, so both
        // lists must keep the same order.
        Placemark placemark = ((DirectionsStartSearchResult) SearchFragment.getResults(fragment).get(position)).getPlacemark();
        // A null or empty name falls back to the type name.
        text.setText(!Strings.isNullOrEmpty(placemark.getName()) ? placemark.getName() : placemark.getTypeName());
        return v;
    }

}
