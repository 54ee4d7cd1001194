/*
 * Empties the search field; any TextWatcher on it, such as SearchTextWatcher, then sees the empty
 * text.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.view.View;

public class SearchClearClickListener implements View.OnClickListener {

  public final LevelPickerControlSearch search;

  public SearchClearClickListener(LevelPickerControlSearch search) {
    this.search = search;
  }

  @Override
  public void onClick(View view) {
    LevelPickerControlSearch.getSearchEditText(this.search).setText("");
  }
}
