package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsServiceTest;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControlSearch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelPickerTest {

    static final EditorKey PLANTA_BAJA = EditorKey.forMap("5629499534213120", MapFragmentTest.APP);

    /** The map fragment as its own test shows it. */
    MapFragmentTest map = new MapFragmentTest();

    @Before
    public void startServer() throws Exception {
        map.startServer();
    }

    @After
    public void stopServer() {
        map.stopServer();
    }

    /** The ground floor in a map fragment, as PlanoActivity shows it, with its level picker. */
    LevelPickerControl showPicker(LevelPickerControl.PickerStyle style) throws InterruptedException {
        Meridian.getShared().pickerStyle = style;
        map.showMap(PLANTA_BAJA);
        CampaignsServiceTest.await("no level picker", () -> MapView.getMapControls(map.mapView).mLevelPicker != null);
        map.listener.rendered = false;
        return MapView.getMapControls(map.mapView).mLevelPicker;
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((android.widget.TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        return rows;
    }

    @Test
    public void theSearchablePickerFiltersByTheTextTypedAndAPickLoadsThatMap() throws Exception {
        LevelPickerControlSearch picker = (LevelPickerControlSearch) showPicker(LevelPickerControl.PickerStyle.PICKER_SEARCH);
        ListView list = LevelPickerControlSearch.getListView(picker);

        picker.container.performClick();
        assertEquals(List.of("MUSEO", "Primera planta", "Planta baja"), rows(list));
        LevelPickerControlSearch.getSearchEditText(picker).setText("prim");
        // The filter waits until the typing stops
        assertEquals(3, list.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("MUSEO", "Primera planta"), rows(list));
        list.getAdapter().getView(1, null, list).performClick();
        map.awaitMap();

        assertEquals("Primera planta", map.mapView.getMapInfo().getName());
        assertFalse(picker.isExpanded());
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("5639445604728832", LevelPickerControlSearch.getSelectedLevelId(picker));
    }
}
