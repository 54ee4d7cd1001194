/*
 * Tests TagStream, which follows tag beacons over a socket to a local TagServer and passes updates
 * and removals to its listeners. setUp sets the editor token and turns on the tags edition through
 * reflection, and tearDown undoes the shared settings and stops the stream and server. open starts
 * a server, points meridian.tags.url at it, builds the stream with the Recorder and starts
 * updates. The tests then poll the Recorder's lists or the "TAGS/TagStream" log to check
 * subscriptions, moves, deletions, authentication, reconnects, builder checks and ignored events.
 */
package com.valrorio.meridian.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Sku;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import standin.TagServer;

@RunWith(RobolectricTestRunner.class)
public class TagStreamTest {

    static final EditorKey GROUND_FLOOR = EditorKey.forMap("5629499534213120", "5025334886137856");
    /**
     * MAC addresses of the two tags the server holds on the ground floor.
     */
    static final String WHEELCHAIR = "AC:23:3F:A0:00:01";
    static final String AUDIO_CART = "AC:23:3F:A0:00:02";

    TagServer server;
    TagStream stream;
    final Recorder recorder = new Recorder();

    /** What the stream hands its listener, printed as it comes (on the socket's thread). */
    static class Recorder implements TagStream.Listener {
        /**
         * Each entry is the list passed in a single listener call.
         */
        final List<List<TagBeacon>> updated = new ArrayList<>();
        final List<List<TagBeacon>> removed = new ArrayList<>();

        @Override public synchronized void onTagsUpdated(List<TagBeacon> tags) {
            System.out.println("onTagsUpdated " + tags);
            updated.add(tags);
        }

        @Override public synchronized void onTagsRemoved(List<TagBeacon> tags) {
            System.out.println("onTagsRemoved " + tags);
            removed.add(tags);
        }
    }

    /** The SDK edition with tags, which only a test hands the app. */
    static void holdTagsEdition(boolean tags) throws Exception {
        // Writes the private tags flag of the shared Sku instance directly, because the edition
        // has no setter.
        Field field = Sku.class.getDeclaredField("tags");
        field.setAccessible(true);
        field.setBoolean(Sku.getShared(), tags);
    }

    @Before
    public void setUp() throws Exception {
        // The editor token is what the stream authenticates with, unless a test changes it.
        Meridian.getShared().setEditorToken("ria-editor-token");
        holdTagsEdition(true);
    }

