/*
 * Delays search filtering while the user types. Each edit cancels the pending query runnable; if
 * there is text, the runnable is posted again after the picker's search delay, and if the text is
 * empty the filter is cleared at once with null. onTextChanged shows the clear button only while
 * there is text, and restores the hint when the field is empty.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

public class SearchTextWatcher implements TextWatcher {

  public final LevelPickerControlSearch search;
  public Handler handler;

  public SearchTextWatcher(LevelPickerControlSearch search) {
    this.search = search;
    // A Handler built with no arguments posts to the looper of the thread that creates this
    // watcher.
    handler = new Handler();
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    if (s.length() > 0) {
      LevelPickerControlSearch.getClearButton(this.search).setVisibility(View.VISIBLE);
    } else {
      LevelPickerControlSearch.getClearButton(this.search).setVisibility(View.GONE);
      // The hint switches to the description text when explore-by-touch is on, and to the plain
      // hint otherwise.
      LevelPickerControlSearch.getSearchEditText(this.search).setHint(
          (this.search.isExploreByTouchEnabled()) ?
              LevelPickerControlSearch.getSearchHintDescription(this.search) :
              LevelPickerControlSearch.getSearchHint(this.search));
    }
  }

  @Override
  public void afterTextChanged(Editable s) {
    // Removing the runnable first makes the delay restart on each edit. With a 300ms delay, three
    // characters typed 100ms apart cause one filter run, 300ms after the last one.
    if (LevelPickerControlSearch.getSearchRunnable(this.search) != null)
      handler.removeCallbacks(LevelPickerControlSearch.getSearchRunnable(this.search));
    if (s.length() > 0) {
      handler.postDelayed(LevelPickerControlSearch.getSearchRunnable(this.search), LevelPickerControlSearch.getSearchDelay(this.search));
    } else {
      // Empty text skips the delay and clears the filter at once.
      LevelPickerControlSearch.applySearchFilter(this.search, null);
    }
  }
}
