/*
 * Toggles the floor list open or closed when its button is clicked, starting from the control's
 * current expanded field.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.view.View;

public class FloorListToggleListener implements View.OnClickListener {

  public final LevelPickerControlFloorList floorList;

  public FloorListToggleListener(LevelPickerControlFloorList floorList) {
    this.floorList = floorList;
  }

  @Override
  public void onClick(View view) {
    LevelPickerControlFloorList.getLogger().d("onClick");
    this.floorList.setExpanded(!this.floorList.expanded);
  }
}