    @After
    public void tearDown() throws Exception {
        // Sku and Meridian are shared singletons, so whatever a test changed would otherwise carry
        // into the next test.
        holdTagsEdition(false);
        Meridian.getShared().customHttpHeaders = null;
        if (stream != null) stream.dispose();
        System.clearProperty("meridian.tags.url");
        if (server != null) server.stop();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms and fails with "time-out" once 20 seconds have passed.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("time-out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    static List<String> titles(List<TagBeacon> tags) {
        return tags.stream().map(TagBeacon::getTitle).collect(Collectors.toList());
    }

    static boolean logged(String message) {
        // Matches the whole log message, not a part of it.
        return ShadowLog.getLogsForTag("TAGS/TagStream").stream().anyMatch(log -> log.msg.equals(message));
    }

    /** Opens the stream on the tag server stand-in, as an app does. */
    TagStream open(TagStream.Builder builder) throws Exception {
        // Each test that calls open gets its own server on a free port.
        server = TagServer.start(0);
        System.setProperty("meridian.tags.url", server.url());
        stream = builder.setListener(recorder).build();
        stream.startUpdatingTags();
        return stream;
    }

    @Test
    public void mapStreamGetsItsTagsThenAMoveAndADeletion() throws Exception {
        open(new TagStream.Builder().addMapKey(GROUND_FLOOR));
        // The first update is the initial list for the subscribed map.
        await(() -> recorder.updated.size() == 1);
        assertEquals(List.of("Silla de ruedas 1", "Carro de audioguías"), titles(recorder.updated.get(0)));

        // The move produces a second update that carries only the moved tag.
        server.move(WHEELCHAIR, 500, 300);
        await(() -> recorder.updated.size() == 2);
        TagBeacon moved = recorder.updated.get(1).get(0);
        assertEquals(WHEELCHAIR, moved.getMac());
        assertEquals(GROUND_FLOOR, moved.getLocation().getMapKey());
        // The app puts the tag on its map
        TagMarker marker = new TagMarker(RuntimeEnvironment.getApplication(), moved);
        // The marker takes its position from the tag's point, which is (500, 300) after the move.
        assertEquals(500f, marker.position[0], 0);
        assertEquals(300f, marker.position[1], 0);
        assertEquals("Silla de ruedas 1", marker.getName());
        assertNotNull(marker.getBitmap());

        server.remove(AUDIO_CART);
        await(() -> recorder.removed.size() == 1);
        assertEquals("Carro de audioguías", recorder.removed.get(0).get(0).getTitle());
        // After the deletion the stream holds only the moved wheelchair.
        assertEquals(List.of(moved), TagStream.getTagBeacons(stream));
    }

    @Test
    public void tagStreamFollowsOneMac() throws Exception {
        // The MAC is given in lowercase, while the server sends it in uppercase, so matching has
        // to ignore case.
        open(new TagStream.Builder().addTagMac(GROUND_FLOOR.getParent(), AUDIO_CART.toLowerCase()));
        await(() -> recorder.updated.size() == 1);
        assertEquals(List.of("Carro de audioguías"), titles(recorder.updated.get(0)));
        // Only the cart's move may count as the second update, since the stream follows the cart
        // alone.
        server.move(WHEELCHAIR, 10, 10);
        server.move(AUDIO_CART, 20, 30);
        await(() -> recorder.updated.size() == 2);
        assertEquals(AUDIO_CART, recorder.updated.get(1).get(0).getMac());
        assertEquals(30f, recorder.updated.get(1).get(0).getLocation().getPoint().y, 0);
    }

    @Test
    public void withoutTheTagsEditionNoStreamOpens() throws Exception {
        holdTagsEdition(false);
        open(new TagStream.Builder().addMapKey(GROUND_FLOOR));
        // There is no event to wait for, so a fixed pause gives the stream time to do anything it
        // would do.
        Thread.sleep(1000);
        assertFalse(TagStream.getAuthenticated(stream).get());
        assertTrue(recorder.updated.isEmpty());
    }

    @Test
    public void badTokenEndsUnauthenticated() throws Exception {
        Meridian.getShared().setEditorToken("wrong-token");
        open(new TagStream.Builder().addMapKey(GROUND_FLOOR));
        await(() -> logged("unauthenticated"));
        assertFalse(TagStream.getAuthenticated(stream).get());
        // A short pause so that a late update would have arrived and failed the check.
        Thread.sleep(300);
        assertTrue(recorder.updated.isEmpty());
    }

    @Test
    public void customHeadersWithoutAuthorizationAuthenticateWithTheEditorToken() throws Exception {
        // Custom headers without an Authorization entry still authenticate with the editor token.
        Meridian.getShared().customHttpHeaders = Map.of("User-Type", "visitor");
        open(new TagStream.Builder().addMapKey(GROUND_FLOOR));
        await(() -> recorder.updated.size() == 1);
        assertTrue(TagStream.getAuthenticated(stream).get());
    }

    @Test
    public void droppedConnectionReconnectsAndSubscribesAgain() throws Exception {
        open(new TagStream.Builder().addMapKey(GROUND_FLOOR));
        await(() -> recorder.updated.size() == 1);
        // The port is the text after the URL's last colon. The server is restarted on that same
        // port so that the client's reconnect finds it.
        int port = Integer.parseInt(server.url().replaceAll(".*:", ""));
        server.stop();
        server = TagServer.start(port);
        await(() -> recorder.updated.size() == 2);
        // Subscribing again after the reconnect delivers the same initial list.
        assertEquals(titles(recorder.updated.get(0)), titles(recorder.updated.get(1)));
        assertTrue(logged("Reconnect attempt"));
        assertTrue(logged("Reconnected"));
    }

    @Test
    public void builderRefusesAStreamItCannotOpen() {
        // A stream with neither a map nor a MAC is refused.
        assertThrows(IllegalStateException.class, () -> new TagStream.Builder().build());
        // Adding a MAC under a different app after a map key throws already in addTagMac, before
        // build.
        assertThrows(IllegalStateException.class, () -> new TagStream.Builder().addMapKey(GROUND_FLOOR)
                .addTagMac(EditorKey.forApp("another-location"), WHEELCHAIR));
        // Without an editor token, build is refused. setUp sets the token again before the next
        // test.
        Meridian.getShared().setEditorToken(null);
        assertThrows(IllegalStateException.class, () -> new TagStream.Builder().addMapKey(GROUND_FLOOR).build());
    }

    @Test
    public void eventsWithoutATagOrListenerReachNobody() throws Exception {
        // Built but never started, so no socket opens and the listener classes are called
        // directly.
        stream = new TagStream.Builder().addMapKey(GROUND_FLOOR).build();
        // Of the two assets, only the one with a MAC is kept.
        new AssetsListener(stream).call(new JSONArray("[{\"mac\": \"" + WHEELCHAIR + "\"}, {\"name\": \"sin MAC\"}]"));
        assertEquals(1, TagStream.getTagBeacons(stream).size());

        // The recorder is added straight to the listeners, because open was not used.
        stream.listeners.add(recorder);
        // An update without a MAC and a delete with an empty object reach no listener and leave
        // the stored beacon untouched.
        new AssetUpdateListener(stream).call(new JSONObject("{\"name\": \"sin MAC\"}"));
        new AssetDeleteListener(stream).call(new JSONObject());
        assertTrue(recorder.updated.isEmpty());
        assertTrue(recorder.removed.isEmpty());
        assertEquals(1, TagStream.getTagBeacons(stream).size());
    }
}
