/*
 * Flips the search picker's expanded state on click, starting from its current expanded field.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.view.View;

public class SearchToggleListener implements View.OnClickListener {

  public final LevelPickerControlSearch search;

  public SearchToggleListener(LevelPickerControlSearch search) {
    this.search = search;
  }

  @Override
  public void onClick(View view) {
    this.search.setExpanded(!this.search.expanded);
  }
}
