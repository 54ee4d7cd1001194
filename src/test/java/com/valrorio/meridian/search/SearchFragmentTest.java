/*
 * Checks the SDK's search both through SearchFragment inside an activity and through the Search
 * class on its own, against a local MeridianApiServer. The activity receives the picked result
 * through OnSearchResultSelectedListener. The fragment's field, its search action and its result
 * list are driven the way a user would. The direct search gathers results, completion and errors
 * through a Search.Listener. Each test points the meridian.api.url property at a fresh server and
 * clears it afterwards.
 */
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

    /** An app's screen with the SDK's search, keeping the place picked. */
    public static class SearchScreen extends FragmentActivity implements SearchFragment.OnSearchResultSelectedListener {
        /**
         * Set only when the fragment reports a selection, and null until then.
         */
        DirectionsStartSearchResult picked;

        @Override
        public void onSearchResultSelected(DirectionsStartSearchResult result) {
            picked = result;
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
    public void aPlacemarkFoundByNameGoesToTheActivity() throws Exception {
        SearchScreen screen = Robolectric.buildActivity(SearchScreen.class).setup().get();
        SearchFragment search = SearchFragment.newInstance(APP);
        // commitNow creates the fragment's view at once, so its field and list can be looked up
        // right away.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();

        EditText field = search.getView().findViewById(R.id.mr_search_field);
        field.setText("aseo h");
        // The IME search action starts the search, just as the keyboard's search key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ListView list = search.getView().findViewById(R.id.mr_search_results);
        await("nothing found", () -> list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        // Each row is built with a null convertView and read as a TextView to collect the shown
        // names in order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        assertEquals(List.of("Aseo hombres", "Aseo hombres 1"), rows);
        // Position 1 picks the second row, "Aseo hombres 1".
        list.performItemClick(null, 1, 0);

        assertEquals("Aseo hombres 1", screen.picked.getPlacemark().getName());
        // The picked placemark's parent key is the map it lies on.
        assertEquals("5639445604728832", screen.picked.getPlacemark().getKey().getParent().getId());
    }

    @Test
    public void aSearchHandsOnEveryPageOfItsMatchesAndAnUnknownAppAnError() throws Exception {
        List<Placemark> found = new ArrayList<>();
        List<Throwable> errors = new ArrayList<>();
        // A one-element array lets the anonymous listener change the flag.
        boolean[] complete = {false};
        Search.Listener listener = new Search.Listener() {
            @Override public void onSearchResult(SearchResponse response) { found.addAll(response.getResults()); }
            @Override public void onSearchComplete() { complete[0] = true; }
            @Override public void onSearchError(Throwable error) { errors.add(error); }
        };
        new Search(APP, "o", listener).start();
        await("search not ended", () -> complete[0]);
        // Reset so that the second await waits for the second search rather than passing at once.
        complete[0] = false;
        // An unknown app gives the single error counted below, and onSearchComplete must still
        // follow for the await to end.
        new Search(EditorKey.forApp("1"), "a", listener).start();
        await("search not ended", () -> complete[0]);

        // More than a page, each placemark with an "o" in its name or type name
        assertTrue(found.size() > MeridianApiServer.PAGE_SIZE);
        for (Placemark placemark : found) {
            // The match ignores case and counts a hit in either the name or the type name, so
            // "Oficina" or a type name holding an "o" both pass.
            assertTrue(placemark.toString(), (placemark.getName() + "\n" + placemark.getTypeName()).toLowerCase().contains("o"));
        }
        assertEquals(1, errors.size());
    }
}
