package com.valrorio.meridian.maps;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.location.LocationRequest;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.location.MeridianOrientation;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maprender.GLTextureMapView;
import com.valrorio.meridian.maps.directions.DirectionsControl;
import com.valrorio.meridian.maps.directions.Route;
import com.valrorio.meridian.maps.directions.RouteStep;
import com.valrorio.meridian.requests.MapImageRequest;
import com.valrorio.meridian.requests.MapInfoRequest;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Shows one floor map: it loads the map's info, its image and its placemarks, hands them to the
 * renderer, and shows the controls, the callout of the selected marker and the visitor's location
 * with its heading. The app hears of the load, the location and the markers through its
 * listeners.
 */
public class MapView extends FrameLayout implements GLTextureMapView.Listener, MapControls.Listener,
        MeridianLocationManager.LocationUpdateListener, Marker.InvalidationListener, MapCallout.MapCalloutListener,
        DirectionsControl.DirectionsControlListener {

    public static final MeridianLogger LOG = MeridianLogger.forTag("MapView").andFeature(MeridianLogger.Feature.MAPS);

    /** A location not updated for this long is shown as old. */
    public static final long LOCATION_EXPIRY_MILLIS = 30000;

    /**
     * Told of the map's load, the camera, the visitor's location and heading, and presses.
     */
    public interface MapEventListener {
        void onMapLoadStart();

        void onMapLoadFinish();

        void onMapLoadFail(Throwable error);

        void onMapRenderFinish();

        void onMapTransformChange(Matrix transform);

        void onPlacemarksLoadFinish();

        void onLocationUpdated(MeridianLocation location);

        void onOrientationUpdated(MeridianOrientation orientation);

        /**
         * True when the app has handled the press; otherwise the map finds the location.
         */
        boolean onLocationButtonClick();

        boolean onLongPress();
    }

    /**
     * Gives the markers of placemarks and of a selection, and hears of the selection. A method
     * that returns null or false leaves the map's own way.
     */
    public interface MarkerEventListener {
        Marker markerForPlacemark(Placemark placemark);

        Marker markerForSelectedMarker(Marker marker);

        boolean onMarkerSelect(Marker marker);

        boolean onMarkerDeselect(Marker marker);

        boolean onCalloutClick(Marker marker);
    }

    /**
     * Told of the routes asked for on the map.
     */
    public interface DirectionsEventListener {
        boolean onDirectionsClick(Marker marker);

        boolean onDirectionsStart();

        boolean onDirectionsError(Throwable error);

        boolean onDirectionsClosed();

        void onDirectionsReroute();

        boolean onRouteStepIndexChange(int stepIndex);

        void onUseAccessiblePathsChange();
    }

    /**
     * The spinner shown while the map loads.
     */
    public static class LoaderView extends ProgressBar {
        public LoaderView(Context context) {
            super(context);
        }

        public void showLoader(boolean show) {
            setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public final GLTextureMapView mMapRenderer;
    public final View mLoadingCurtain;
    public final MapControls mControls;
    public final LoaderView mLoader;
    public final AtomicBoolean mMapReady = new AtomicBoolean(false);
    public final AtomicBoolean mHeadingPaused = new AtomicBoolean(false);
    public final LocationMarker mLocationMarker;
    public final MyLocationMarker mAccuracyMarker;
    /** The dot's colour when its textures were last drawn. */
    public int mLocationTextureColor;
    public final OrientationSensorListener mOrientationListener = new OrientationSensorListener(this);
    public MapOptions mOptions = MapOptions.getDefaultOptions();
    public EditorKey mMapKey;
    public EditorKey mAppKey;
    public MapInfo mMap;
    public File mMapState;
    public float mMaxScale;
    public MeridianRequest<?> mLoadTask;
    public PlacemarkMarkerManager mPlacemarkManager;
    public MapEventListener mMapEventListener;
    public MarkerEventListener mMarkerEventListener;
    public DirectionsEventListener mDirectionsEventListener;
    public Marker mSelectedMarker;
    public Marker mSelectedPin;
    public MeridianLocationManager mLocationManager;
    public MeridianLocation mUserLocation;
    public LocationExpiryTimer mExpiryTimer;
    public LocationClearTimer mClearTimer;
    public boolean mOrientationEnabled = true;
    /** Set once the visitor has turned down enabling Bluetooth: the map asks no more. */
    public boolean mEnableRequestDeclined;
    public Route mRoute;
    public int mRouteStep;

    public MapView(Context context) {
        super(context);
        mMapRenderer = new GLTextureMapView(context);
        mMapRenderer.setListener(this);
        addView(mMapRenderer);
        mLoadingCurtain = new View(context);
        mLoadingCurtain.setBackgroundColor(0xFFEEEEEE);
        addView(mLoadingCurtain);
        mControls = new MapControls(context);
        mControls.setListener(this);
        mControls.mDirectionsControl.setListener(this);
        addView(mControls);
        mLoader = new LoaderView(context);
        addView(mLoader, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        mLocationMarker = new LocationMarker(context, LocationMarker.State.BLUETOOTH);
        mLocationMarker.addInvalidationListener(this);
        mAccuracyMarker = new MyLocationMarker(this, 0f, 0f);
    }

    // Accessors of the listeners and runnables //

    public static MeridianLogger logger() {
        return LOG;
    }

    public static MapEventListener getListener(MapView mapView) {
        return mapView.mMapEventListener;
    }

    public static MapEventListener mapViewListenerOf(MapView mapView) {
        return getListener(mapView);
    }

    public static MapEventListener getMapEventListener(MapView mapView) {
        return getListener(mapView);
    }

    public static MarkerEventListener getMarkerProvider(MapView mapView) {
        return mapView.mMarkerEventListener;
    }

    public static DirectionsEventListener getAccessiblePathsListener(MapView mapView) {
        return mapView.mDirectionsEventListener;
    }

    public static MapControls mapControlsOf(MapView mapView) {
        return mapView.mControls;
    }

    public static MapControls getMapControls(MapView mapView) {
        return mapView.mControls;
    }

    public static MapControls getToolbar(MapView mapView) {
        return mapView.mControls;
    }

    public static EditorKey mapControlsKeyOf(MapView mapView) {
        return mapView.mAppKey;
    }

    public static MapOptions mapControlsOptionsOf(MapView mapView) {
        return mapView.mOptions;
    }

    public static MapOptions getOptions(MapView mapView) {
        return mapView.mOptions;
    }

    public static MapInfo mapInfoOf(MapView mapView) {
        return mapView.mMap;
    }

    public static MapInfo getMapInfo(MapView mapView) {
        return mapView.mMap;
    }

    public static void setMapInfoOf(MapView mapView, MapInfo mapInfo) {
        mapView.mMap = mapInfo;
    }

    public static void setMapImageFileOf(MapView mapView, File file) {
        mapView.mMapState = file;
    }

    public static EditorKey getMapKey(MapView mapView) {
        return mapView.mMapKey;
    }

    public static LoaderView getLoaderView(MapView mapView) {
        return mapView.mLoader;
    }

    public static float getMaxZoomScale(MapView mapView) {
        return mapView.mMaxScale;
    }

    public static void setMaxZoomScale(MapView mapView, float scale) {
        mapView.mMaxScale = scale;
    }

    public static GLTextureMapView getRenderView(MapView mapView) {
        return mapView.mMapRenderer;
    }

    public static GLTextureMapView getMarkerRenderer(MapView mapView) {
        return mapView.mMapRenderer;
    }

    public static Matrix transformOf(MapView mapView) {
        return mapView.mMapRenderer.getTransform();
    }

    public static AtomicBoolean headingPausedOf(MapView mapView) {
        return mapView.mHeadingPaused;
    }

    public static LocationMarker locationMarkerOf(MapView mapView) {
        return mapView.mLocationMarker;
    }

    public static boolean orientationEnabledOf(MapView mapView) {
        return mapView.mOrientationEnabled;
    }

    public static LocationClearTimer getClearTimer(MapView mapView) {
        return mapView.mClearTimer;
    }

    public static void setClearTimer(MapView mapView, LocationClearTimer timer) {
        mapView.mClearTimer = timer;
    }

    /**
     * The accessible paths setting that routes follow.
     */
    public static boolean isAccessible(Context context) {
        return context.getSharedPreferences("Meridian.PreferencesFile", Context.MODE_PRIVATE).getBoolean("Meridian.AccessiblePaths", false);
    }

    // Public API //

    public void setOptions(MapOptions options) {
        mOptions = options == null ? MapOptions.getDefaultOptions() : options;
    }

    public MapOptions getOptions() {
        return mOptions;
    }

    public void setMapEventListener(MapEventListener listener) {
        mMapEventListener = listener;
    }

    public void setMarkerEventListener(MarkerEventListener listener) {
        mMarkerEventListener = listener;
    }

    public void setDirectionsEventListener(DirectionsEventListener listener) {
        mDirectionsEventListener = listener;
    }

    public EditorKey getMapKey() {
        return mMapKey;
    }

    public MapInfo getMapInfo() {
        return mMap;
    }

    public MeridianLocation getUserLocation() {
        return mUserLocation;
    }

    /**
     * The placemarks loaded for the map so far.
     */
    public List<Placemark> getPlacemarks() {
        return mPlacemarkManager == null ? new ArrayList<Placemark>() : mPlacemarkManager.getPlacemarks();
    }

    public Placemark getAssociatedPlacemark(Marker marker) {
        if (marker instanceof PlacemarkMarker) return ((PlacemarkMarker) marker).getPlacemark();
        return mPlacemarkManager == null ? null : mPlacemarkManager.getPlacemark(marker);
    }

    /**
     * The app whose maps are shown, and whose beacons place the visitor; a map key sets it too.
     */
    public void setAppKey(EditorKey appKey) {
        if (appKey != null && !appKey.equals(mAppKey)) {
            if (mLocationManager != null) mLocationManager.stopListeningForLocation();
            mLocationManager = new MeridianLocationManager(getContext(), appKey, this);
        }
        mAppKey = appKey;
    }

    /**
     * Shows another map: what the map view shows is dropped and the new map loads.
     */
    public void setMapKey(EditorKey mapKey) {
        if (mLoadTask != null) mLoadTask.cancel();
        // The steps still posted for the map shown so far would cancel the new map's load
        mHandler.removeCallbacksAndMessages(null);
        if (mPlacemarkManager != null) {
            mPlacemarkManager.cancelAll();
            mPlacemarkManager.clear();
        }
        selectMarker(null);
        mMapKey = mapKey;
        // A route shown goes on with its stretch on this map
        if (mRoute != null) mMapRenderer.setDirectionPath(mRoute.getPath(mapKey));
        MeridianAnalytics.setLocationId(mapKey.getParent().getId());
        mMap = null;
        mMapReady.set(false);
        setAppKey(mapKey.getParent());
        mLoader.showLoader(true);
        showLoadingCurtain(true);
        mLoadTask = new MapInfoRequest.Builder()
                .setMapKey(mapKey)
                .setListener(new MapInfoResponseListener(this))
                .setErrorListener(new MapDataErrorListener(this))
                .build()
                .sendRequest();
        if (mMapEventListener != null) mMapEventListener.onMapLoadStart();
    }

    public void onResume() {
        mMapRenderer.onResume();
        if (mLocationManager != null) mLocationManager.startListeningForLocation();
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) sensorManager.registerListener(mOrientationListener, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void onPause() {
        mMapRenderer.onPause();
        if (mLocationManager != null) mLocationManager.stopListeningForLocation();
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) sensorManager.unregisterListener(mOrientationListener);
    }

    public void onDestroy() {
        if (mLoadTask != null) mLoadTask.cancel();
        if (mPlacemarkManager != null) mPlacemarkManager.cancelAll();
        if (mExpiryTimer != null) mExpiryTimer.cancel();
        if (mClearTimer != null) mClearTimer.cancel();
    }

    // Map load //

    public static void onMapInfoLoaded(MapView mapView) {
        mapView.post(new MapScaleUpdater(mapView));
        mapView.mLoadTask = new MapImageRequest.Builder()
                .setMapInfo(mapView.mMap)
                .setListener(new MapImageDownloadListener(mapView))
                .setErrorListener(new MapViewErrorListener(mapView))
                .build()
                .sendRequest();
        mapView.mPlacemarkManager = new PlacemarkMarkerManager(mapView.getContext(), mapView.mMapKey, new MapViewEditorListener(mapView), true, null);
    }

    public static void onMapImageDownloaded(MapView mapView) {
        mapView.mLoadTask = null;
        mapView.mHandler.post(new MapViewLoadMapRunnable(mapView));
    }

    /**
     * Frames the map and shows the location dot, if the visitor is on this map.
     */
    public void prepareMapLayers() {
        mMapRenderer.setMapSize(mMap.getWidth(), mMap.getHeight());
        setLocationTextures(this);
        setCurrentLocation(this, mUserLocation);
    }

    /**
     * Draws the dot's textures in its colour; a location update draws them again only when the
     * colour has changed since.
     */
    public static void setLocationTextures(MapView mapView) {
        mapView.mLocationTextureColor = LocationMarker.fillPaint.getColor();
        mapView.mMapRenderer.setLocationTextures(mapView.mLocationMarker, mapView.mAccuracyMarker);
    }

    public void showLoadingCurtain(boolean show) {
        mLoadingCurtain.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A load that failed leaves the map without loader.
     */
    public static void handleMapLoadError(MapView mapView) {
        mapView.mLoadTask = null;
        mapView.mLoader.showLoader(false);
    }

    public static void handleLoadError(MapView mapView, Throwable error) {
        handleMapLoadError(mapView);
        if (mapView.mMapEventListener != null) mapView.mMapEventListener.onMapLoadFail(error);
    }

    @Override
    public void onMapFinishedLoading() {
        if (mPlacemarkManager != null) mPlacemarkManager.onMapLoaded();
        MeridianAnalytics.logMapEvent(mMapKey.getId());
        if (mMapEventListener != null) mMapEventListener.onMapLoadFinish();
    }

    @Override
    public void onMapParsingError() {
        handleLoadError(this, new Exception(getContext().getString(R.string.mr_error_invalid_map)));
    }

    @Override
    public void onTransformChange(Matrix transform) {
        post(new MatrixZoomRunnable(this, transform));
        post(new MapTransformRunnable(this));
    }

    // Markers and callout //

    @Override
    public void onMarkerClick(Marker marker) {
        if (marker == null) return;
        marker.onTapped();
        if (marker.canBeSelected() && marker != mSelectedMarker) selectMarker(marker);
    }

    @Override
    public void onMapClick() {
        selectMarker(null);
    }

    /**
     * Deselects the marker selected before, then selects the given one (null for none). Unless the
     * app handles it, a selection shows the marker's callout and pin.
     */
    public void selectMarker(Marker marker) {
        Marker deselected = mSelectedMarker;
        mSelectedMarker = marker;
        if (mSelectedPin != null) {
            mMapRenderer.addTransaction(new Transaction.Builder().setType(Transaction.Type.REMOVE).addMarker(mSelectedPin).build());
            mSelectedPin = null;
        }
        mControls.showCallout(null, false, null);
        if (deselected != null && mMarkerEventListener != null) mMarkerEventListener.onMarkerDeselect(deselected);
        if (marker == null || (mMarkerEventListener != null && mMarkerEventListener.onMarkerSelect(marker))) return;
        if (marker.showsCallout()) mControls.showCallout(marker, mDirectionsEventListener != null, this);
        mSelectedPin = mMarkerEventListener == null ? null : mMarkerEventListener.markerForSelectedMarker(marker);
        if (mSelectedPin == null && marker.showsPinMarker()) {
            Placemark placemark = getAssociatedPlacemark(marker);
            SelectedPinMarker.Builder builder = new SelectedPinMarker.Builder(getContext());
            mSelectedPin = placemark != null ? builder.setPlacemark(placemark).build()
                    : builder.setPosition(marker.getPosition()[0], marker.getPosition()[1]).setName(marker.getName()).build();
        }
        if (mSelectedPin != null) mMapRenderer.addTransaction(new Transaction.Builder().addMarker(mSelectedPin).build());
    }

    @Override
    public void onCalloutClicked() {
        Marker marker = mSelectedMarker;
        if (marker == null || (mMarkerEventListener != null && mMarkerEventListener.onCalloutClick(marker))) return;
        if (mDirectionsEventListener != null) mDirectionsEventListener.onDirectionsClick(marker);
    }

    // Gestures //

    @Override
    public void onDoubleTap(float x, float y) {
        mMapRenderer.zoomAt(2f, x, y);
    }

    @Override
    public void onTwoFingerTap(float x, float y) {
        mMapRenderer.zoomAt(0.5f, x, y);
    }

    @Override
    public void onOneFingerLongPress(float x, float y) {
        if (mMapEventListener != null) mMapEventListener.onLongPress();
    }

    @Override
    public void onTwoFingerLongPress() {
        showDebugDialog();
    }

    @Override
    public void onThreeFingerLongPress() {
        showDebugDialog();
    }

    // Debug //

    /**
     * The hidden debug options: debug mode, with its problem report, and the SDK's debug screen.
     */
    public void showDebugDialog() {
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.mr_debug_options)
                .setPositiveButton(R.string.mr_debug_mode_popup_title, new DebugModeDialogListener(this))
                .setNeutralButton(R.string.mr_debug_screen, new DebugActivityDialogListener(this))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Either debug option turns debug mode on: the controls show the debug button.
     */
    public static void onDebugOptionSelected(MapView mapView) {
        mapView.mControls.setDebugMode(new ReportSubmitter(mapView));
    }

    /**
     * The app whose data the debug screens show.
     */
    public static EditorKey getEditorKey(MapView mapView) {
        return mapView.mAppKey;
    }

    public static EditorKey locationReportKeyOf(MapView mapView) {
        return mapView.mAppKey;
    }

    public static MeridianLocationManager locationReportProviderOf(MapView mapView) {
        return mapView.mLocationManager;
    }

    /**
     * Loads the map shown again.
     */
    public static void refreshMap(MapView mapView) {
        if (mapView.mMapKey != null) mapView.setMapKey(mapView.mMapKey);
    }

    // Controls //

    @Override
    public void onLocationButtonClick() {
        if (mMapEventListener != null && mMapEventListener.onLocationButtonClick()) return;
        if (mAppKey == null) return;
        // The button stays off until the request ends.
        mControls.locationButtonSpinner(true);
        LocationRequest.requestCurrentLocation(getContext(), mAppKey, new MapViewLocationListener(this));
    }

    @Override
    public void onLevelSelected(MapInfo mapInfo) {
        if (!mapInfo.getKey().equals(mMapKey)) setMapKey(mapInfo.getKey());
    }

    @Override
    public void onLevelsLoaded() {
    }

    /**
     * Asks whether routes follow accessible paths; the choice is kept, and the directions
     * listener hears when it changed.
     */
    @Override
    public void onAccessibilityButtonClick() {
        boolean accessible = isAccessible(getContext());
        String[] items = {getContext().getString(R.string.mr_accessible_paths_off), getContext().getString(R.string.mr_accessible_paths_on)};
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.mr_accessible_paths)
                .setSingleChoiceItems(items, accessible ? 1 : 0, new AccessiblePathsPreferenceListener(this, accessible))
                .setPositiveButton(android.R.string.ok, new AccessiblePathsChangeListener(this, accessible))
                .show();
    }

    @Override
    public void onOverviewMapButtonClick() {
        mMapRenderer.showWholeMap();
    }

    @Override
    public void onEndButtonClick() {
        setRoute(null, 0);
        if (mDirectionsEventListener != null) mDirectionsEventListener.onDirectionsClosed();
    }

    @Override
    public void onRouteOverviewButtonClick() {
        mMapRenderer.showWholeMap();
    }

    @Override
    public void onRouteResumeButtonClick() {
        showRouteStep(mRouteStep);
        float[] start = mRoute.getSteps().get(mRouteStep).points;
        mMapRenderer.centerOn(start[0], start[1]);
    }

    /**
     * The app hears of directions asked to the selected marker.
     */
    @Override
    public void onDirectionsButtonClick() {
        if (mSelectedMarker != null && mDirectionsEventListener != null) mDirectionsEventListener.onDirectionsClick(mSelectedMarker);
    }

    // Route //

    public Route getRoute() {
        return mRoute;
    }

    /**
     * Shows the route from the given step (one before the first is the first) with its step
     * pager; null ends the route shown.
     */
    public void setRoute(Route route, int stepIndex) {
        mRoute = route;
        mControls.mDirectionsControl.setRoute(route);
        if (route == null) {
            mMapRenderer.setDirectionPath(null);
            mControls.setRouteState(false, false);
            return;
        }
        mControls.setRouteState(true, true);
        mControls.mDirectionsControl.setStepIndex(Math.max(stepIndex, 0));
        showRouteStep(Math.max(stepIndex, 0));
    }

    /**
     * A route kept while the screen was away: it is shown again once the map view has resumed.
     */
    public void restoreRoute(Route route, int stepIndex) {
        post(new SetRouteRunnable(this, route, stepIndex));
    }

    /**
     * Shows the map of the step, with the route's path on it.
     */
    public void showRouteStep(int stepIndex) {
        mRouteStep = stepIndex;
        RouteStep step = mRoute.getSteps().get(stepIndex);
        // A new map gets the route's path on it from setMapKey
        if (!step.getMapKey().equals(mMapKey)) setMapKey(step.getMapKey());
        else mMapRenderer.setDirectionPath(mRoute.getPath(mMapKey));
        mMapRenderer.setDirectionStep(stepIndex);
    }

    @Override
    public void onDirectionsStepChanged(int position) {
        showRouteStep(position);
        if (mDirectionsEventListener != null) mDirectionsEventListener.onRouteStepIndexChange(position);
    }

    // Location //

    /**
     * Shows the location (null clears it); on this map, it turns old when not updated in time.
     */
    public static void setCurrentLocation(MapView mapView, MeridianLocation location) {
        mapView.mUserLocation = location;
        if (mapView.mExpiryTimer != null) mapView.mExpiryTimer.cancel();
        if (location != null && location.getMapKey() != null && location.getMapKey().equals(mapView.mMapKey)) {
            updateLocationState(mapView, location, LocationMarker.State.BLUETOOTH);
            mapView.mExpiryTimer = new LocationExpiryTimer(mapView, LOCATION_EXPIRY_MILLIS, LOCATION_EXPIRY_MILLIS, location);
            mapView.mExpiryTimer.start();
        } else {
            mapView.mMapRenderer.setLocation(null, 0f);
        }
    }

    public static void updateLocationState(MapView mapView, MeridianLocation location, LocationMarker.State state) {
        mapView.mLocationMarker.setState(state);
        if (LocationMarker.fillPaint.getColor() != mapView.mLocationTextureColor) setLocationTextures(mapView);
        mapView.mMapRenderer.setLocation(location, mapView.mLocationMarker.heading);
    }

    /**
     * The location the location button found: its map is shown if it is another one, and the
     * camera goes to it.
     */
    public void updateForLocation(MeridianLocation location) {
        if (!location.getMapKey().equals(mMapKey)) setMapKey(location.getMapKey());
        setCurrentLocation(this, location);
        post(new LocationUpdateRunnable(this, location));
        if (mMapReady.get()) mMapRenderer.centerOn(location.getPoint().x, location.getPoint().y);
    }

    @Override
    public void onLocationUpdate(MeridianLocation location) {
        setCurrentLocation(this, location);
        post(new LocationUpdateRunnable(this, location));
    }

    @Override
    public void onLocationError(Throwable error) {
        LOG.w("No location: %s", error);
    }

    /**
     * Asks the visitor to enable Bluetooth, with a button to the system settings.
     */
    @Override
    public void onEnableBluetoothRequest() {
        if (mEnableRequestDeclined) return;
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.mr_location_no_location_dialog_title)
                .setMessage(R.string.mr_location_no_location_dialog_text_bluetooth)
                .setPositiveButton(R.string.mr_location_goto_settings, new OpenSettingsClickListener(this))
                .setNegativeButton(android.R.string.cancel, new MapViewClickListener(this))
                .show();
    }

    /**
     * The enable request turned down.
     */
    public static void handleDialogClick(MapView mapView) {
        mapView.mEnableRequestDeclined = true;
    }

    @Override
    public void onEnableWiFiRequest() {
    }

    @Override
    public void onEnableGPSRequest() {
    }

    /**
     * The heading of the location marker changed.
     */
    @Override
    public void onMarkerInvalidated(Marker marker, boolean needsQuadRevalidation) {
        if (mUserLocation != null && mMapKey != null && mMapKey.equals(mUserLocation.getMapKey())) {
            mMapRenderer.setLocation(mUserLocation, mLocationMarker.heading);
        }
    }
}
