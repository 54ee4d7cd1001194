/*
 * Animates the floor list's height by rewriting its layout height on each frame, moving linearly
 * from the start height to the end height.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class FloorListExpandAnimation extends Animation {

  public final LevelPickerControlFloorList floorList;
  public final int startHeight;
  public final int endHeight;

  public FloorListExpandAnimation(LevelPickerControlFloorList floorList, int startHeight, int endHeight) {
    super();
    this.floorList = floorList;
    this.startHeight = startHeight;
    this.endHeight = endHeight;
  }

  @Override
  public void applyTransformation(float percent, Transformation t) {
    ViewGroup.LayoutParams params = LevelPickerControlFloorList.getListView(this.floorList).getLayoutParams();
    int diff = this.endHeight - this.startHeight;
    // The height is interpolated and then truncated: with start 0, end 200 and percent 0.5 it is
    // 100. When the list collapses, diff is negative.
    params.height = (int) (this.startHeight + diff * percent);
    // Setting params.height alone does not re-measure the view, so a layout pass is requested on
    // every frame.
    LevelPickerControlFloorList.getListView(this.floorList).requestLayout();
  }
}
