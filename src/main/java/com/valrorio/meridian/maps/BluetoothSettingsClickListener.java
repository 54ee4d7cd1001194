/*
 * Dialog button handler that opens the system Bluetooth settings screen, started from the owning
 * location listener's map view context; the button index is ignored.
 */
package com.valrorio.meridian.maps;

import android.content.DialogInterface;
import android.content.Intent;

public class BluetoothSettingsClickListener implements DialogInterface.OnClickListener {
    public final MapViewLocationListener owner;

    public BluetoothSettingsClickListener(MapViewLocationListener owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        owner.mapView.getContext().startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
    }
}
