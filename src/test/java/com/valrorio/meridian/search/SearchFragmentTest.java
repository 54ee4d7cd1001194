package com.valrorio.meridian.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.valrorio.meridian.campaigns.CampaignsServiceTest.await;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.MapFragment;
import com.valrorio.meridian.maps.MapOptions;
import com.valrorio.meridian.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {

    static final EditorKey APP = EditorKey.forApp("5025334886137856");

    /** An app's map screen with the SDK's search, showing on the map the place picked. */
    public static class MapScreen extends FragmentActivity implements SearchFragment.OnSearchResultSelectedListener {
        MapFragment map;

        @Override
        public void onSearchResultSelected(DirectionsStartSearchResult result) {
            map.getMapView().showPlacemark(result.getPlacemark());
        }
    }

    MeridianApiServer server;

    @Before
    public void startServer() throws Exception {
        server = MeridianApiServer.start(0);
        System.setProperty("meridian.api.url", server.url());
    }

    @After
    public void stopServer() {
        System.clearProperty("meridian.api.url");
        server.stop();
    }

    @Test
    public void aPlacemarkFoundByNameIsShownOnItsMap() throws Exception {
        MapScreen screen = Robolectric.buildActivity(MapScreen.class).setup().get();
        screen.map = new MapFragment.Builder().setMapKey(EditorKey.forMap("5629499534213120", APP.getId())).setMapOptions(MapOptions.getDefaultOptions()).build();
        SearchFragment search = SearchFragment.newInstance(APP);
        screen.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, screen.map).add(android.R.id.content, search).commitNow();
        MapView mapView = screen.map.getMapView();
        await("map not shown", () -> mapView.mMapReady.get());

        EditText field = search.getView().findViewById(R.id.mr_search_field);
        field.setText("aseo h");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = search.getView().findViewById(R.id.mr_search_results);
        await("nothing found", () -> list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        assertEquals(List.of("Aseo hombres", "Aseo hombres 1"), rows);
        list.performItemClick(null, 1, 0);
        await("map not switched", () -> mapView.mMapReady.get() && mapView.getMapInfo() != null);

        assertEquals("Primera planta", mapView.getMapInfo().getName());
        float[] point = {300, 600};
        MapView.getRenderView(mapView).getTransform().mapPoints(point);
        assertTrue(mapView.getWidth() > 0);
        assertEquals(mapView.getWidth() / 2f, point[0], 1);
        assertEquals(mapView.getHeight() / 2f, point[1], 1);
    }

    @Test
    public void aSearchHandsOnEveryPageOfItsMatchesAndAnUnknownAppAnError() throws Exception {
        List<Placemark> found = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        boolean[] complete = {false};
        Search.Listener listener = new Search.Listener() {
            @Override public void onSearchResult(SearchResponse response) { found.addAll(response.getResults()); }
            @Override public void onSearchComplete() { complete[0] = true; }
            @Override public void onSearchError(Throwable error) { errors.add(error); }
        };
        new Search(APP, "o", listener).start();
        await("search not ended", () -> complete[0]);
        complete[0] = false;
        new Search(EditorKey.forApp("1"), "a", listener).start();
        await("search not ended", () -> complete[0]);

        // More than a page, each placemark with an "o" in its name or type name
        assertTrue(found.size() > MeridianApiServer.PAGE_SIZE);
        for (Placemark placemark : found) {
            assertTrue(placemark.toString(), (placemark.getName() + "\n" + placemark.getTypeName()).toLowerCase().contains("o"));
        }
        assertEquals(1, errors.size());
    }
}
