/*
 * Robolectric tests of LocationSharing, its UploadLocationService and UploadLocationJob against a
 * local API server, whose server.sharing part holds the users, friendships and photos the tests
 * inspect. setUp initialises the shared instance with APP, sets user "ane" with password "txalupa"
 * and registers the Recorder as listener; tearDown clears the static instance and the service's
 * static flags. Posting starts from a queued scan of beacon 0x13: startPostingLocationUpdates asks
 * for the service and schedules the job, and whichever runs uploads the location and hands the
 * friends list to the listeners.
 */
package com.valrorio.meridian.locationsharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.job.JobScheduler;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.LocationTest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import standin.MeridianApiServer;

@RunWith(RobolectricTestRunner.class)
public class LocationSharingTest {

    static final EditorKey APP = EditorKey.forApp("5025334886137856");

    MeridianApiServer server;
    Application app;
    BluetoothAdapter adapter;
    LocationSharing sharing;
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh Recorder, used both as
     * listener and as callback.
     */
    final Recorder recorder = new Recorder();

    /** What LocationSharing hands on to its listeners and to a callback. */
    @SuppressWarnings("rawtypes")
    static class Recorder implements LocationSharing.Listener, LocationSharing.Callback {
        final List<List<Friend>> friendLists = new ArrayList<>();
        final List<Object> results = new ArrayList<>();
        /**
         * May hold null; a refused removal reports an error with no exception.
         */
        final List<LocationSharingException> errors = new ArrayList<>();
        int started;
        int stopped;

        @Override public void onFriendsUpdated(List<Friend> friends) { friendLists.add(friends); }
        @Override public void onPostingLocationUpdatesStarted() { started++; }
        @Override public void onPostingLocationUpdatesStopped() { stopped++; }
        @Override public void onSuccess(Object result) { results.add(result); }
        @Override public void onError(LocationSharingException e) { errors.add(e); }
    }

    @Before
    public void setUp() throws Exception {
        server = MeridianApiServer.start(0);
        System.setProperty("meridian.api.url", server.url());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        LocationSharing.initWithAppKey(APP);
        sharing = LocationSharing.shared();
        sharing.setCurrentUser(user("ane", "txalupa"));
        sharing.addListener(recorder);
    }

    @After
    public void tearDown() {
        // The shared instance is a static field, cleared here so the next test's initWithAppKey
        // starts anew.
        LocationSharing.shared = null;
        UploadLocationService.running = false;
        UploadLocationService.lastLocation = null;
        System.clearProperty("meridian.api.url");
        server.stop();
    }

    static User user(String key, String password) {
        // The full name is the key, so users are told apart by key alone.
        User user = new User();
        user.setKey(key);
        user.setFullName(key);
        user.setPassword(password);
        return user;
    }

    static List<String> keys(List<Friend> friends) {
        return friends.stream().map(User::getKey).collect(Collectors.toList());
    }

    /** Starts posting by the steamboat's beacon. */
    void postByTheSteamboat() {
        // Beacon 0x13 at -60 is the one LocationTest locates on map 5629499534213120 at (650,
        // 200).
        ScanResult heard = new ScanResult(adapter.getRemoteDevice("D0:0B:EA:C0:00:13"), ScanRecord.parseFromBytes(LocationTest.iBeacon(0x13)), -60, 0);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(heard);
        sharing.startPostingLocationUpdates(app);
    }

