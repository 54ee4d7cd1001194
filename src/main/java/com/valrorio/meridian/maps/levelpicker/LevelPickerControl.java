package com.valrorio.meridian.maps.levelpicker;

import android.content.Context;
import android.widget.RelativeLayout;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.requests.AllMapsInfoRequest;

import java.util.List;

/**
 * The LevelPickerControl class is the super class for different styles of level picker, which is a
 * combination of UI and logic associated with controlling which MapInfo object is selected.
 *
 * <p>This abstract class exists for subclasses.</p>
 *
 * @see LevelPickerControlFloorList
 * @see LevelPickerControlSearch
 */
public abstract class LevelPickerControl extends RelativeLayout {

  public static final MeridianLogger logger = MeridianLogger.forTag("LevelPickerControl");

  public List<MapInfo> mapInfos;
  public EditorKey mapGroupKey;
  public boolean expanded = false;

  public Listener listener;

  // CONSTRUCTOR /////////////////////////////////////////////////////////////////////

  public LevelPickerControl(Context context) {
    super(context);
  }

  // GETTERS / SETTERS ///////////////////////////////////////////////////////////////

  public static List<MapInfo> setMapInfos(LevelPickerControl levelPickerControl, List<MapInfo> mapInfos) {
    // Stores the given list itself, not a copy, and returns it so the assignment can be used as an
    // expression.
    levelPickerControl.mapInfos = mapInfos;
    return mapInfos;
  }

  public void setMapGroupKey(EditorKey mapGroupKey) {
    this.mapGroupKey = mapGroupKey;
  }

  public EditorKey getMapGroupKey() {
    return this.mapGroupKey;
  }

  /**
   * Returns the MapInfo object associated with {@code key}.
   *
   * @param key EditorKey for a MapInfo (map)
   * @return MapInfo object specified by {@code key} if it exists
   */
  public MapInfo getMapInfoForKey(EditorKey key) {
    // Returns null when no list is set or no map has this key. If keys repeat, the first match
    // wins.
    if (this.mapInfos != null) {
      for (MapInfo mapInfo : this.mapInfos)
        if (mapInfo.getKey().equals(key))
          return mapInfo;
    }
    return null;
  }

  /**
   * Returns whether the level picker control is expanded or collapsed.
   *
   * @return {@code true} if picker is expanded, {@code false} if collapsed
   */
  public boolean isExpanded() {
    return this.expanded;
  }

  /**
   * Expands or collapses the level picker control.
   *
   * @param expanded {@code true} to expand, {@code false} to collapse
   */
  public void setExpanded(boolean expanded) {
    // Here this only records the flag, and a repeated value returns early. Subclasses override it
    // to apply layout and animation.
    if (this.expanded == expanded)
      return;
    this.expanded = expanded;
  }

  /**
   * Toggles the current expanded state.
   */
  public abstract void toggleExpanded();

  /**
   * Updates the chosen level to be reflected in the control display.
   *
   * @param mapKey key of the level to be selected
   */
  public abstract void setSelectedLevel(EditorKey mapKey);

  /**
   * Sets the listener that is notified when levels are loaded or selected.
   *
   * @param listener the listener
   */
  public void setListener(Listener listener) {
    this.listener = listener;
  }

  // LEVEL PICKER FACTORY ////////////////////////////////////////////////////////////

  /**
   * Builds level picker controls for a map group.
   */
  public static class Factory {

    /**
     * Callback interface for providing a LevelPickerControl instance,
     * triggered upon completion of building the instance.
     *
     * An instance of this callback is one of the arguments of building a level picker
     * control.
     */
    public interface Callback {
      /**
       * Called when a LevelPickerControl instance has been built.
       *
       * @param levelPicker the newly created instance of the level picker
       */
      void onLevelPickerCreated(LevelPickerControl levelPicker);
    }

    /**
     * At most one maps request is tracked. A new build cancels it, and both completion and error
     * clear it.
     */
    public static AllMapsInfoRequest pendingRequest;

    public static AllMapsInfoRequest setPendingRequest(AllMapsInfoRequest request) {
      pendingRequest = request;
      return request;
    }

    /**
     * Delegates with null map options.
     */
    public static void buildPickerForGroupKey(final Context context, final EditorKey groupKey, final Listener listener, final Callback callback) {
      buildPickerForGroupKey(context, groupKey, null, listener, callback);
    }

    public static void buildPickerForGroupKey(final Context context,
                                       final EditorKey groupKey, final MapOptions options,
                                       final Listener listener, final Callback callback) {
      // Cancels any build still in flight, so only the latest request delivers a picker.
      if (pendingRequest != null) {
        pendingRequest.cancel();
      }
      // The request is scoped to the group key's parent. Pages collect in MapInfoPageListener,
      // which builds the picker when the request completes.
      pendingRequest = new AllMapsInfoRequest.Builder().setAppKey(groupKey.getParent())
          .setListener(new MapInfoPageListener(context, options, groupKey, listener, callback))
          .setErrorListener(new PickerErrorListener())
          .build();
      pendingRequest.sendRequest();
    }

    /**
     * Builds at once from maps already loaded, without a request. The style comes from the shared
     * Meridian setting, and any style other than PICKER_SEARCH gives the floor list.
     */
    public static void buildPickerForGroupKey(final Context context, final EditorKey groupKey, final List<MapInfo> mapInfos, final MapOptions mapOptions, final Listener listener, final Callback callback) {
      LevelPickerControl levelPickerControl;
      PickerStyle pickerStyle = Meridian.getShared().getPickerStyle();
      switch (pickerStyle) {
        case PICKER_SEARCH:
          levelPickerControl = new LevelPickerControlSearch(context, mapOptions, mapInfos, Meridian.getShared().getBuildingsThreshold());
          break;
        case PICKER_FLOOR_LIST:
        default:
          levelPickerControl = new LevelPickerControlFloorList(context, groupKey, mapInfos, mapOptions);
          break;
      }
      // Set after construction so getMapInfoForKey searches the same list the subclass was built
      // from.
      levelPickerControl.mapInfos = mapInfos;
      levelPickerControl.setMapGroupKey(groupKey);
      levelPickerControl.setListener(listener);
      // The callback gets the picker before the listener hears that levels loaded. Either may be
      // null.
      if (callback != null)
        callback.onLevelPickerCreated(levelPickerControl);
      if (listener != null)
        listener.onLevelsLoaded();
    }
  }

  /**
   * Listener interface to be notified when the level picker changes levels.
   *
   * <p>This listener is triggered by the level picker that provided the listener upon completion of either loading or changing the
   * current level.</p>
   */
  public interface Listener {
    void onLevelSelected(MapInfo mapInfo);

    void onLevelsLoaded();
  }

  /**
   * The PickerStyle selects which style of level picker control is built.
   */
  public enum PickerStyle {
    /**
     * The list control can be searched.
     */
    PICKER_SEARCH,

    /**
     * The list control shows all levels.
     */
    PICKER_FLOOR_LIST
  }
}
