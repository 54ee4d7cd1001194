/*
 * Resets the search picker by delegating to resetSearch; it keeps no state of its own.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.view.View;

public class SearchRefreshClickListener implements View.OnClickListener {

  public final LevelPickerControlSearch search;

  public SearchRefreshClickListener(LevelPickerControlSearch search) {
    this.search = search;
  }

  @Override
  public void onClick(View view) {
    LevelPickerControlSearch.resetSearch(this.search);
  }
}
