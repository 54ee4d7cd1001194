/*
 * Shows the floors of one map group in a vertical container, with a levels toggle button above a
 * list. The constructor keeps only the map infos in the given group, sorts them from the highest
 * level down and binds them to an adapter; the list starts at zero height. setExpanded swaps the
 * container's layout params and the button icon, then runs FloorListExpandAnimation, which grows
 * the list to the smaller of the full row height and the space left in the parent, or shrinks it
 * to zero. A row tap goes through FloorListItemClickListener to selectIndex, and the adapter
 * highlights the selected row. Static accessors give those helper classes access to private state.
 */
package com.valrorio.meridian.maps.levelpicker;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.MapButton;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The LevelPickerControlFloorList shows the floors of a map group in an expandable list
 * below a toggle button.
 */
public class LevelPickerControlFloorList extends LevelPickerControl {

  public static final MeridianLogger floorListLogger = MeridianLogger.forTag("LevelsControl").andFeature(MeridianLogger.Feature.MAPS);

  /**
   * This fixed size is used both for the toggle button and for the collapsed container.
   */
  public final int buttonSizePx = Dev.get().dpToPix(44);
  public final MapButton toggleButton;
  public final FloorListAdapter adapter;
  /**
   * Filled and sorted once in the constructor. The adapter shows this same list and row positions
   * index into it.
   */
  public final List<MapInfo> floors = new ArrayList<>();

  /**
   * Its layout params are replaced whenever the control expands or collapses, and may be widened
   * while a row is drawn.
   */
  public LinearLayout container;
  public final ListView listView;

  /**
   * -1 means nothing is selected, so no row position matches and every row is drawn in black.
   */
  public int selectedIndex = -1;

  // CONSTRUCTOR /////////////////////////////////////////////////////////////////////

