/*
 * Collects the pages of a maps request and then builds a level picker from them. onResponse
 * appends each page to one growing list. onComplete chooses the picker style from the shared
 * Meridian settings and builds either the search picker or the floor list with the full list. It
 * then sets the picker's fields, calls the callback, calls listener.onLevelsLoaded, and finally
 * clears the factory's pending request.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.content.Context;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.requests.MeridianRequest;

import java.util.ArrayList;
import java.util.List;

public final class MapInfoPageListener implements MeridianRequest.PageListener<List<MapInfo>> {
  public final Context context;
  public final MapOptions options;
  public final EditorKey groupKey;
  public final LevelPickerControl.Listener listener;
  public final LevelPickerControl.Factory.Callback callback;
  /**
   * Grows across pages and is never cleared, so each request needs its own listener instance.
   */
  public List<MapInfo> mapInfos = new ArrayList<>();

  public MapInfoPageListener(Context context, MapOptions options, EditorKey groupKey, LevelPickerControl.Listener listener, LevelPickerControl.Factory.Callback callback) {
    this.context = context;
    this.options = options;
    this.groupKey = groupKey;
    this.listener = listener;
    this.callback = callback;
  }

  @Override
  public void onResponse(final List<MapInfo> items) {
    // Pages are appended in the order they arrive, and duplicates are not removed.
    mapInfos.addAll(items);
  }

  @Override
  public void onComplete() {
    LevelPickerControl.PickerStyle pickerStyle = Meridian.getShared().getPickerStyle();
    LevelPickerControl levelPickerControl;
    switch (pickerStyle) {
      case PICKER_SEARCH:
        levelPickerControl = new LevelPickerControlSearch(context, options, mapInfos, Meridian.getShared().getBuildingsThreshold());
        break;
      case PICKER_FLOOR_LIST:
      default:
        levelPickerControl = new LevelPickerControlFloorList(context, groupKey, mapInfos, options);
        break;
    }
    // The same list the picker was built from is also stored as its mapInfos, for key lookups.
    levelPickerControl.mapInfos = this.mapInfos;
    levelPickerControl.setMapGroupKey(groupKey);
    levelPickerControl.setListener(listener);
    // The callback gets the picker before onLevelsLoaded fires, so the caller can attach it first.
    if (callback != null) callback.onLevelPickerCreated(levelPickerControl);
    if (listener != null) listener.onLevelsLoaded();
    // Clearing the pending request means the next build has no request left to cancel.
    LevelPickerControl.Factory.setPendingRequest(null);
  }
}
