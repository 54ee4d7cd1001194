/*
 * Handles a tap on a floor row. It records the tapped row as the selection, which also redraws the
 * highlight, and then passes that floor to the control's listener if one is set.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.view.View;
import android.widget.AdapterView;

public class FloorListItemClickListener implements android.widget.AdapterView.OnItemClickListener {

  public final LevelPickerControlFloorList floorList;

  public FloorListItemClickListener(LevelPickerControlFloorList floorList) {
    this.floorList = floorList;
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    LevelPickerControlFloorList.getLogger().d("onItemClick");
    // The selection is stored before the listener is called, so the index read back just below is
    // the tapped position.
    LevelPickerControlFloorList.selectIndex(this.floorList, position);
    if (this.floorList.listener != null)
      this.floorList.listener.onLevelSelected(LevelPickerControlFloorList.getFloors(this.floorList).get(LevelPickerControlFloorList.getSelectedIndex(this.floorList)));
  }
}
