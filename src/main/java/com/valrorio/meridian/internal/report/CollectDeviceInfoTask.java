/*
 * Gathers device, app, screen, Bluetooth and location facts into a Report.Device on a background
 * thread, then hands a status string and the result to the listener on the main thread.
 */
package com.valrorio.meridian.internal.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;

import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.maps.MapView;

/**
 * Collects the device's facts for a problem report: model, Android version, the app, the screen
 * and whether Bluetooth and location are on.
 */
public class CollectDeviceInfoTask extends AsyncTask<Void, String, Report.Device> {

    public interface Listener {
        void onProgress(String status);

        void onResult(Report.Device device);
    }

    public final Context context;
    public final MapView mapView;
    public final Listener listener;

    public CollectDeviceInfoTask(Context context, MapView mapView, Listener listener) {
        // Keeps only the application context, so the task does not hold on to the caller's
        // activity while it runs.
        this.context = context.getApplicationContext();
        this.mapView = mapView;
        this.listener = listener;
    }

    @Override
    protected Report.Device doInBackground(Void... params) {
        // Passed through onProgressUpdate to listener.onProgress on the main thread.
        publishProgress("Collecting device info...");
        Report.Device device = new Report.Device();
        device.manufacturer = Build.MANUFACTURER;
        device.model = Build.MODEL;
        device.osVersion = Build.VERSION.RELEASE;
        device.apiLevel = Build.VERSION.SDK_INT;
        device.app = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Name then code, so versionName 2.1 with versionCode 45 gives "2.1 (45)".
            device.appVersion = info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back rather than failing the whole report when the package lookup throws.
            device.appVersion = "Unknown";
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Pixel sizes in the current orientation.
        device.screenWidth = metrics.widthPixels;
        device.screenHeight = metrics.heightPixels;
        device.rotation = Dev.getDisplayRotation(mapView);
        device.bluetoothEnabled = Dev.isBluetoothEnabled(context);
        device.locationEnabled = Dev.isLocationEnabled(context);
        return device;
    }

    @Override
    protected void onProgressUpdate(String... status) {
        listener.onProgress(status[0]);
    }

    @Override
    protected void onPostExecute(Report.Device device) {
        // Runs on the main thread and is skipped if the task was cancelled.
        listener.onResult(device);
    }
}
