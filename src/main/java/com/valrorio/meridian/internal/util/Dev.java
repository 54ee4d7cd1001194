/*
 * Answers questions about the device. Static helpers take a Context and tell whether Bluetooth LE
 * is there, whether the scan permission is granted, whether Bluetooth and location services are
 * on, and how the display is rotated. One shared instance keeps the display metrics for
 * dp-to-pixel conversion. get returns null until init has run, and each init call replaces the
 * instance.
 */
package com.valrorio.meridian.internal.util;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

/**
 * Facts about the device: screen density, Bluetooth LE, location services, display rotation.
 */
public final class Dev {

    public static Dev shared;

    public final DisplayMetrics displayMetrics;

    public Dev(Context context) {
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    public static synchronized void init(Context context) {
        shared = new Dev(context.getApplicationContext());
    }

    /**
     * The instance made by {@link #init(Context)}.
     */
    public static Dev get() {
        return shared;
    }

    public int dpToPix(float dp) {
        // Rounds to the nearest pixel: 10 dp at density 1.5 gives 15, and 8 dp at 2.75 gives 22.
        return Math.round(dp * displayMetrics.density);
    }

    public static boolean hasBLE(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Whether the app may scan for beacons: Bluetooth scan permission from Android 12 on, location
     * permission before.
     */
    public static boolean hasBLEPermission(Context context) {
        // S is API 31. From then on BLUETOOTH_SCAN alone is checked, and before it only
        // ACCESS_FINE_LOCATION.
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Null when the system has no Bluetooth service.
        return manager == null ? null : manager.getAdapter();
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        // A device without an adapter counts as Bluetooth off.
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isLocationEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        // From API 28 the system's single location switch decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return manager.isLocationEnabled();
        // Before API 28, either the GPS or the network provider being on counts as location
        // enabled.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * One of the {@code Surface.ROTATION_*} values.
     */
    public static int getDisplayRotation(View view) {
        // Reads the default display through the view's context.
        return ((WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    }
}