  public LevelPickerControlFloorList(final Context context, final EditorKey groupKey, final List<MapInfo> mapInfos, final MapOptions mapOptions) {
    super(context);
    if (isInEditMode())
      Dev.init(context);

    // The accent color comes from the given options, or from the default options when none are
    // given, and tints the toggle button icon.
    int controlTextColor = (mapOptions != null ? mapOptions : MapOptions.getDefaultOptions()).ACCENT_COLOR;
    // Container
    this.container = new LinearLayout(context);
    this.container.setLayoutParams(new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
    this.container.setBackgroundResource(R.drawable.mr_map_controls_bg);
    this.container.setOrientation(LinearLayout.VERTICAL);
    // Children are clipped to the container, so rows outside the animated height are not drawn.
    this.container.setClipChildren(true);
    // Toggle button
    this.toggleButton = new MapButton(context, R.drawable.mr_ic_action_levels);
    this.toggleButton.setLayoutParams(new RelativeLayout.LayoutParams(this.buttonSizePx, this.buttonSizePx));
    // A resource id of 0 removes the button's own background, so only the container's background
    // shows.
    this.toggleButton.setBackgroundResource(0);
    this.toggleButton.setColorFilter(controlTextColor);
    this.toggleButton.setContentDescription(getResources().getString(R.string.mr_mappicker_search_buildings_floors));
    this.toggleButton.setOnClickListener(new FloorListToggleListener(this));
    // Floor list
    for (MapInfo mapInfo : mapInfos)
      if ((groupKey != null && groupKey.equals(mapInfo.getGroupKey())) || (groupKey == null && mapInfo.getGroupKey() == null))
        this.floors.add(mapInfo);
    // Sorting before the adapter is built puts the highest floor in the first row: levels 1, 3, 2
    // become 3, 2, 1.
    Collections.sort(this.floors, new MapInfoLevelComparator(this));
    this.adapter = new FloorListAdapter(context);
    this.listView = new ListView(context);
    // A height of 0 keeps the list collapsed until FloorListExpandAnimation sets its height.
    this.listView.setLayoutParams(new ViewGroup.LayoutParams(MATCH_PARENT, 0));
    this.listView.setAdapter(this.adapter);
    // The press highlight is hidden; getView shows the selection with the text color instead.
    this.listView.setSelector(android.R.color.transparent);
    this.listView.setDivider(null);
    this.listView.setOnItemClickListener(new FloorListItemClickListener(this));
    // ASSEMBLE
    addView(this.container, getOriginalContainerParams());
    this.container.addView(this.toggleButton);
    this.container.setGravity(Gravity.CENTER);
    this.container.addView(this.listView);
  }

  // HELPERS /////////////////////////////////////////////////////////////////////////

  private RelativeLayout.LayoutParams createLayoutParams(int height, int width) {
    // The arguments arrive height first but are passed to RelativeLayout.LayoutParams width first,
    // so callers must keep that order.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
    params.addRule(RelativeLayout.ALIGN_PARENT_END);
    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    return params;
  }

  private void notifyAdapter() {
    this.adapter.notifyDataSetChanged();
  }

  private RelativeLayout.LayoutParams getOriginalContainerParams() {
    return createLayoutParams(this.buttonSizePx, this.buttonSizePx);
  }

  /**
   * The same 50dp value sets each row's height in getView and the full list height in setExpanded,
   * so the two stay consistent.
   */
  private int getRowHeight() {
    return Dev.get().dpToPix(50);
  }

  // SETTERS /////////////////////////////////////////////////////////////////////////

  private void setSelectedIndex(final int selectedIndex) {
    this.selectedIndex = selectedIndex;
    // The adapter is refreshed so visible rows redraw with the new highlight color.
    notifyAdapter();
  }

  @Override
  public void setExpanded(boolean expanded) {
    // The base method only skips its own assignment when the state is unchanged; the layout and
    // animation steps below run on every call.
    super.setExpanded(expanded);
    // Toggle container params
    this.container.setLayoutParams((expanded) ?
        createLayoutParams(WRAP_CONTENT, this.buttonSizePx) :
        getOriginalContainerParams());
    // Find expand animation start/end values
    int containerMaxHeight = ((RelativeLayout) getParent()).getMeasuredHeight() - this.toggleButton.getMeasuredHeight();
    int children = this.floors.size();
    int fullHeight = children * getRowHeight();
    int startHeight = this.listView.getMeasuredHeight();
    // containerMaxHeight needs a measured RelativeLayout parent. For example, with 6 floors and
    // 100px rows the full height is 600. In an 800px parent with an 88px button the limit is 712,
    // so the end height is 600; in a 500px parent it is 412.
    int endHeight = (expanded) ? Math.min(fullHeight, containerMaxHeight) : 0;
    // Toggle list/close icon
    this.toggleButton.setIconResource((expanded) ? R.drawable.mr_ic_action_close : R.drawable.mr_ic_action_levels);
    // Construct animation
    Animation expandAnimation = new FloorListExpandAnimation(this, startHeight, endHeight);
    // The animation starts from the list's current measured height, so reversing it partway
    // through continues from where it was.
    expandAnimation.setDuration(250);
    startAnimation(expandAnimation);
  }

  @Override
  public void setSelectedLevel(EditorKey mapKey) {
    // Only the first floor with a matching key is selected. If no key matches, the selection is
    // left as it was, and the listener is never called from here.
    for (MapInfo mapInfo : this.floors) {
      if (mapInfo.getKey().equals(mapKey)) {
        setSelectedIndex(this.floors.indexOf(mapInfo));
        break;
      }
    }
  }

  @Override
  public void toggleExpanded() {
    setExpanded(!this.expanded);
  }

  // HELPERS /////////////////////////////////////////////////////////////////////////

  public class FloorListAdapter extends ArrayAdapter<MapInfo> {

    public FloorListAdapter(Context context) {
      // The adapter is given the control's floors list, so the rows follow the sorted, filtered
      // floors.
      super(context, android.R.layout.simple_list_item_1, getFloors(LevelPickerControlFloorList.this));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // The base adapter inflates or reuses a simple_list_item_1 row; its text is replaced a few
      // lines below.
      View v = super.getView(position, convertView, parent);
      TextView tv = (TextView) v.findViewById(android.R.id.text1);
      tv.setSingleLine(true);
      int rowHeight = getRowHeightFor(LevelPickerControlFloorList.this);
      tv.setMinHeight(rowHeight);
      // Both the minimum height and the fixed height are set, so short labels still fill a full
      // row.
      tv.setHeight(rowHeight);
      tv.setGravity(Gravity.CENTER);
      MapInfo mapInfo = getFloors(LevelPickerControlFloorList.this).get(position);
      boolean selected = (position == getSelectedIndex(LevelPickerControlFloorList.this));
      int color = ContextCompat.getColor(getContext(), R.color.mr_highlighted);
      tv.setTextColor((selected) ? color : Color.BLACK);
      // A null or empty level label falls back to the level number as text: level 2 with no label
      // shows "2".
      tv.setText(Strings.isNullOrEmpty(mapInfo.getLevelLabel()) ? String.format(Locale.getDefault(), "%d", mapInfo.getLevel()) : mapInfo.getLevelLabel());

      // Check if text is wider than container, if so grow container
      Rect bounds = new Rect();
      Paint textPaint = tv.getPaint();
      if (tv.getText() != null) {
        String text = tv.getText().toString();
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        // The container grows only while expanded, and only when this row's text, in pixels, with
        // the row's padding is wider than the container.
        final int w = bounds.width() + tv.getPaddingLeft() + tv.getPaddingRight();
        // The container is widened only while the control is expanded, and only gets wider. For
        // example, 120px of text plus 32px of padding is 152, which is more than an 88px
        // container, so the container is widened to 152.
        if (w > getContainer(LevelPickerControlFloorList.this).getWidth() && LevelPickerControlFloorList.this.expanded) {
          getContainer(LevelPickerControlFloorList.this).setLayoutParams(LevelPickerControlFloorList.this.createLayoutParams(WRAP_CONTENT,w));
        }
      }
      // Set row height
      ViewGroup.LayoutParams params = v.getLayoutParams();
      // The row view itself is also forced to the row height, to match the TextView.
      params.height = rowHeight;
      v.setLayoutParams(params);
      return v;
    }
  }

  // GETTERS /////////////////////////////////////////////////////////////////////////

  public static int getSelectedIndex(LevelPickerControlFloorList levelPickerControlFloorList) {
    return levelPickerControlFloorList.selectedIndex;
  }

  public static List<MapInfo> getFloors(LevelPickerControlFloorList levelPickerControlFloorList) {
    return levelPickerControlFloorList.floors;
  }

  public static LinearLayout getContainer(LevelPickerControlFloorList levelPickerControlFloorList) {
    return levelPickerControlFloorList.container;
  }

  public static int getRowHeightFor(LevelPickerControlFloorList levelPickerControlFloorList) {
    return levelPickerControlFloorList.getRowHeight();
  }

  public static ListView getListView(LevelPickerControlFloorList levelPickerControlFloorList) {
    return levelPickerControlFloorList.listView;
  }

  public static MeridianLogger getLogger() {
    return floorListLogger;
  }

  /**
   * Entry point used by FloorListItemClickListener to reach the private setter, which also
   * refreshes the adapter.
   */
  public static void selectIndex(LevelPickerControlFloorList floorListLevelPickerControl, int index) {
    floorListLevelPickerControl.setSelectedIndex(index);
  }

  /**
   * Keeps the same height-first argument order as createLayoutParams.
   */
  public static RelativeLayout.LayoutParams createLayoutParamsFor(LevelPickerControlFloorList levelPickerControlFloorList, int height, int width) {
    return levelPickerControlFloorList.createLayoutParams(height, width);
  }
}
