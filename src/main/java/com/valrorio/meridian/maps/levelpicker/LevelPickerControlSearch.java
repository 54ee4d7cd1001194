/*
 * Builds a map level picker that starts as a 56dp square button and expands into a search field
 * above a list of buildings or floors. FilteredMapInfoList groups the maps by group key and keeps
 * both the full and the query-filtered groupings in one display order. When the number of groups
 * exceeds buildingThreshold, BuildingListAdapter lists buildings; otherwise SearchResultAdapter
 * lists every floor under its building header. Both adapters read the shared floorMode,
 * searchText, selectedLevelId and mapList, and BuildingListAdapter rewrites floorMode and
 * searchText while it renders. The setExpanded path switches between the collapsed and expanded
 * layouts.
 */
package com.valrorio.meridian.maps.levelpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A RelativeLayout-based control whose children are all created in the constructor and only shown,
 * hidden or re-laid-out afterwards.
 */
public class LevelPickerControlSearch extends LevelPickerControl {
    public static final MeridianLogger LOG = MeridianLogger.forTag("PickerControl");

    public final RelativeLayout container;
    public final ImageView searchIcon;
    public final EditText searchEditText;
    public final ImageView clearButton;
    public final View divider;
    public final ListView listView;
    /**
     * Side of the collapsed square container, reused by getOriginalContainerParams each time the
     * control collapses.
     */
    public final int containerSize = Dev.get().dpToPix(56);
    public final SearchResultAdapter searchAdapter;
    public final BuildingListAdapter buildingAdapter;
    public final ImageView backButton;
    public int accentColor;

    public boolean floorMode; //Determines whether we are displaying building or floor list
    public int buildingThreshold; // Used to determine whether to display a list of buildings or floors
    /**
     * Built in the constructor from the given maps before either adapter exists, so adapter counts
     * and hasManyBuildings see the grouped data from the start.
     */
    public FilteredMapInfoList mapList = new FilteredMapInfoList();
    /**
     * Null until setSelectedLevel runs; the index lookups return -1 for a null or empty id.
     */
    public String selectedLevelId = null;
    public String searchText; //Holds the selected building name

    /**
     * Exposed with searchRunnable through getSearchDelay and getSearchRunnable; nothing in this
     * class schedules the runnable itself.
     */
    public long searchDelay = 1000;

    /**
     * A SearchQueryRunnable bound to this control, exposed through getSearchRunnable.
     */
    public Runnable searchRunnable = new SearchQueryRunnable(this);

    /* Structural methods */
    public LevelPickerControlSearch(Context context, List<MapInfo> maps, int buildingThreshold) {
        // A null MapOptions makes the main constructor fall back to MapOptions.getDefaultOptions()
        // for the accent color.
        this(context, null, maps, buildingThreshold);
    }

