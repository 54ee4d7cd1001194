/*
 * Filters with the search field's text as it is when the runnable runs, so a delayed post uses the
 * latest input.
 */
package com.valrorio.meridian.maps.levelpicker;

public class SearchQueryRunnable implements Runnable {

  public final LevelPickerControlSearch search;

  public SearchQueryRunnable(LevelPickerControlSearch search) {
    this.search = search;
  }

  @Override
  public void run() {
    LevelPickerControlSearch.applySearchFilter(this.search, LevelPickerControlSearch.getSearchEditText(this.search).getText().toString());
  }
}
