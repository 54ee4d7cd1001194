package com.valrorio.meridian.maps;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;

/**
 * The controls over the map: the map's name and level, the location, accessible paths and
 * whole-map buttons, the room for the level picker, the route panel and the callout of the selected
 * marker. Button presses go to the listener, which the map view is.
 */
public class MapControls extends RelativeLayout {

    /**
     * Told of the presses on the controls and of the levels picked.
     */
    public interface Listener extends LevelPickerControl.Listener {
        void onLocationButtonClick();

        void onAccessibilityButtonClick();

        void onOverviewMapButtonClick();

        void onEndButtonClick();

        void onRouteOverviewButtonClick();

        void onRouteResumeButtonClick();
    }

    public Listener mListener;
    public MapOptions mMapOptions = MapOptions.getDefaultOptions();
    public MapInfo mSelectedMapInfo;
    public MapInfo.ZoomLevel mCurrentZoomLevel;
    public final View mTopControls;
    public final View mMapLabelView;
    public final TextView mMapLabelText;
    public final ViewGroup mLevelPickerContainer;
    public LevelPickerControl mLevelPicker;
    public final MapButton mLocationButton;
    public final ProgressBar mLocationSpinner;
    public final MapButton mAccessibilityButton;
    public final View mRoutePanel;
    public final TextView mRouteToggle;
    public boolean mRoutePanelVisible;
    public boolean mOverviewShown = true;
    public boolean mStepsShown;
    public final MapCallout mBottomControls;

    public MapControls(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.mr_map_controls, this);
        mTopControls = findViewById(R.id.mr_top_controls);
        mMapLabelView = findViewById(R.id.mr_map_label);
        mMapLabelText = findViewById(R.id.mr_map_label_text);
        mLevelPickerContainer = findViewById(R.id.mr_level_picker_container);
        mLocationButton = findViewById(R.id.mr_location_button);
        mLocationSpinner = findViewById(R.id.mr_location_spinner);
        mAccessibilityButton = findViewById(R.id.mr_accessibility_button);
        mRoutePanel = findViewById(R.id.mr_route_panel);
        mRouteToggle = findViewById(R.id.mr_route_toggle);
        mBottomControls = findViewById(R.id.mr_map_callout);

        mLocationButton.setOnClickListener(new LocationButtonClickListener(this));
        mAccessibilityButton.setOnClickListener(new AccessibilityButtonClickListener(this));
        findViewById(R.id.mr_overview_button).setOnClickListener(new OverviewButtonClickListener(this));
        mRouteToggle.setOnClickListener(new RouteToggleClickListener(this));
        findViewById(R.id.mr_route_end).setOnClickListener(new EndButtonClickListener(this));
        findViewById(R.id.mr_route_hide).setOnClickListener(new HideViewClickListener(this));
        mAccessibilityButton.setSelected(MapView.isAccessible(context));
    }

    public static Listener getControlsListener(MapControls controls) {
        return controls.mListener;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public MapButton getAccessibilityButton() {
        return mAccessibilityButton;
    }

    /**
     * Shows the name and level of the map, unless the options hide the label, and the level picker
     * of its building: built once for the building, then the map is selected in it.
     */
    public void setMap(MapInfo mapInfo, EditorKey key, MapOptions options) {
        mSelectedMapInfo = mapInfo;
        if (options != null) mMapOptions = options;
        mMapLabelText.setText(Strings.isNullOrEmpty(mapInfo.getName()) ? "" : getResources().getString(R.string.mr_map_label, mapInfo.getName(), mapInfo.getLevel()));
        Animation fadeIn = new AlphaAnimation(0f, 1f);
        fadeIn.setDuration(300);
        fadeIn.setAnimationListener(new MapLabelAnimationListener(this, false));
        mMapLabelView.startAnimation(fadeIn);
        Animation slide = new ControlsTopMarginAnimation(this, -Dev.get().dpToPix(56), 0);
        slide.setDuration(300);
        mTopControls.startAnimation(slide);
        EditorKey groupKey = mapInfo.getGroupKey();
        if (mLevelPicker != null && groupKey != null && groupKey.equals(mLevelPicker.getMapGroupKey())) {
            mLevelPicker.setSelectedLevel(mapInfo.getKey());
        } else if (groupKey != null) {
            LevelPickerControl.Factory.buildPickerForGroupKey(getContext(), groupKey, mMapOptions, mListener, new MapControlsLevelPickerCallback(this));
        }
    }

    public void setCurrentZoomLevel(MapInfo.ZoomLevel zoomLevel) {
        mCurrentZoomLevel = zoomLevel;
    }

    public void locationButtonSpinner(boolean show) {
        mLocationSpinner.setVisibility(show ? View.VISIBLE : View.GONE);
        mLocationButton.setEnabled(!show);
    }

    /**
     * Whether the route's steps or the whole route are shown, and whether the route panel is.
     */
    public void setRouteState(boolean stepsShown, boolean visible) {
        mStepsShown = stepsShown;
        mRoutePanel.setVisibility(visible ? View.VISIBLE : View.GONE);
        mRoutePanelVisible = visible;
    }

    /**
     * The callout of a marker slides up from the bottom; null hides it.
     */
    public void showCallout(Marker marker, boolean directions, MapCallout.MapCalloutListener listener) {
        if (marker == null) {
            mBottomControls.setVisibility(View.GONE);
            return;
        }
        mBottomControls.setTitle(marker.getCalloutTitle());
        mBottomControls.setDetails(marker.getCalloutDetails());
        mBottomControls.setDirectionsButtonEnabled(directions);
        mBottomControls.setListener(listener);
        mBottomControls.setVisibility(View.VISIBLE);
        Animation slide = new ControlsBottomMarginAnimation(this, -Dev.get().dpToPix(80), 0);
        slide.setDuration(300);
        mBottomControls.startAnimation(slide);
    }
}
