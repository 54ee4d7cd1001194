/*
 * Sends the SDK's map, map-image and placemark requests to a local MeridianApiServer and checks
 * what reaches their listeners. Collector acts as page listener, error listener and completion
 * flag at once. Its send method stores the request, sends it and polls until onComplete. Pages
 * arrive in order, and for each one the request's isLastPage is recorded, so paging can be
 * checked. Every test points the meridian.api.url property at a fresh server and clears it
 * afterwards.
 */
package com.valrorio.meridian.requests;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valrorio.meridian.campaigns.CampaignsServiceTest.await;

import com.android.volley.VolleyError;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.maps.MapInfo.ZoomLevel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class MeridianRequestsTest {

    /**
     * App id shared by every key built in these tests.
     */
    static final String APP = "5025334886137856";
    static final String PLANTA_BAJA = "5629499534213120";

    MeridianApiServer server;

    /** Records what a request hands on, as the SDK's page listeners see it. */
    static class Collector<T> implements MeridianRequest.PageListener<T>, MeridianRequest.ErrorListener {
        /**
         * One entry per onResponse call, in arrival order.
         */
        final List<T> pages = new ArrayList<>();
        /**
         * Runs parallel to pages and holds the value of isLastPage at the moment each page
         * arrived.
         */
        final List<Boolean> lastPages = new ArrayList<>();
        /**
         * Set by send before the request goes out, because onResponse reads it.
         */
        MeridianRequest<T> request;
        Throwable error;
        boolean complete;

        @Override
        public void onResponse(T page) {
            pages.add(page);
            lastPages.add(request.isLastPage());
        }

        @Override
        public void onError(Throwable error) {
            this.error = error;
        }

        @Override
        public void onComplete() {
            complete = true;
        }

        /**
         * The error test awaits complete too, so this relies on onComplete being called after an
         * error as well as after the last page.
         */
        Collector<T> send(MeridianRequest<T> request) throws InterruptedException {
            this.request = request;
            request.sendRequest();
            await("no answer", () -> complete);
            return this;
        }
    }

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
    public void allMapsRequestAnswersTheVenueMapsAndTheMapImageDownloads() throws Exception {
        // As GuideHelper.requestMaps builds it, with the app id as key
        Collector<List<MapInfo>> maps = new Collector<>();
        // One answer brings every map of the venue as a single list.
        maps.send(new AllMapsInfoRequest.Builder().setAppKey(new EditorKey(APP)).setListener(maps).setErrorListener(maps).build());

        assertNull(maps.error);
        assertEquals(1, maps.pages.size());
        MapInfo plantaBaja = maps.pages.get(0).get(0);
        MapInfo primeraPlanta = maps.pages.get(0).get(1);
        assertEquals(EditorKey.forMap(PLANTA_BAJA, APP), plantaBaja.getKey());
        assertEquals("Planta baja", plantaBaja.getName());
        assertEquals(0, plantaBaja.getLevel());
        assertEquals("Primera planta", primeraPlanta.getName());
        assertEquals(1, primeraPlanta.getLevel());
        assertFalse(plantaBaja.isInvalid());
        // Converting ZOOM_LEVEL_ROOM to a scale and back must give the same level.
        assertEquals(ZoomLevel.ZOOM_LEVEL_ROOM, plantaBaja.zoomLevelFromScale(plantaBaja.zoomScaleFromLevel(ZoomLevel.ZOOM_LEVEL_ROOM)));

        Collector<File> image = new Collector<>();
        image.send(new MapImageRequest.Builder().setMapInfo(plantaBaja).setListener(image).setErrorListener(image).build());
        // The downloaded file must match, byte for byte, the image the server serves from
        // stubs/data/meridian/<app>/images.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/data/meridian", APP, "images/planta_baja.png")),
                Files.readAllBytes(image.pages.get(0).toPath()));
    }

    @Test
    public void placemarksOfOneMapArriveOverSeveralPages() throws Exception {
        EditorKey mapKey = EditorKey.forMap(PLANTA_BAJA, APP);
        Collector<List<Placemark>> placemarks = new Collector<>();
        placemarks.send(new PlacemarksRequest.Builder().setMapKey(mapKey).setListener(placemarks).setErrorListener(placemarks).build());

        assertNull(placemarks.error);
        // Two pages: the first is not marked as last and the second is.
        assertEquals(Arrays.asList(false, true), placemarks.lastPages);
        List<Placemark> all = new ArrayList<>();
        placemarks.pages.forEach(all::addAll);
        // Sixteen placemarks in total across both pages.
        assertEquals(16, all.size());
        Placemark sala = all.get(0);
        assertEquals(EditorKey.forPlacemark("5644406560391168", mapKey), sala.getKey());
        assertEquals("Sala de la Ría", sala.getName());
        assertEquals("stadium", sala.getType());
        assertEquals(0xFF1565C0, sala.getColor());
        // Each placemark key takes the requested map key as its parent.
        for (Placemark placemark : all) assertEquals(mapKey, placemark.getKey().getParent());

        // One placemark by id, as PlacemarkMarkerManager asks for it
        Collector<Placemark> one = new Collector<>();
        // This request is keyed by the app, which is the map key's parent, together with the
        // placemark id.
        one.send(new PlacemarkRequest.Builder().setPlacemarkID("5705241014042627").setAppKey(mapKey.getParent()).setListener(one).setErrorListener(one).build());
        assertEquals("Grúa Carola", one.pages.get(0).getName());
    }

    @Test
    public void unknownMapEndsInTheErrorListener() throws Exception {
        Collector<List<Placemark>> placemarks = new Collector<>();
        // Map id "1" is not on the server, so the request fails.
        placemarks.send(new PlacemarksRequest.Builder().setMapKey(EditorKey.forMap("1", APP)).setListener(placemarks).setErrorListener(placemarks).build());

        assertTrue(placemarks.pages.isEmpty());
        // The error is cast to VolleyError to read the HTTP status, 404.
        assertEquals(404, ((VolleyError) placemarks.error).networkResponse.statusCode);
    }
}
