/*
 * Orders (key, label) pairs so that pairs whose first value is "NO_GROUP" come first, and sorts
 * the other pairs by their second value, ignoring case.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.util.Pair;

import java.util.Comparator;

public class FilteredGroupComparator implements Comparator<Pair<String, String>> {

  public final LevelPickerControlSearch.FilteredMapInfoList filteredList;

  public FilteredGroupComparator(LevelPickerControlSearch.FilteredMapInfoList filteredList) {
    this.filteredList = filteredList;
  }

  @Override
  public int compare(final Pair<String, String> lhs, final Pair<String, String> rhs) {
    // Two "NO_GROUP" pairs compare equal, so a stable sort keeps their input order.
    if ("NO_GROUP".equals(lhs.first))
      return "NO_GROUP".equals(rhs.first) ? 0 : -1;
    if ("NO_GROUP".equals(rhs.first))
      return 1;
    // Both labels are upper-cased before comparing, so "annex" and "Lab" sort as "ANNEX" before
    // "LAB".
    return lhs.second.toUpperCase().compareTo(rhs.second.toUpperCase());
  }
}
