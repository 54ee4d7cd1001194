/*
 * Robolectric tests of the floor picker controls. They cover the searchable picker inside a
 * running map fragment, the searchable picker built directly from a list of maps, and the width of
 * the open floor list. The tests borrow a MapFragmentTest instance for its local API server, its
 * map view and listener, and its showMap and awaitMap helpers, so setup and teardown must delegate
 * to it. showPicker sets the picker style, shows the ground floor, waits for the picker, then
 * clears the rendered flag so that a later awaitMap waits for the next map.
 */
package com.valrorio.meridian.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.campaigns.CampaignsServiceTest;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControlFloorList;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControlSearch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LevelPickerTest {

    /**
     * Key of the ground-floor map these tests open; its app id comes from MapFragmentTest so both
     * classes read the same served data.
     */
    static final EditorKey PLANTA_BAJA = EditorKey.forMap("5629499534213120", MapFragmentTest.APP);

    /** The map fragment as its own test shows it. */
    MapFragmentTest map = new MapFragmentTest();

    /**
     * The helper also points the SDK's API URL system property at the new server, and stopServer
     * clears it, so the two must stay paired.
     */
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
        // Set on the shared instance before showMap, so the style is already in place when the
        // fragment's controls are created.
        Meridian.getShared().pickerStyle = style;
        map.showMap(PLANTA_BAJA);
        // The picker may not exist right after the first render, so the test polls for it instead
        // of reading it once.
        CampaignsServiceTest.await("no level picker", () -> MapView.getMapControls(map.mapView).mLevelPicker != null);
        // Cleared so that an awaitMap after a pick waits for the chosen map's render instead of
        // returning at once on the ground floor's.
        map.listener.rendered = false;
        return MapView.getMapControls(map.mapView).mLevelPicker;
    }

    /**
     * Asks the adapter for every row's view with no recycled view and collects its text, heading
     * rows included; each row view must be a TextView or the cast throws.
     */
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

        // Expanding the picker shows the building heading in capitals followed by its two floors.
        picker.container.performClick();
        assertEquals(List.of("MUSEO", "Primera planta", "Planta baja"), rows(list));
        LevelPickerControlSearch.getSearchEditText(picker).setText("prim");
        // The filter waits until the typing stops
        assertEquals(3, list.getAdapter().getCount());
        // Advancing the main looper's clock by a second runs the delayed filter: "prim" keeps the
        // first floor and its heading but drops the ground floor.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("MUSEO", "Primera planta"), rows(list));
        // Position 1 is the floor row under the heading; clicking it loads that map, which
        // awaitMap detects through the flag cleared in showPicker.
        list.getAdapter().getView(1, null, list).performClick();
        map.awaitMap();

        assertEquals("Primera planta", map.mapView.getMapInfo().getName());
        assertFalse(picker.isExpanded());
        assertEquals(View.GONE, list.getVisibility());
        // The selected level id is the first floor's map id, the same one used for PRIMERA_PLANTA
        // in the other tests.
        assertEquals("5639445604728832", LevelPickerControlSearch.getSelectedLevelId(picker));
    }

    @Test
    public void aMapWithoutABuildingIsLeftOutOfASearchThatMissesIt() throws Exception {
        // One map has a group, listed under its name in capitals, and one has none; "prim" matches
        // only the grouped floor, so nothing of the groupless map is listed.
        List<MapInfo> maps = List.of(
                MapInfo.fromJSON(new JSONObject("{\"id\": \"1\", \"location\": \"" + MapFragmentTest.APP + "\", \"name\": \"Primera planta\", \"group\": {\"id\": \"2\", \"name\": \"Museo\"}}")),
                MapInfo.fromJSON(new JSONObject("{\"id\": \"3\", \"location\": \"" + MapFragmentTest.APP + "\", \"name\": \"Jardín\"}")));
        // Built directly rather than through a map fragment, so no server request or map load is
        // involved; the buildings threshold comes from the shared instance.
        LevelPickerControlSearch picker = new LevelPickerControlSearch(RuntimeEnvironment.getApplication(), maps, Meridian.getShared().getBuildingsThreshold());

        LevelPickerControlSearch.getSearchEditText(picker).setText("prim");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("MUSEO", "Primera planta"), rows(LevelPickerControlSearch.getListView(picker)));
    }

    /**
     * Native graphics measure real glyph bounds, and the xxhdpi qualifier fixes the density, so
     * the row padding in pixels is the same on every run.
     */
    @Test
    @Config(qualifiers = "xxhdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOpenFloorListIsAsWideAsItsLongestLabelNeeds() throws Exception {
        // A map with only a level label, so the single row shows that label.
        MapInfo floor = MapInfo.fromJSON(new JSONObject("{\"id\": \"1\", \"location\": \"" + MapFragmentTest.APP + "\", \"level_label\": \"Entreplanta\"}"));
        LevelPickerControlFloorList picker = new LevelPickerControlFloorList(RuntimeEnvironment.getApplication(), null, List.of(floor), null);
        new RelativeLayout(RuntimeEnvironment.getApplication()).addView(picker);
        picker.setExpanded(true);

        ListView list = LevelPickerControlFloorList.getListView(picker);
        TextView row = (TextView) list.getAdapter().getView(0, null, list);
        Rect text = new Rect();
        // 11 is the length of "Entreplanta", so the whole label is measured.
        row.getPaint().getTextBounds("Entreplanta", 0, 11, text);
        // Expected width is the label's measured width plus the row's left and right padding; a
        // 200 px label with 30 px padding on each side would give 260.
        assertEquals(text.width() + row.getPaddingLeft() + row.getPaddingRight(), LevelPickerControlFloorList.getContainer(picker).getLayoutParams().width);
    }
}
