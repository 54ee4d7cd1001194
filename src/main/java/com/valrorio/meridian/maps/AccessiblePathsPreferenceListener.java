package com.valrorio.meridian.maps;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

/**
 * Stores the accessible paths choice picked in the dialog (item 0 turns it off, item 1 turns it on)
 * and updates the selected state of the accessibility button.
 */

public class AccessiblePathsPreferenceListener implements DialogInterface.OnClickListener
{
    public final MapView mapView;
    public final boolean accessible;

    public AccessiblePathsPreferenceListener(MapView mapView, boolean accessible)
    {
        this.mapView = mapView;
        this.accessible = accessible;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Any index other than 0 or 1, such as a dialog button, keeps the value passed at
        // construction.
        boolean useAccessiblePaths = accessible;
        if (which == 0)
        {
            useAccessiblePaths = false;
        }
        else if (which == 1)
        {
            useAccessiblePaths = true;
        }
        SharedPreferences.Editor editor = mapView.getContext()
                .getSharedPreferences("Meridian.PreferencesFile", Context.MODE_PRIVATE).edit();
        editor.putBoolean("Meridian.AccessiblePaths", useAccessiblePaths);
        editor.apply();

        // The button mirrors the value just written; apply() updates the in-memory preferences at
        // once and writes to disk later.
        MapView.getToolbar(mapView).getAccessibilityButton().setSelected(useAccessiblePaths);
    }
}
