/*
 * Orders MapInfo objects by level from highest to lowest, so the top floor comes first.
 */
package com.valrorio.meridian.maps.levelpicker;

import com.valrorio.meridian.maps.MapInfo;

import java.util.Comparator;

public class FilteredMapInfoComparator implements Comparator<MapInfo> {

  public final LevelPickerControlSearch.FilteredMapInfoList filteredList;

  public FilteredMapInfoComparator(LevelPickerControlSearch.FilteredMapInfoList filteredList) {
    this.filteredList = filteredList;
  }

  @Override
  public int compare(final MapInfo lhs, final MapInfo rhs) {
    // The arguments are swapped to get descending order: level 3 sorts before level 1.
    // Integer.compare avoids the overflow that subtracting the two levels could cause.
    return Integer.compare(rhs.getLevel(), lhs.getLevel());
  }
}
