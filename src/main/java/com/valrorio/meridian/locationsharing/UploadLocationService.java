/*
 * Runs location sharing as an Android service. A start intent carries the app key and a user as
 * JSON; onStartCommand starts a MeridianLocationManager, which calls onLocationUpdate for each
 * position. Each update is checked against cached MapInfo, fetched first when none is cached or
 * the map changed, and processLocation sends a friends request with the position when the user
 * moved far enough or the last sent one is stale. Stopping cancels pending requests and uploads
 * sharing=false, after which ServiceStopResponseListener ends the service. The static running flag
 * and lastLocation live in the class, not the instance, so they outlast a single service object.
 */
package com.valrorio.meridian.locationsharing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.maps.MapInfo;
import com.valrorio.meridian.requests.MapInfoRequest;

import org.json.JSONException;

public class UploadLocationService extends Service implements MeridianLocationManager.LocationUpdateListener {

    /**
     * Shared-preferences file name and key from which a saved user's JSON is read when a stop
     * intent arrives with no user in memory.
     */
    public static final String USER_KEY = "com.valrorio.meridian.services.locationsharing.USER_KEY";
    public static final String PREFS_KEY = "com.valrorio.meridian.services.locationsharing.SHARED_PREFS_KEY";

    public static final MeridianLogger logger = MeridianLogger.forTag("UploadLocationService").andFeature(MeridianLogger.Feature.LOCATION_SHARING);
    public MeridianLocationManager locationManager;

    public MapInfo mapInfo;
    public User user;
    public EditorKey appKey;

    /**
     * Static, so the movement filter in processLocation compares against the last sent position
     * even across service instances.
     */
    public static MeridianLocation lastLocation;
    /**
     * Set by startSharing; cleared by stopSharing when no user is known, or by
     * ServiceStopResponseListener after the sharing-off upload answers. onDestroy reads it to
     * decide whether to stop sharing.
     */
    public static boolean running = false;

    /**
     * Held so stopSharing can cancel requests still in flight.
     */
    public GetFriendsRequest friendsRequest;
    public UploadLocationRequest uploadRequest;

    /**
     * Intents with no action start sharing, STOP_ACTION stops it, and other actions or a null
     * intent do nothing. START_REDELIVER_INTENT asks Android to resend the last intent if the
     * process is killed, so sharing restarts with the same key and user.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (Strings.isNullOrEmpty(intent.getAction())) {
                try {
                    // The user extra is optional; without it a user held from an earlier start is
                    // kept.
                    if (!Strings.isNullOrEmpty(intent.getStringExtra("com.valrorio.meridian.services.locationsharing.USER"))) {
                        user = User.fromJSON(intent.getStringExtra("com.valrorio.meridian.services.locationsharing.USER"));
                    }
                    // Runs only after the user parses, so a JSONException leaves appKey unchanged
                    // and sharing is not started.
                    appKey = (EditorKey) intent.getSerializableExtra("com.valrorio.meridian.services.locationsharing.APP_KEY");
                    startSharing();
                } catch (JSONException e) {
                    logger.e("Error parsing our own JSON", e);
                }
            } else if ("com.valrorio.meridian.services.locationsharing.STOP_ACTION".equals(intent.getAction())) {
                if (LocationSharing.handlesServiceStop()) {
                    // With no user in memory, stopping is first tried as-is with any error
                    // ignored, then tried again after loading the saved user.
                    if (user == null) {
                        try {
                            LocationSharing.shared().stopPostingLocationUpdates(getApplicationContext());
                            stopSelf();
                        } catch (Exception e) {
                            // ignore
                        }
                        try {
                            // When nothing is saved, the "{}" default has no "id", so fromJSON
                            // throws, the error is logged and user stays null.
                            user = User.fromJSON(getApplicationContext().getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE).getString(USER_KEY, "{}"));
                        } catch (JSONException e) {
                            logger.e("Error parsing our own JSON", e);
                        }

                        // LocationSharing gets this service's key and the loaded user before the
                        // second stop attempt.
                        LocationSharing.initWithAppKey(appKey);
                        LocationSharing.shared().setCurrentUser(user);
                        LocationSharing.shared().stopPostingLocationUpdates(getApplicationContext());

                        stopSelf();

                    } else {
                        LocationSharing.shared().stopPostingLocationUpdates(getApplicationContext());
                    }
                } else {
                    // Without LocationSharing handling the stop, the service runs its own stop
                    // sequence.
                    stopSharing();
                }
            }
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onLocationUpdate(MeridianLocation location) {
        // Updates without a map key cannot be placed on a map and are dropped.
        if (location != null && location.getMapKey() != null) {
            // No user means nothing can be uploaded, so the service stops itself.
            if (user == null) {
                stopSharing();
                return;
            }

            // MapInfo is fetched asynchronously when none is cached or the map changed;
            // MapInfoResponseListener then processes this same location, and a failed lookup drops
            // it.
            if (mapInfo == null || !mapInfo.getKey().equals(location.getMapKey())) {
                new MapInfoRequest.Builder()
                        .setMapKey(location.getMapKey())
                        .setListener(new MapInfoResponseListener(this, location))
                        .setErrorListener(new SilentMapInfoErrorListener(this))
                        .build()
                        .sendRequest();
            } else {
                handleLocationFor(this, location);
            }
        }
    }

    /**
     * Precondition: MapInfo must be cached; onLocationUpdate and MapInfoResponseListener make sure
     * of it before calling here.
     */
    private void processLocation(MeridianLocation location) {
        if (mapInfo == null) {
            return;
        }

        if (user == null) {
            stopSharing();
            return;
        }

        // Foreground and background thresholds are in the units returned by distanceTo.
        int filterThreshold = 5;
        if (LocationSharing.shared().getMode() == LocationSharing.Mode.BACKGROUND) {
            filterThreshold = 10;
        }

        // -1 when there is nothing to compare; a map change counts as having moved far enough
        long distance = -1;
        if (lastLocation != null && location != null) {
            // A map change sets distance to exactly the threshold, which passes the >= test below.
            if (lastLocation.getMapKey().getId().equals(location.getMapKey().getId())) {
                distance = Math.round(lastLocation.distanceTo(location));
            } else {
                distance = filterThreshold;
            }
        }
        // Example in foreground (threshold 5): last sent position on the same map 3 away and 10
        // seconds old sends nothing; 7 away sends. In background (threshold 10), 7 away waits
        // until the last position is 30 seconds old.
        if (lastLocation == null ||
                (lastLocation != null && lastLocation.getAgeMillis() >= 30 * 1000) ||
                distance >= filterThreshold) {
            if (location != null) {
                // Replaced before the request goes out, so the filter counts from this send even
                // if the request fails.
                lastLocation = new MeridianLocation(location);
                // Carries the app id, map id and point coordinates as strings; the response
                // refreshes the shared friend list and a failure is only logged.
                friendsRequest = new GetFriendsRequest.Builder()
                        .setAppId(appKey.getId())
                        .setMapId(location.getMapKey().getId())
                        .setX("" + location.getPoint().x)
                        .setY("" + location.getPoint().y)
                        .setListener(new FriendsResponseListener(this))
                        .setErrorListener(new LocationUploadErrorListener(this))
                        .build();
                friendsRequest.sendRequest();
            } else {
                // Clearing lastLocation makes the next non-null location pass the filter at once.
                lastLocation = null;
            }
        }
    }