    /** Starts posting, as Android would start the service that LocationSharing asks for. */
    ServiceController<UploadLocationService> startPosting() {
        postByTheSteamboat();
        // startPostingLocationUpdates only asks for the service; the intent Robolectric records is
        // used to build it, and create() then startCommand(0, 1) run it with start id 1.
        return Robolectric.buildService(UploadLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }

    /** Ane's location by the steamboat is on the API, and her friends have been handed on. */
    void assertUploadedByTheSteamboat() throws InterruptedException {
        // Waits for the first friends list; by then the location must already be on the API.
        await(() -> !recorder.friendLists.isEmpty());
        JsonObject location = server.sharing.users.get("ane").getAsJsonObject("location");
        assertEquals("5629499534213120", location.get("map_id").getAsString());
        assertEquals(650, location.get("x").getAsDouble(), 0);
        assertEquals(200, location.get("y").getAsDouble(), 0);
        // Friends come in the order jon, miren.
        assertEquals(List.of("jon", "miren"), keys(recorder.friendLists.get(0)));
    }

    void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // Each pass idles the main looper and sleeps 10 ms; past 10 s the assertion fails
            // listing the errors received.
            assertTrue("time-out; errors " + recorder.errors, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void theServiceUploadsTheUsersLocationAndHandsOnTheFriends() throws Exception {
        startPosting();
        assertTrue(UploadLocationService.isRunning());
        // onPostingLocationUpdatesStarted is called once for one start.
        assertEquals(1, recorder.started);
        assertUploadedByTheSteamboat();
    }

    @Test
    public void theJobThatPostingSchedulesUploadsTheUsersLocation() throws Exception {
        postByTheSteamboat();
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // Posting also schedules the job under JOB_ID with UploadLocationJob as its service.
        assertEquals(UploadLocationJob.class.getName(), scheduler.getPendingJob(UploadLocationJob.JOB_ID).getService().getClassName());

        // onStartJob is called directly with null parameters, without JobScheduler running it.
        Robolectric.setupService(UploadLocationJob.class).onStartJob(null);
        assertUploadedByTheSteamboat();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theFriendsListHoldsTheLocationsThatFriendsShare() throws Exception {
        sharing.getFriends(recorder);
        await(() -> !recorder.results.isEmpty());

        List<Friend> friends = (List<Friend>) recorder.results.get(0);
        assertEquals(List.of("jon", "miren"), keys(friends));
        // jon shares no location; miren shares map 5639445604728832 at (350, 240).
        assertNull(friends.get(0).getLocation());
        assertEquals(EditorKey.forMap("5639445604728832", APP.getId()), friends.get(1).getLocation().getMapKey());
        assertEquals(new PointF(350, 240), friends.get(1).getLocation().getPoint());
    }

    @Test
    public void removingAFriendEndsTheFriendshipOnBothSides() throws Exception {
        Friend jon = new Friend();
        jon.setKey("jon");
        sharing.removeFriend(jon, recorder);
        await(() -> !recorder.results.isEmpty());
        // Friendships are compared as JSON text: ane keeps miren only and jon's list is empty.
        assertEquals("[\"miren\"]", server.sharing.users.get("ane").get("friends").toString());
        assertEquals("[]", server.sharing.users.get("jon").get("friends").toString());

        // No longer friends: refused, with no error to tell.
        sharing.removeFriend(jon, recorder);
        await(() -> !recorder.errors.isEmpty());
        assertNull(recorder.errors.get(0));
    }

    @Test
    public void aUserWithABlankNameHasNoInitials() {
        User user = user("ane", "txalupa");
        user.setFullName(" ");
        // A blank name yields empty initials, yet a bitmap of the requested 40 width is still
        // drawn.
        assertEquals("", user.getInitials());
        assertEquals(40, user.getInitialsBitmap(40, 40, 12, 0xFF157DFB).getWidth());
    }

    @Test
    public void aPhotoUploadBecomesTheUsersImage() throws Exception {
        // The path is relative to the working directory, made absolute for Uri.fromFile.
        sharing.uploadUserPhoto(app, Uri.fromFile(new File("stubs/data/backend/media/obra.png").getAbsoluteFile()), recorder);
        await(() -> !recorder.results.isEmpty());

        // A JPEG scaled to 500 px, whole after the multipart body is taken apart.
        assertEquals(500, ImageIO.read(new ByteArrayInputStream(server.sharing.photos.get("ane"))).getWidth());
        // The user's image_url points at the server's image endpoint for ane.
        assertEquals(server.url() + "/api/sharing/users/ane/image", server.sharing.users.get("ane").get("image_url").getAsString());
    }

    @Test
    public void logoutStopsTheService() throws Exception {
        ServiceController<UploadLocationService> service = startPosting();
        await(() -> !recorder.friendLists.isEmpty());

        sharing.logout(app, recorder);
        // logout sends the service another start intent, run here with start id 2 as Android would
        // deliver it.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Waits for both the logout callback and the service to report it is no longer running.
        await(() -> !recorder.results.isEmpty() && !UploadLocationService.isRunning());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(sharing.getCurrentUser());
        // Logout removes ane's location on the API, counts one stop and cancels the scheduled job.
        assertFalse(server.sharing.users.get("ane").has("location"));
        assertEquals(1, recorder.stopped);
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(UploadLocationJob.JOB_ID));

        // Once stopped, the service's end tells the API nothing more.
        UploadLocationRequest stop = service.get().uploadRequest;
        service.destroy();
        // uploadRequest is read before destroy() and must be the same object after, so destroying
        // sends no further request.
        assertSame(stop, service.get().uploadRequest);
    }

    @Test
    public void withNoUserTheServiceStopsAtTheFirstLocationAndSendsNothing() throws Exception {
        sharing.setCurrentUser(null);
        ServiceController<UploadLocationService> service = startPosting();
        await(() -> recorder.stopped > 0);
        // A further 300 ms of idling gives any late work time to show before the checks.
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);

        assertFalse(UploadLocationService.isRunning());
        assertEquals(1, recorder.stopped);
        // Neither map info nor the friends request was made, so nothing went to the API.
        assertNull(service.get().mapInfo);
        assertNull(service.get().friendsRequest);
    }

    @Test
    public void wrongCredentialsAreRefusedWithTheApisMessage() throws Exception {
        // The wrong password "zubia" must be refused with the message text the API returns.
        sharing.setCurrentUser(user("ane", "zubia"));
        sharing.getFriends(recorder);
        await(() -> !recorder.errors.isEmpty());
        assertEquals("Wrong credentials for ane", recorder.errors.get(0).getMessage());
    }
}
