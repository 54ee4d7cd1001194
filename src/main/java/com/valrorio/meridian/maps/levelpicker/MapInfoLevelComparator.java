/*
 * Orders MapInfo objects by level from highest to lowest, which sets the row order of the floor
 * list.
 */
package com.valrorio.meridian.maps.levelpicker;

import com.valrorio.meridian.maps.MapInfo;

import java.util.Comparator;

public class MapInfoLevelComparator implements Comparator<MapInfo> {

  public final LevelPickerControlFloorList floorList;

  public MapInfoLevelComparator(LevelPickerControlFloorList floorList) {
    this.floorList = floorList;
  }

  @Override
  public int compare(final MapInfo lhs, final MapInfo rhs) {
    // Swapped arguments give descending order: levels 1, 3, 2 sort to 3, 2, 1.
    return Integer.compare(rhs.getLevel(), lhs.getLevel());
  }
}
