package com.valrorio.meridian.maps.levelpicker;

import android.view.View;

import com.valrorio.meridian.maps.MapInfo;

public class MapItemClickListener implements View.OnClickListener {

  public final LevelPickerControlSearch.SearchResultAdapter adapter;
  public final int position;

  public MapItemClickListener(LevelPickerControlSearch.SearchResultAdapter adapter, int position) {
    this.adapter = adapter;
    this.position = position;
  }

  @Override
  public void onClick(View view) {
    // The floor of the row becomes the selected level, the picker collapses and the listener hears
    // of the pick.
    MapInfo mapInfo = this.adapter.getItem(this.position);
    if (mapInfo == null)
      return;
    this.adapter.search.setSelectedLevel(mapInfo.getKey());
    this.adapter.search.setExpanded(false);
    if (this.adapter.search.listener != null)
      this.adapter.search.listener.onLevelSelected(mapInfo);
  }
}
