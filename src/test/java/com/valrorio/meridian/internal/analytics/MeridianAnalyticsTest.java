/*
 * Robolectric tests that drive MeridianAnalytics against a local API server and an analytics
 * collector, both started for each test and reached through the meridian.api.url and
 * meridian.analytics.url system properties. startServers empties the event queue, drops the access
 * token and org id and sets APP as the location id, and stopServers undoes this, so no test sees
 * another's events or token. queued() counts the events still held in the Keen client's store.
 * Tests poll that count together with what the collector has received to tell when an event has
 * been queued, sent or dropped.
 */
package com.valrorio.meridian.internal.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.valrorio.meridian.campaigns.CampaignsServiceTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;

import com.google.android.gms.analytics.Tracker;
import com.google.gson.JsonObject;
import com.valrorio.meridian.Meridian;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.AnalyticsCollector;
import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class MeridianAnalyticsTest {

    /**
     * Set as the location id in startServers and expected back both in the payload's
     * context.meridian.locationId and in the tracker hit's &cd1 key.
     */
    static final String APP = "5025334886137856";

    MeridianApiServer api;
    AnalyticsCollector collector;

    @Before
    public void startServers() throws Exception {
        // Each server starts on port 0 and its address is read back through url(), so the
        // properties below point at wherever it listens.
        api = MeridianApiServer.start(0);
        collector = AnalyticsCollector.start(0);
        System.setProperty("meridian.api.url", api.url());
        System.setProperty("meridian.analytics.url", collector.url());
        // Analytics started with the SDK's configuration (App.onCreate); a new session for this app
        MeridianAnalytics.clearAllEvents();
        // A null org id is the case in which the API grants a token; the conflict test sets one to
        // have the token refused.
        MeridianAnalytics.setAccessToken(null);
        MeridianAnalytics.setOrgId(null);
        MeridianAnalytics.setLocationId(APP);
    }

    @After
    public void stopServers() {
        // Analytics state is reset first, then the properties are cleared, so a later test cannot
        // reach a server that has been stopped.
        MeridianAnalytics.setLocationId(null);
        System.clearProperty("meridian.analytics.url");
        System.clearProperty("meridian.api.url");
        collector.stop();
        api.stop();
    }

    /** The events that the Keen client holds, not yet sent. */
    static int queued() {
        int count = 0;
        try {
            // Sums the handles of every collection under project "fake_project_id", the project
            // the first test expects the collector to report; getHandles throws IOException, which
            // is wrapped so that callers, the await conditions among them, need not declare it.
            for (List<Object> handles : MeridianAnalytics.getKeenClient().getEventStore().getHandles("fake_project_id").values()) count += handles.size();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return count;
    }

    @Test
    public void sessionStartReachesTheCollectorWithItsCollectionPayloadAndToken() throws Exception {
        // The process lifecycle as Android starts it from the manifest; the app comes to the front
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class);
        // setup() takes the activity to resumed, which the process lifecycle reports as the app
        // coming to the front; the wait needs both a token and exactly one queued event.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await("session_start queued", () -> MeridianAnalytics.getAccessToken() != null && queued() == 1);
        // and goes to the back
        activity.pause().stop();
        // Advances the main looper's clock past the delay the process lifecycle waits before
        // reporting the app as stopped; until then the queued session_start is not sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await("session_start sent", () -> !collector.events("lifecycle").isEmpty() && queued() == 0);

        AnalyticsCollector.Event event = collector.events("lifecycle").get(0);
        // The collector must receive the token that MeridianAnalytics holds now, and the project
        // id that queued() reads from.
        assertEquals(MeridianAnalytics.getAccessToken(), event.token());
        assertEquals("fake_project_id", event.project());
        JsonObject payload = event.body().getAsJsonObject("payload");
        assertEquals("session_start", payload.get("eventType").getAsString());
        assertEquals("Session Start", payload.get("label").getAsString());
        assertEquals("Lifecycle Events", payload.get("category").getAsString());
        assertEquals("lifecycle", event.body().get("collection").getAsString());
        assertEquals("com.valrorio.meridian/collections/lifecycle/v1.collection.schema.json", event.body().get("schema").getAsString());
        assertEquals(APP, event.body().getAsJsonObject("context").getAsJsonObject("meridian").get("locationId").getAsString());
    }

    @Test
    @Config(qualifiers = "ar")
    public void eventsPostedTogetherReachTheCollectorWithTheirOwnCollectionAndLatinDigits() throws Exception {
        // Both are posted before the background queue runs, on a device in Arabic
        List<Runnable> queue = new ArrayList<>();
        // AsyncTasks are collected instead of run, so both log calls are posted before either
        // background task starts; they then run in order on this thread.
        ShadowPausedAsyncTask.overrideExecutor(queue::add);
        MeridianAnalytics.logScreenEvent("campaignDetails");
        MeridianAnalytics.logSearchEvent("aseo");
        queue.forEach(Runnable::run);
        // Fetches a token and sends; each collection must hold exactly one event, so two events
        // queued together are still split by their own collection.
        MeridianAnalytics.setAccessTokenAndSendEvent(true);
        await("events sent", () -> collector.events("screenviews").size() == 1 && collector.events("search").size() == 1);

        JsonObject screen = collector.events("screenviews").get(0).body();
        assertEquals("screenviews", screen.get("collection").getAsString());
        assertEquals("search", collector.events("search").get(0).body().get("collection").getAsString());
        // Java's \d matches only ASCII 0-9 unless UNICODE_CHARACTER_CLASS is set, so under the ar
        // qualifier a timestamp written with Arabic-Indic digits would fail this ISO-8601 UTC
        // pattern with milliseconds.
        assertTrue(screen.getAsJsonObject("context").get("timestamp").getAsString().matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}\\.\\d{3}Z"));
    }

    @Test
    public void conflictOnTheAccessTokenClearsTheQueuedEvents() throws Exception {
        MeridianAnalytics.logScreenEvent("campaignDetails");
        await("screen view queued", () -> queued() == 1);
        // The API answers 409: the location is not of this organization
        MeridianAnalytics.setOrgId("otra");
        MeridianAnalytics.setAccessTokenAndSendEvent(true);
        await("queue cleared", () -> queued() == 0);
        // After the conflict the token stays null and the queued screen view is dropped, not sent.
        assertNull(MeridianAnalytics.getAccessToken());
        assertTrue(collector.events("screenviews").isEmpty());
    }

    @Test
    public void screensReachTheGoogleAnalyticsTrackerAndWithAnalyticsOffNothingIsSent() throws Exception {
        Tracker tracker = MeridianAnalytics.getTrackerById("UA-XXXXXXXX-X");
        MeridianAnalytics.screen("campaignDetails");
        // tracker.hits records each hit as a map; the last entry is the one screen() just sent.
        Map<String, String> hit = tracker.hits.get(tracker.hits.size() - 1);
        assertEquals("screenview", hit.get("&t"));
        assertEquals("campaignDetails", hit.get("&cd"));
        assertEquals(APP, hit.get("&cd1"));

        // Counts the hits so far; with analytics off, none of the three calls below may add a hit,
        // queue an event or fetch a token.
        int hits = tracker.hits.size();
        Meridian.getShared().useAnalytics = false;
        MeridianAnalytics.screen("campaignDetails");
        MeridianAnalytics.logScreenEvent("campaignDetails");
        MeridianAnalytics.setAccessTokenAndSendEvent(true);
        // Nothing positive marks the end of the work, so a fixed wait lets background tasks run
        // and idle() then drains what they posted to the main thread.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(hits, tracker.hits.size());
        assertEquals(0, queued());
        assertNull(MeridianAnalytics.getAccessToken());
        assertTrue(collector.events.isEmpty());
    }
}