    /**
     * Views are created first and added to the container last, because the RelativeLayout rules
     * below refer to sibling ids that must already be set.
     */
    @SuppressWarnings("deprecation")
    public LevelPickerControlSearch(final Context context, final MapOptions options,
                                    List<MapInfo> maps, int buildingThreshold) {
        super(context);

        MapOptions mo = options != null ? options : MapOptions.getDefaultOptions();
        accentColor = mo.ACCENT_COLOR;
        this.buildingThreshold = buildingThreshold;

        container = new RelativeLayout(context);
        container.setBackgroundResource(R.drawable.mr_map_controls_bg_white);
        // Tapping the collapsed square goes to SearchToggleListener; toggleExpanded later removes
        // this listener.
        container.setOnClickListener(new SearchToggleListener(this));
        ViewCompat.setElevation(container, Dev.get().dpToPix(2));

        searchIcon = new ImageView(context);
        searchIcon.setImageResource(R.drawable.mr_ic_action_levels);
        searchIcon.setContentDescription(getResources().getString(R.string.mr_mappicker_search_buildings_floors));
        // The fixed ids 100 to 105 act as anchors for the RelativeLayout rules START_OF and BELOW
        // set later in this constructor.
        searchIcon.setId(100);
        searchIcon.setColorFilter(accentColor);
        searchIcon.setClickable(false);

        mapList.setMaps(maps);

        searchEditText = new EditText(context);
        searchEditText.setVisibility(GONE);
        searchEditText.setId(101);
        // Converts 48dp to pixels and rounds to the nearest pixel; at density 2.0 this gives 96.5,
        // truncated to 96.
        searchEditText.setMinHeight((int) (getContext().getResources().getDisplayMetrics().density * 48 + 0.5f));
        searchEditText.setTextSize(Dev.get().dpToPix(8));
        // With TalkBack touch exploration on, the hint comes from the content-description variant;
        // it differs from the visible hint only when there are few buildings.
        searchEditText.setHint(isExploreByTouchEnabled() ? getSearchHintContentDescription() : getSearchHintText());
        searchEditText.setHintTextColor(ContextCompat.getColor(context, R.color.mr_search_picker_hint_text));
        searchEditText.setBackgroundColor(Color.TRANSPARENT);
        searchEditText.setCompoundDrawablePadding(Dev.get().dpToPix(8));
        Drawable drawable = ContextCompat.getDrawable(context, R.drawable.mr_ic_search);
        if (drawable != null)
            drawable.setColorFilter(ContextCompat.getColor(context, R.color.mr_search_picker_hint_text),
                PorterDuff.Mode.SRC_IN);
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        // Every text change, including the empty-string reset in clearSearchInput, goes to
        // SearchTextWatcher.
        searchEditText.addTextChangedListener(new SearchTextWatcher(this));


        clearButton = new ImageView(context);
        clearButton.setImageResource(R.drawable.mr_ic_action_close);
        clearButton.setContentDescription(getResources().getString(R.string.mr_mappicker_accessibility_search_clear_text));
        clearButton.setId(104);
        clearButton.setColorFilter(ContextCompat.getColor(context, R.color.mr_search_picker_hint_text), PorterDuff.Mode.SRC_IN);
        clearButton.setOnClickListener(new SearchClearClickListener(this));
        clearButton.setVisibility(GONE);

        divider = new View(context);
        divider.setVisibility(GONE);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.mr_md_gray_100));
        divider.setId(103);

        backButton = new ImageView(context);
        backButton.setImageResource(R.drawable.mr_level_picker_back_arrow);
        backButton.setContentDescription(getResources().getString(R.string.mr_mappicker_search_buildings));
        backButton.setId(105);
        backButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        backButton.setVisibility(GONE);
        // The back arrow is hidden until SearchResultAdapter renders rows in floor mode.
        backButton.setOnClickListener(new SearchRefreshClickListener(this));

        listView = new ListView(context);
        searchAdapter = new SearchResultAdapter(context);
        buildingAdapter = new BuildingListAdapter(context);
        listView.setDivider(null);
        // The adapter is chosen once here from the group count; later only resetSearch swaps the
        // adapter, and it always installs buildingAdapter.
        listView.setAdapter(hasManyBuildings() ? buildingAdapter : searchAdapter);
        listView.setVisibility(GONE);
        listView.setId(102);

        // The collapsed container starts as a containerSize square pinned to the top end corner.
        addView(container, getOriginalContainerParams());

        container.addView(searchIcon, createIconParams(false));

        RelativeLayout.LayoutParams backButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        backButtonParams.setMargins(Dev.get().dpToPix(18), Dev.get().dpToPix(18), Dev.get().dpToPix(18),
            Dev.get().dpToPix(4));
        backButtonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        container.addView(backButton, backButtonParams);

        container.addView(searchEditText, createSearchEditParams(false));

        RelativeLayout.LayoutParams closeButtonParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        closeButtonParams.setMargins(0, Dev.get().dpToPix(12), Dev.get().dpToPix(16), 0);
        // ALIGN_PARENT_RIGHT only checks that its subject is non-zero, so passing the edit text id
        // turns the right-alignment on.
        closeButtonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, searchEditText.getId());
        container.addView(clearButton, closeButtonParams);

        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, Dev.get().dpToPix(1));
        dividerParams.setMargins(0, 0, 0, Dev.get().dpToPix(4));
        // The divider sits under the edit text and the list sits under the divider, so the column
        // order is field, divider, list.
        dividerParams.addRule(RelativeLayout.BELOW, searchEditText.getId());
        container.addView(divider, dividerParams);

        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listParams.setMargins(Dev.get().dpToPix(0.5f), 0, Dev.get().dpToPix(.5f), Dev.get().dpToPix(8));
        listParams.addRule(RelativeLayout.BELOW, divider.getId());
        container.addView(listView, listParams);
    }

    /**
     * In the collapsed state the icon is centered in the square. In the expanded state it moves to
     * the end edge with a 10dp top margin instead of 2dp.
     */
    private RelativeLayout.LayoutParams createIconParams(boolean expand) {
        RelativeLayout.LayoutParams iconParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if(!expand) {
            iconParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            iconParams.topMargin = Dev.get().dpToPix(2);
        } else {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            iconParams.topMargin = Dev.get().dpToPix(10);
        }
        return iconParams;
    }

    /**
     * The expanded variant uses a 44dp start margin instead of 16dp. Both variants place the field
     * at the top and before searchIcon, through START_OF.
     */
    private RelativeLayout.LayoutParams createSearchEditParams(boolean expand) {
        RelativeLayout.LayoutParams editParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        editParams.setMargins(expand ? Dev.get().dpToPix(44) : Dev.get().dpToPix(16), Dev.get().dpToPix(4),
            Dev.get().dpToPix(16), Dev.get().dpToPix(2));
        editParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        editParams.addRule(RelativeLayout.START_OF, searchIcon.getId());
        return editParams;
    }

    /**
     * Returns fresh params each time, since a LayoutParams object should not be shared between
     * layout passes. The square is pinned to the parent's top end corner.
     */
    private RelativeLayout.LayoutParams getOriginalContainerParams() {
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(containerSize, containerSize);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        containerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        return containerParams;
    }

    /* Runtime methods */

    //Determines whether we have Android TalkBack enabled
    public boolean isExploreByTouchEnabled() {
        // Returns true only when accessibility is on and touch exploration is also on; a missing
        // AccessibilityManager counts as off.
        AccessibilityManager manager = (AccessibilityManager) getContext()
            .getSystemService(Context.ACCESSIBILITY_SERVICE);
        if(manager == null) {
            return false;
        } else {
            return (manager.isEnabled() && manager.isTouchExplorationEnabled());
        }
    }

    /**
     * Picks the spoken hint: a floors hint in floor mode and a buildings hint in building mode
     * when there are many buildings, otherwise the combined buildings-and-floors text.
     */
    private CharSequence getSearchHintContentDescription() {
        if(hasManyBuildings()) {
            if(floorMode)
                return getResources().getString(R.string.mr_mappicker_search_floors);
            else
                return getResources().getString(R.string.mr_mappicker_search_buildings);
        } else {
            return getResources().getString(R.string.mr_mappicker_search_buildings_floors);
        }
    }

    /**
     * Same choice as the content-description variant, except that with few buildings it falls back
     * to the plain search string.
     */
    private CharSequence getSearchHintText() {
        if(hasManyBuildings()) {
            if(floorMode)
                return getResources().getString(R.string.mr_mappicker_search_floors);
            else
                return getResources().getString(R.string.mr_mappicker_search_buildings);
        } else {
            return getResources().getString(R.string.mr_search);
        }
    }

    @Override
    public void toggleExpanded() {
        // setExpanded handles the inner views; this method also hides the icon and drops the
        // container click listener, so the square cannot re-trigger the toggle.
        setExpanded(!expanded);
        searchIcon.setVisibility(View.GONE);
        container.setOnClickListener(null);
        // The whole control becomes VISIBLE only when the new state is expanded and the control
        // was hidden; every other case hides it with GONE.
        if (expanded && (getVisibility() == View.INVISIBLE || getVisibility() == View.GONE)) {
            setVisibility(VISIBLE);

        } else {
            setVisibility(GONE);
        }
    }

    @Override
    public void setExpanded(boolean expanded) {
        // Let the base class record the state before any child view is changed.
        super.setExpanded(expanded);
        if(expanded) {
            searchIcon.setVisibility(GONE);
            searchIcon.setLayoutParams(createIconParams(expanded));
            searchEditText.setVisibility(View.VISIBLE);
            divider.setVisibility(VISIBLE);
            listView.setVisibility(View.VISIBLE);
            if(hasManyBuildings()) {
                // The index is looked up twice, first to test for -1 and then to scroll. -1 means
                // the selected level is in no building matching the current searchText, so the
                // picker returns to the building list.
                if(mapList.indexOfFilteredMap(selectedLevelId, floorMode, searchText, getContext()) == -1) {
                    resetSearch();
                } else {
                    listView.setSelection(mapList.indexOfFilteredMap(selectedLevelId, floorMode, searchText, getContext()));
                }
            } else {
                // With few buildings the flat index counts group headers. For groups A with two
                // floors and B with one, the first floor of B is at row 4.
                listView.setSelection(mapList.indexOfMap(selectedLevelId));
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0 ,0, 0, Dev.get().dpToPix(16));
            container.setBackgroundResource(R.drawable.mr_map_controls_bg);
            container.setLayoutParams(layoutParams);
        } else {
            // Collapsing hides the keyboard and empties the query first; emptying the query also
            // triggers the text watcher.
            clearSearchInput();
            listView.setVisibility(GONE);
            searchEditText.setVisibility(GONE);
            divider.setVisibility(GONE);
            searchIcon.setImageResource(R.drawable.mr_ic_action_levels);
            searchIcon.setVisibility(VISIBLE);
            searchIcon.setLayoutParams(createIconParams(expanded));
            container.setBackgroundResource(R.drawable.mr_map_controls_bg_white);
            container.setLayoutParams(getOriginalContainerParams());
        }
        // The container's params and backgrounds changed above, so a new layout pass is needed for
        // the size change to appear.
        container.requestLayout();
    }

    @Override
    public void setSelectedLevel(EditorKey editorKey) {
        setSelectedLevel(editorKey.getId());
    }

    /**
     * Stores the id and redraws the attached adapter so the checkmark moves; it does not scroll
     * the list.
     */
    public void setSelectedLevel(String mapId) {
        selectedLevelId = mapId;
        refreshAdapter();
    }

    /**
     * The keyboard is dismissed through the edit text's window token, and this is skipped when no
     * InputMethodManager is available.
     */
    private void clearSearchInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null)
            imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        searchEditText.setText("");
    }

    /**
     * Uses relative compound drawables, so the accent-tinted check mark goes on the end side and
     * flips in right-to-left layouts. Passing false removes all compound drawables from the label.
     */
    private void updateLevelIndicator(TextView label, boolean isSelected) {
        if(isSelected) {
            Drawable check = getContext().getDrawable(R.drawable.mr_ic_selected_floor);
            if(check != null)
                check.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            label.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, check, null);
            label.setCompoundDrawablePadding(Dev.get().dpToPix(8));
        } else {
            label.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    /**
     * Filters with the current mode and building name, then redraws the attached adapter. An
     * unchanged query skips the filtering but still redraws.
     */
    private void applySearchFilter(String query) {
        mapList.setFilter(query, hasManyBuildings(), floorMode, searchText, getContext());
        refreshAdapter();
    }

    /**
     * Compares the number of groups, not the number of maps, because getMaps returns one list per
     * building.
     */
    private boolean hasManyBuildings() {
        return mapList.getMaps().size() > buildingThreshold;
    }

    /**
     * Only the adapter currently attached to listView is notified.
     */
    private void refreshAdapter() {
        if(listView.getAdapter() instanceof BuildingListAdapter) {
            buildingAdapter.notifyDataSetChanged();
        } else {
            searchAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns to building mode. The scroll target is the selected level's building position in
     * groupPairs, or -1 when no level is selected. The field is put back to its 16dp start margin.
     */
    private void resetSearch() {
        floorMode = false;
        listView.setAdapter(buildingAdapter);
        listView.setSelection(mapList.indexOfFilteredMap(selectedLevelId, floorMode, searchText, getContext()));
        searchEditText.setHint(getSearchHintText());
        searchEditText.setLayoutParams(createSearchEditParams(false));
    }

    /* Static accessors for the picker's state */

    public static ImageView getClearButton(LevelPickerControlSearch search) {
        // These static helpers take the control as an argument so package code can reach its
        // fields and private helpers; the two setters return the value they store.
        return search.clearButton;
    }

    public static String setSearchText(LevelPickerControlSearch search, String searchText) {
        search.searchText = searchText;
        return searchText;
    }

    public static void showLevelIndicator(LevelPickerControlSearch search, TextView label, boolean isSelected) {
        search.updateLevelIndicator(label, isSelected);
    }

    public static boolean setFloorMode(LevelPickerControlSearch search, boolean floorMode) {
        search.floorMode = floorMode;
        return floorMode;
    }

    public static RelativeLayout.LayoutParams createSearchEditParams(LevelPickerControlSearch search, boolean expand) {
        return search.createSearchEditParams(expand);
    }

    public static CharSequence getSearchHintDescription(LevelPickerControlSearch search) {
        return search.getSearchHintContentDescription();
    }

    public static void applySearchFilter(LevelPickerControlSearch search, String query) {
        search.applySearchFilter(query);
    }

    public static FilteredMapInfoList getMapList(LevelPickerControlSearch search) {
        return search.mapList;
    }

    public static boolean exceedsBuildingThreshold(LevelPickerControlSearch search) {
        return search.hasManyBuildings();
    }

    public static String getSearchText(LevelPickerControlSearch search) {
        return search.searchText;
    }

    public static boolean isFloorMode(LevelPickerControlSearch search) {
        return search.floorMode;
    }

    public static ImageView getBackButton(LevelPickerControlSearch search) {
        return search.backButton;
    }

    public static int getAccentColor(LevelPickerControlSearch search) {
        return search.accentColor;
    }

    public static EditText getSearchEditText(LevelPickerControlSearch search) {
        return search.searchEditText;
    }

    public static String getSelectedLevelId(LevelPickerControlSearch search) {
        return search.selectedLevelId;
    }

    public static SearchResultAdapter getSearchAdapter(LevelPickerControlSearch search) {
        return search.searchAdapter;
    }

    public static ListView getListView(LevelPickerControlSearch search) {
        return search.listView;
    }

    public static void clearSearchInput(LevelPickerControlSearch search) {
        search.clearSearchInput();
    }

    public static CharSequence getSearchHint(LevelPickerControlSearch search) {
        return search.getSearchHintText();
    }

    public static Runnable getSearchRunnable(LevelPickerControlSearch search) {
        return search.searchRunnable;
    }

    public static long getSearchDelay(LevelPickerControlSearch search) {
        return search.searchDelay;
    }

    public static void resetSearch(LevelPickerControlSearch search) {
        search.resetSearch();
    }

    /**
     * Row holder kept as the label's tag so recycled rows can find their TextView again.
     */
    public static class ViewHolder {
        public TextView label;
    }

    /**
     * Lists one row per building in the filtered grouping, labelled with the building name and
     * checked if it contains the selected level.
     */
    public class BuildingListAdapter extends ArrayAdapter<String> {
        public final LevelPickerControlSearch search = LevelPickerControlSearch.this;

        public BuildingListAdapter(Context context) {
            super(context, R.layout.mr_map_levels_item);
        }

        @Override
        public int getCount() {
            // Counts groups in the current filtered view, which falls back to all groups when no
            // query is set.
            if(mapList != null) {
                if(mapList.getFilteredMaps() != null && !mapList.getFilteredMaps().isEmpty())
                    return mapList.getFilteredMaps().size();
                else
                    return 0;
            }
            return 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position reports its own view type.
            return position;
        }

        /**
         * Rendering any building row also resets the shared state: floorMode false, searchText
         * null and the back arrow hidden. This happens on every getView call, not once.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView view = (TextView) inflater.inflate(R.layout.mr_map_levels_item, parent, false);
                holder = new ViewHolder();
                holder.label = view;
                holder.label.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            floorMode = false;
            searchText = null;
            backButton.setVisibility(View.GONE);
            updateLevelIndicator(holder.label, false);
            holder.label.setOnClickListener(new SearchApplyClickListener(this, holder));
            holder.label.setTextColor(ContextCompat.getColor(getContext(), R.color.mr_search_picker_level_text));
            holder.label.setBackground(null);
            int currentIndex = 0;
            // Walks the ordered groups until it reaches the requested position. The label uses the
            // first map of the group: no group key gives the no-building text, an empty name gives
            // the unnamed-building label, and otherwise the group name.
            for (List<MapInfo> sortedFloor: mapList.getFilteredMaps()) {
                if (currentIndex == position) {
                    if(sortedFloor.get(0).getGroupKey() == null)
                        holder.label.setText(getResources().getString(R.string.mr_mappicker_no_associated_building));
                    else if(Strings.isNullOrEmpty(sortedFloor.get(0).getGroupName())) {
                        holder.label.setText(mapList.getUnnamedBuildingName(sortedFloor.get(0).getGroupKey().getId(), parent.getContext()));
                    } else {
                        holder.label.setText(sortedFloor.get(0).getGroupName());
                    }
                    // The row gets the check mark if any non-null floor in that building has the
                    // selected id; the first match ends the search.
                    for (MapInfo levelInfo : sortedFloor) {
                        if(levelInfo == null)
                            continue;
                        if (levelInfo.getKey().getId().equals(selectedLevelId)) {
                            updateLevelIndicator(holder.label, true);
                            break;
                        }
                    }
                    return holder.label;
                }
                currentIndex++;
            }
            return holder.label;
        }
    }

    // Used to display list of all floors in Meridian or to display list of floors within specific building
    public class SearchResultAdapter extends ArrayAdapter<MapInfo> {
        /**
         * Compared with getItemViewType in getView to decide whether a row is a non-clickable
         * header.
         */
        public final int typeHeader = 0;
        public final int typeItem = 1;
        public final LevelPickerControlSearch search = LevelPickerControlSearch.this;

        public SearchResultAdapter(Context context) {
            super(context, R.layout.mr_map_levels_item);
        }

        @Override
        public int getCount() {
            // With few buildings the count is groups plus floors: groups A with two floors and B
            // with one give 2 + 3 = 5 rows. With many buildings it is the chosen building's floors
            // plus one header row when searchText names a building, and otherwise the group count.
            if(mapList != null) {
                if(mapList.getFilteredMaps() != null && !mapList.getFilteredMaps().isEmpty()) {
                    int floorCount = mapList.getFilteredMaps().size();
                    if(!hasManyBuildings()) {
                        for (List<MapInfo> map: mapList.getFilteredMaps()) {
                            floorCount += map.size();
                        }
                    } else {
                        String buildingName = mapList.findGroupIdForName(searchText, getContext());
                        if(!Strings.isNullOrEmpty(buildingName))
                            return mapList.getMap().get(buildingName).size() + 1;
                    }
                    return floorCount;
                }
            }
            else
                return 0;
            return 0;
        }

        @Override
        public MapInfo getItem(int position) {
            // In floor mode, position k maps to the k-th floor of the building named by
            // searchText, and position 0 returns null for the header. Otherwise the flat
            // header-and-floor layout is used, where header rows return null.
            if(hasManyBuildings() && floorMode) {
                String buildingKey = mapList.findGroupIdForName(searchText, getContext());
                return mapList.getFloorInBuilding(buildingKey, position);
            }
            return mapList.getMapAt(position, true);
        }

        @Override
        public int getItemViewType(int position) {
            // In floor mode only position 0 equals typeHeader, so only the building-name row is
            // treated as a header.
            if(hasManyBuildings() && floorMode)
                return position;
            return mapList.getMapAt(position, true) == null ? typeHeader : typeItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView view = (TextView) inflater.inflate(R.layout.mr_map_levels_item, parent, false);
                holder = new ViewHolder();
                holder.label = view;
                holder.label.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The indicator is always cleared first, because a recycled row may still carry a
            // check mark from an earlier position.
            updateLevelIndicator(holder.label, false);
            backButton.setVisibility(floorMode ? View.VISIBLE : View.GONE);

            if(getItemViewType(position) == typeHeader) { // Headers are not clickable
                holder.label.setOnClickListener(null);
            } else {
                holder.label.setOnClickListener(new MapItemClickListener(this, position));
            }

            //If the level is a header or a floor then do the following when creating each floor displayed in the level picker
            if(getItemViewType(position) == typeHeader) {
                holder.label.setTextColor(accentColor);
                holder.label.setBackground(null);
            } else {
                MapInfo item = getItem(position);
                holder.label.setTextColor(ContextCompat.getColor(getContext(), R.color.mr_search_picker_level_text));
                // Rows other than the selected level get the theme's selectableItemBackground for
                // touch feedback; the selected row gets the check mark instead.
                if(item == null || !item.getKey().getId().equals(selectedLevelId)) {
                    // Resolve the selectable item background attribute
                    TypedValue outValue = new TypedValue();
                    getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
                    holder.label.setBackgroundResource(outValue.resourceId);
                } else {
                    updateLevelIndicator(holder.label, true);
                }
            }
            // Position 0 shows the building name from searchText in upper case and position k
            // shows the k-th floor. For floors F1 and F2, position 2 skips F1 and matches F2 after
            // the counter reaches 2.
            if(hasManyBuildings()) { // Floors of the selected building, headed by the building name
                int currentIndex = 0;
                String buildingId = mapList.findGroupIdForName(searchText, getContext());
                // If searchText does not resolve to a building, the row keeps whatever text it
                // had.
                if(Strings.isNullOrEmpty(buildingId))
                    return holder.label;
                for (MapInfo mapInfo: mapList.getMap().get(buildingId)) {
                    if(currentIndex == position && !Strings.isNullOrEmpty(searchText)) {
                        holder.label.setText(searchText.toUpperCase());
                        break;
                    }
                    if(++currentIndex == position) {
                        holder.label.setText(mapInfo.getName());
                        break;
                    }
                }
            } else { //Populate the list with floors in all buildings
                int currentIndex = 0;
                // Flat layout: each group takes one header row, upper-cased and chosen the same
                // way as in BuildingListAdapter, followed by one row per floor.
                for (List<MapInfo> sortedFloor : mapList.getFilteredMaps()) {
                    if (currentIndex == position) {
                        if (sortedFloor.get(0).getGroupKey() == null)
                            holder.label.setText(getResources().getString(R.string.mr_mappicker_no_associated_building).toUpperCase());
                        else if (Strings.isNullOrEmpty(sortedFloor.get(0).getGroupName()))
                            holder.label.setText(mapList.getUnnamedBuildingName(sortedFloor.get(0).getGroupKey().getId(), parent.getContext()).toUpperCase());
                        else
                            holder.label.setText(sortedFloor.get(0).getGroupName().toUpperCase());
                        break;
                    }
                    currentIndex++;
                    for (MapInfo mapInfo : sortedFloor) {
                        if (currentIndex == position) {
                            holder.label.setText(mapInfo.getName());
                            return holder.label;
                        }
                        currentIndex++;
                    }
                }
            }
            return holder.label;
        }
    }

    /**
     * Holds the maps grouped by building. groupPairs fixes the display order, and a non-empty
     * filterText switches every reader from the full grouping to the filtered one.
     */
    public static class FilteredMapInfoList {

        /**
         * One (group id, group name) pair per group, sorted by FilteredGroupComparator; every list
         * built from the groupings follows this order.
         */
        public List<Pair<String, String>> groupPairs = new ArrayList<>();
        public Map<String, List<MapInfo>> mapsByGroup = new HashMap<>();
        public Map<String, List<MapInfo>> filteredMapsByGroup = new HashMap<>();
        public String filterText;

        /* Static accessors for the list's lookups */

        public static int findMapIndex(FilteredMapInfoList list, String mapId) {
            // Static wrappers that expose the private lookups to other code in the package.
            return list.indexOfMap(mapId);
        }

        public static int indexOfFilteredMap(FilteredMapInfoList list, String mapId, boolean floorMode,
                                               String buildingId, Context context) {
            return list.indexOfFilteredMap(mapId, floorMode, buildingId, context);
        }

        public static MapInfo findMapAt(FilteredMapInfoList list, int index, boolean filtered) {
            return list.getMapAt(index, filtered);
        }

        public static String findGroupId(FilteredMapInfoList list, String name, Context context) {
            return list.findGroupIdForName(name, context);
        }

        public static String unnamedBuildingName(FilteredMapInfoList list, String groupKeyId, Context context) {
            return list.getUnnamedBuildingName(groupKeyId, context);
        }

        /**
         * Maps without a group key are collected under the literal key NO_GROUP. Each group is
         * sorted with FilteredMapInfoComparator, and its pair takes the group name of its first
         * map after that sort.
         */
        public void setMaps(List<MapInfo> maps) {
            mapsByGroup.clear();
            for (MapInfo map : maps) {
                if (map.getGroupKey() == null) {
                    if (mapsByGroup.get("NO_GROUP") == null) {
                        mapsByGroup.put("NO_GROUP", new ArrayList<MapInfo>());
                    }
                    mapsByGroup.get("NO_GROUP").add(map);
                } else {
                    if (mapsByGroup.get(map.getGroupKey().getId()) == null) {
                        mapsByGroup.put(map.getGroupKey().getId(), new ArrayList<MapInfo>());
                    }
                    mapsByGroup.get(map.getGroupKey().getId()).add(map);
                }
            }
            for (List<MapInfo> mapList: mapsByGroup.values()) {
                Collections.sort(mapList, new FilteredMapInfoComparator(this));
            }
            for (String groupId : mapsByGroup.keySet()) {
                groupPairs.add(new Pair<>(groupId, mapsByGroup.get(groupId).get(0).getGroupName()));
            }
            Collections.sort(groupPairs, new FilteredGroupComparator(this));
        }

        //Used to filter the list of buildings or floors displayed to the user using the query string
        public void setFilter(String filterText, boolean many, boolean floorMode, String buildingId, Context context) {
            // Returning here also keeps filteredMapsByGroup as it is, so a repeated query costs
            // nothing.
            if (this.filterText != null && this.filterText.equals(filterText)) {
                // no need to split and filter, the search string hasn't changed!
                return;
            }

            this.filterText = filterText;
            filteredMapsByGroup.clear();
            // A null or empty query leaves the filtered grouping empty, and getMap and
            // getFilteredMaps then return the full grouping.
            if (Strings.isNullOrEmpty(this.filterText)) {
                return;
            }
            // Floor mode matches floor names case-insensitively, only within the building whose
            // name is in buildingId. If that name resolves to no group, nothing matches.
            if(floorMode) {
                String buildingKey = findGroupIdForName(buildingId, context);
                if(!Strings.isNullOrEmpty(buildingKey)) {
                    for (MapInfo map : mapsByGroup.get(buildingKey)) {
                        if (map.getName().toLowerCase().contains(this.filterText.toLowerCase())) {
                            if (filteredMapsByGroup.get(buildingKey) == null) {
                                filteredMapsByGroup.put(buildingKey, new ArrayList<MapInfo>());
                            }
                            filteredMapsByGroup.get(buildingKey).add(map);
                        }
                    }
                }
            } else {
                // Outside floor mode a map is kept if its own name matches (only when there are
                // few buildings), or if its building label matches. The building label may be the
                // group name, the unnamed-building label, or the no-building text for any map with
                // an empty group name.
                for (List<MapInfo> mapList : mapsByGroup.values()) {
                    for (MapInfo map : mapList) {
                        if ((!many && map.getName().toLowerCase().contains(this.filterText.toLowerCase())) ||
                                (Strings.isNullOrEmpty(map.getGroupName()) && context.getResources().getString(R.string.mr_mappicker_no_associated_building).toLowerCase().contains(this.filterText.toLowerCase())) ||
                                (matchesGroupName(map, context, this.filterText)) || (map.getGroupName() != null && map.getGroupName().toLowerCase().contains(this.filterText.toLowerCase()))) {
                            String groupId = map.getGroupKey() == null ? "NO_GROUP" : map.getGroupKey().getId();
                            if (filteredMapsByGroup.get(groupId) == null) {
                                filteredMapsByGroup.put(groupId, new ArrayList<MapInfo>());
                            }
                            filteredMapsByGroup.get(groupId).add(map);
                        }
                    }
                }
            }
        }

        /**
         * True only for maps that have a group key but no group name, and whose generated
         * unnamed-building label contains the query in any case.
         */
        private boolean matchesGroupName(MapInfo map, Context context, String filterText) {
            return !(map.getGroupKey() == null) && Strings.isNullOrEmpty(map.getGroupName())
                    && getUnnamedBuildingName(map.getGroupKey().getId(), context).toLowerCase().contains(filterText.toLowerCase());
        }

        /**
         * Appends the group id in parentheses to the resource label, for example group id g7 gives
         * the label followed by " (g7)".
         */
        private String getUnnamedBuildingName(String groupKeyId, Context context) {
            return context.getResources().getString(R.string.mr_mappicker_unnamed_building) + " (" + groupKeyId + ")";
        }

        /**
         * Returns the first group in display order whose label equals the name. Named groups
         * compare ignoring case; unnamed groups must match the no-building text or the
         * unnamed-building label exactly and need a non-null context. A null or unmatched name
         * returns null.
         */
        private String findGroupIdForName(String name, Context context) {
            for (Pair<String, String> pair : groupPairs) {
                if (Strings.isNullOrEmpty(pair.second) && context != null
                        && (context.getResources().getString(R.string.mr_mappicker_no_associated_building).equals(name)
                        || getUnnamedBuildingName(pair.first, context).equals(name)) ||
                        !Strings.isNullOrEmpty(pair.second) && pair.second.equalsIgnoreCase(name)) {
                    return pair.first;
                }
            }
            return null;
        }

        /**
         * Turns a grouping into lists ordered by groupPairs and skips groups absent from the map.
         * A null map gives an empty list.
         */
        private List<List<MapInfo>> toGroupLists(Map<String, List<MapInfo>> mapInfosByGroup) {
            List<List<MapInfo>> groups = new ArrayList<>();

            if (mapInfosByGroup == null)
                return groups;

            for(Pair<String, String> pair: groupPairs) {
                if (mapInfosByGroup.get(pair.first) != null) {
                    groups.add(mapInfosByGroup.get(pair.first));
                }
            }
            return groups;
        }

        /**
         * Returns the filtered grouping only while a query is set, so a building's floor list
         * shrinks to the matching floors.
         */
        public Map<String, List<MapInfo>> getMap() {
            return Strings.isNullOrEmpty(filterText) ? mapsByGroup : filteredMapsByGroup;
        }

        // Index 0 is the building header, floors start at index 1
        public MapInfo getFloorInBuilding(String buildingId, int index) {
            // The building key must resolve, and the floor at position k is found by
            // pre-incrementing the counter, so positions 1, 2 and so on return the first, second
            // and later floors.
            if(Strings.isNullOrEmpty(buildingId) || index == 0)
                return null;
            int currentIndex = 0;
            for (MapInfo mapInfo: getMap().get(buildingId)) {
                if(++currentIndex == index)
                    return mapInfo;
            }
            return null;
        }

        /**
         * Walks the flat layout where every group starts with a header row. For A with two floors
         * and B with one, index 3 reaches B's header and returns null, while index 4 returns B's
         * floor.
         */
        private MapInfo getMapAt(int index, boolean filtered) {
            int currentIndex = 0;
            for (List<MapInfo> sortedFloor: filtered ? getFilteredMaps() : getMaps()) {
                if (currentIndex == index) {
                    break;
                }
                currentIndex++;
                for (MapInfo levelInfo : sortedFloor) {
                    if (currentIndex == index) {
                        return levelInfo;
                    }
                    currentIndex++;
                }
            }
            return null;
        }

        /**
         * Uses the same flat layout over all groups, ignoring any filter: the counter moves before
         * each floor and once more after each group. For A with two floors and B with one, B's
         * floor gives 4.
         */
        private int indexOfMap(String mapId) {
            if (Strings.isNullOrEmpty(mapId)) {
                return -1;
            }

            int ndx = 0;
            for (List<MapInfo> mapList : getMaps()) {
                for (MapInfo map : mapList) {
                    ndx++;
                    if (map.getKey().getId().equals(mapId)) {
                        return ndx;
                    }
                }
                ndx++;
            }
            return -1;
        }

        /**
         * In floor mode this is the 1-based floor position in the named building, matching the
         * header-at-0 list. Otherwise it is the position in groupPairs of the building that
         * contains the map. The full grouping is searched in both cases.
         */
        private int indexOfFilteredMap(String mapId, boolean floorMode, String buildingId, Context context) {
            if (Strings.isNullOrEmpty(mapId)) {
                return -1;
            }

            int ndx = 0;
            if(floorMode) {
                String buildingKey = findGroupIdForName(buildingId, context);
                if(!Strings.isNullOrEmpty(buildingKey)) {
                    for (MapInfo map : mapsByGroup.get(buildingKey)) {
                        ndx++;
                        if (map.getKey().getId().equals(mapId)) {
                            return ndx;
                        }
                    }
                }
                return -1;
            } else {
                for (String groupKey : mapsByGroup.keySet()) {
                    for (MapInfo map : mapsByGroup.get(groupKey)) {
                        if (map.getKey().getId().equals(mapId)) {
                            for (Pair<String, String> pair : groupPairs) {
                                if (pair.first.equals(groupKey)) {
                                    return groupPairs.indexOf(pair);
                                }
                            }
                        }
                    }
                }
            }
            return -1;
        }

        /**
         * All groups in display order, ignoring the filter; its size is the building count used by
         * hasManyBuildings.
         */
        public List<List<MapInfo>> getMaps() {
            return toGroupLists(mapsByGroup);
        }

        /**
         * Groups in display order, from the filtered grouping only while a query is set.
         */
        public List<List<MapInfo>> getFilteredMaps() {
            return toGroupLists(Strings.isNullOrEmpty(filterText) ? mapsByGroup : filteredMapsByGroup);
        }
    }

}
