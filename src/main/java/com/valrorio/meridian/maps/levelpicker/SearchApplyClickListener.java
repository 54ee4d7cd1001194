/*
 * Handles a tap on a building row in the search picker. It switches the picker to floor mode,
 * stores the row's label as the search text, resizes the search field, shows the search adapter in
 * the list, scrolls to the selected level and then clears the input.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.view.View;

public class SearchApplyClickListener implements View.OnClickListener {

  public final LevelPickerControlSearch.BuildingListAdapter filterAdapter;
  public final LevelPickerControlSearch.ViewHolder inputHolder;

  public SearchApplyClickListener(LevelPickerControlSearch.BuildingListAdapter filterAdapter, LevelPickerControlSearch.ViewHolder inputHolder) {
    this.filterAdapter = filterAdapter;
    this.inputHolder = inputHolder;
  }

  @Override
  public void onClick(View view) {
    // Floor mode and the search text must be set first, because the index lookup on the selection
    // line receives both as arguments.
    LevelPickerControlSearch.setFloorMode(this.filterAdapter.search, true);
    LevelPickerControlSearch.setSearchText(this.filterAdapter.search, this.inputHolder.label.getText().toString());
    // The search field's layout params are rebuilt with the flag set to true.
    LevelPickerControlSearch.getSearchEditText(this.filterAdapter.search).setLayoutParams(LevelPickerControlSearch.createSearchEditParams(this.filterAdapter.search, true));
    LevelPickerControlSearch.getListView(this.filterAdapter.search).setAdapter(LevelPickerControlSearch.getSearchAdapter(this.filterAdapter.search));
    // The list scrolls to the position that indexOfFilteredMap finds for the selected level, using
    // the current filter state.
    LevelPickerControlSearch.getListView(this.filterAdapter.search).setSelection(LevelPickerControlSearch.FilteredMapInfoList.indexOfFilteredMap(LevelPickerControlSearch.getMapList(this.filterAdapter.search), LevelPickerControlSearch.getSelectedLevelId(this.filterAdapter.search), LevelPickerControlSearch.isFloorMode(this.filterAdapter.search), LevelPickerControlSearch.getSearchText(this.filterAdapter.search), this.filterAdapter.getContext()));
    // The input is cleared only after the label has been saved and the position computed, since
    // both read state that clearing may change.
    LevelPickerControlSearch.clearSearchInput(this.filterAdapter.search);
  }
}
