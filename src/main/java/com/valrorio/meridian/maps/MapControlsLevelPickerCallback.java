/*
 * Installs a newly created level picker into the map controls: it stores the picker, puts it alone
 * in its container, selects the current map's level and applies the hide-levels option.
 */
package com.valrorio.meridian.maps;

import android.view.View;

import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;

public class MapControlsLevelPickerCallback implements LevelPickerControl.Factory.Callback {

    public final MapControls mMapControls;

    public MapControlsLevelPickerCallback(MapControls mapControls) {
        mMapControls = mapControls;
    }

    @Override
    public void onLevelPickerCreated(LevelPickerControl levelPickerControl) {

        mMapControls.mLevelPicker = levelPickerControl;
        // Clearing the container first leaves only the new picker in it, even if an earlier picker
        // was added.
        mMapControls.mLevelPickerContainer.removeAllViews();
        mMapControls.mLevelPickerContainer.addView(mMapControls.mLevelPicker);
        // With no selected map yet, the picker keeps its own default selection.
        if(mMapControls.mSelectedMapInfo != null) {
            mMapControls.mLevelPicker.setSelectedLevel(mMapControls.mSelectedMapInfo.getKey());
        }
        mMapControls.mLevelPicker.setVisibility(mMapControls.mMapOptions.HIDE_LEVELS_CONTROL ? View.GONE : View.VISIBLE);

    }
}
