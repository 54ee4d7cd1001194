package com.valrorio.meridian.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.maps.directions.DirectionsControl;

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

        void onDirectionsButtonClick();
    }

    /**
     * What debug mode does: refresh the map, send a problem report with the user's comment.
     */
    public interface MapControlsCallback {
        void refreshMap();

        void sendReport(String comment);
    }

    /**
     * Told of the report's comment, and of the exit from debug mode.
     */
    public interface EditTextListener {
        void onConfirm(String text);

        void onCancel();
    }

    public Listener mListener;
    public EditTextListener mEditTextListener;
    /** The report's comment dialog of debug mode. */
    public Dialog mReportDialog;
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
    public final DirectionsControl mDirectionsControl;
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
        mDirectionsControl = findViewById(R.id.mr_directions_control);
        mBottomControls = findViewById(R.id.mr_map_callout);

        mLocationButton.setOnClickListener(new LocationButtonClickListener(this));
        mAccessibilityButton.setOnClickListener(new AccessibilityButtonClickListener(this));
        findViewById(R.id.mr_overview_button).setOnClickListener(new OverviewButtonClickListener(this));
        mRouteToggle.setOnClickListener(new RouteToggleClickListener(this));
        findViewById(R.id.mr_route_end).setOnClickListener(new EndButtonClickListener(this));
        findViewById(R.id.mr_route_hide).setOnClickListener(new HideViewClickListener(this));
        mBottomControls.directionsButtonContainer.setOnClickListener(new DirectionsButtonClickListener(this));
        mAccessibilityButton.setSelected(MapView.isAccessible(context));
    }

    public static Listener getControlsListener(MapControls controls) {
        return controls.mListener;
    }

    /**
     * While a route is shown, directions to another place first ask to end it.
     */
    public static boolean shouldShowDirectionsDialog(MapControls controls) {
        return controls.mRoutePanelVisible;
    }

    public static Dialog getDirectionsDialog(MapControls controls) {
        return new AlertDialog.Builder(controls.getContext())
                .setTitle(R.string.mr_directions)
                .setMessage(R.string.mr_directions_end_route)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> controls.mListener.onDirectionsButtonClick())
                .setNegativeButton(android.R.string.cancel, null)
                .create();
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
        mDirectionsControl.setVisibility(stepsShown ? View.VISIBLE : View.GONE);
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

    /**
     * Debug mode shows the debug button, whose dialog asks for a comment and sends a problem
     * report through the callback, or leaves debug mode. A null callback ends debug mode.
     */
    public void setDebugMode(MapControlsCallback callback) {
        // The comment sends the report; the debug dialog's exit ends debug mode.
        mEditTextListener = callback == null ? null : new EditTextListener() {
            @Override
            public void onConfirm(String comment) {
                callback.sendReport(comment);
            }

            @Override
            public void onCancel() {
                setDebugMode(null);
            }
        };
        View debugButton = findViewById(R.id.mr_debug_button);
        debugButton.setVisibility(callback == null ? View.GONE : View.VISIBLE);
        debugButton.setOnClickListener(new DebugModeClickListener(this));
        EditText comment = new EditText(getContext());
        comment.setHint(R.string.mr_debug_mode_report_hint);
        mReportDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.mr_debug_mode_send_report)
                .setView(comment)
                .setPositiveButton(R.string.mr_debug_mode_send_report, new EditTextConfirmClickListener(this, comment))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