    /**
     * Requests to enable GPS, Bluetooth or WiFi, and location errors, are ignored; sharing goes on
     * with whatever updates arrive.
     */
    @Override
    public void onEnableGPSRequest() {

    }

    @Override
    public void onEnableBluetoothRequest() {

    }

    @Override
    public void onEnableWiFiRequest() {

    }

    @Override
    public void onLocationError(Throwable e) {

    }

    /**
     * Returning null means clients cannot bind; the service is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The location manager is reused across repeated starts, so a later start intent only calls
     * startListeningForLocation again.
     */
    private void startSharing() {
        if (locationManager == null) {
            locationManager = new MeridianLocationManager(getApplicationContext(), appKey, this);
        }
        locationManager.startListeningForLocation();
        running = true;

        LocationSharing.initWithAppKey(appKey);
        // A current user already set in LocationSharing is kept; the intent's user only fills an
        // empty slot.
        if (LocationSharing.shared().getCurrentUser() == null) {
            LocationSharing.shared().setCurrentUser(user);
        }
        LocationSharing.shared().onServiceStarted();
    }

    /**
     * Listening ends and in-flight requests are cancelled before the sharing-off upload is sent.
     * With a user, stopping finishes asynchronously in ServiceStopResponseListener, and if that
     * upload fails the service keeps running with running still true; without a user it stops at
     * once.
     */
    private void stopSharing() {
        if (locationManager != null) {
            locationManager.stopListeningForLocation();
            locationManager = null;
        }
        if (uploadRequest != null) {
            uploadRequest.cancel();
        }
        if (friendsRequest != null) {
            friendsRequest.cancel();
        }
        if (user != null) {
            uploadRequest = new UploadLocationRequest.Builder()
                    .setUser(user)
                    .setSharing(false)
                    .setListener(new ServiceStopResponseListener(this))
                    .setErrorListener(new ServiceStopErrorListener(this))
                    .build();
            uploadRequest.sendRequest();
        } else {
            running = false;
            this.stopSelf();
            LocationSharing.initWithAppKey(appKey);
            LocationSharing.shared().onServiceStopped();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // When LocationSharing handles stopping, or the service has stopped already, destroying the
        // service sends no sharing=false upload.
        if (!LocationSharing.handlesServiceStop() && running) {
            stopSharing();
        }
    }

    /**
     * Builds the start intent: no action, the app key as a Serializable extra and the user as
     * JSON. A null user leaves the extra out, so onStartCommand keeps any user it already holds.
     */
    public static Intent getIntent(Context context, EditorKey appKey, User user) {
        Intent intent = new Intent(context, UploadLocationService.class);
        intent.putExtra("com.valrorio.meridian.services.locationsharing.APP_KEY", appKey);
        if (user != null) {
            intent.putExtra("com.valrorio.meridian.services.locationsharing.USER", user.toJSON());
        }
        return intent;
    }

    public static boolean isRunning() {
        return running;
    }

    /**
     * Static bridge that lets listener classes reach the private processLocation.
     */
    public static void handleLocationFor(UploadLocationService service, MeridianLocation location) {
        service.processLocation(location);
    }

    public static MeridianLogger getLogger() {
        return logger;
    }
}
