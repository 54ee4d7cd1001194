package com.valrorio.meridian.internal.report;

import android.os.AsyncTask;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.maps.MapView;

/**
 * Collects what the SDK knew for a problem report: its version and server, the app and the map
 * shown, the visitor's location and the beacons that the location manager heard.
 */
public class CollectLocationDataTask extends AsyncTask<Void, String, Report.Meridian> {

    public interface Listener {
        void onProgress(String status);

        void onResult(Report.Meridian meridian);
    }

    public final MapView mapView;
    public final EditorKey appKey;
    public final MeridianLocationManager locationManager;
    public final Listener listener;
    public final Report.Meridian meridian = new Report.Meridian();

    public CollectLocationDataTask(MapView mapView, EditorKey appKey, MeridianLocationManager locationManager, Listener listener) {
        this.mapView = mapView;
        this.appKey = appKey;
        this.locationManager = locationManager;
        this.listener = listener;
    }

    /**
     * The map view and the beacons heard change on the main thread, so they are read here.
     */
    @Override
    protected void onPreExecute() {
        meridian.appId = appKey == null ? null : appKey.getId();
        meridian.mapId = mapView.getMapKey() == null ? null : mapView.getMapKey().getId();
        meridian.location = mapView.getUserLocation();
        if (locationManager != null) {
            meridian.beacons.addAll(locationManager.heardBeacons.values());
        }
    }

    @Override
    protected Report.Meridian doInBackground(Void... params) {
        publishProgress("Collecting location data...");
        meridian.sdkVersion = Meridian.getShared().getSDKVersion();
        meridian.server = Meridian.getShared().getAPIBaseUri().toString();
        return meridian;
    }

    @Override
    protected void onProgressUpdate(String... status) {
        listener.onProgress(status[0]);
    }

    @Override
    protected void onPostExecute(Report.Meridian result) {
        listener.onResult(result);
    }
}
