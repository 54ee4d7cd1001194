package com.valrorio.meridian.locationsharing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.android.volley.VolleyError;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Location sharing among the users of an app. While posting is on, UploadLocationService sends
 * the current user's location and hands on the friends' locations to the listeners. The user's
 * friends can also be listed on demand or removed, and the user's photo uploaded; logging out
 * stops posting.
 * {@link #initWithAppKey(EditorKey)} sets up the shared instance.
 */
public class LocationSharing {

    /**
     * In the background the service sends a new location only after a longer move.
     */
    public enum Mode {
        FOREGROUND,
        BACKGROUND
    }

    public interface Callback<T> {
        void onSuccess(T result);

        /**
         * The error, or null when the API refused without one.
         */
        void onError(LocationSharingException e);
    }

    public interface Listener {
        void onFriendsUpdated(List<Friend> friends);

        void onPostingLocationUpdatesStarted();

        void onPostingLocationUpdatesStopped();
    }

    public static LocationSharing shared;

    public final EditorKey appKey;
    public User currentUser;
    public Mode mode = Mode.FOREGROUND;
    public final List<Listener> listeners = new ArrayList<>();

    public LocationSharing(EditorKey appKey) {
        this.appKey = appKey;
    }

    /**
     * Sets up the shared instance for the app's key, once; later calls keep it.
     */
    public static void initWithAppKey(EditorKey appKey) {
        if (shared == null) {
            shared = new LocationSharing(appKey);
        }
    }

    /**
     * The shared instance, or null before {@link #initWithAppKey(EditorKey)}.
     */
    public static LocationSharing shared() {
        return shared;
    }

    /**
     * Whether LocationSharing stops the upload service itself. It does not: the service stops on
     * its STOP_ACTION, once the API knows that the user no longer shares.
     */
    public static boolean handlesServiceStop() {
        return false;
    }

    /**
     * The error with the API's message ({"error": ...}) when its answer has one.
     */
    public static LocationSharingException toSharingException(LocationSharing sharing, Throwable error) {
        if (error instanceof VolleyError && ((VolleyError) error).networkResponse != null) {
            try {
                JSONObject answer = new JSONObject(new String(((VolleyError) error).networkResponse.data, StandardCharsets.UTF_8));
                return new LocationSharingException(answer.getString("error"), error);
            } catch (JSONException e) {
                // Not an answer of the API
            }
        }
        return new LocationSharingException(error);
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public Mode getMode() {
        return mode;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Starts UploadLocationService for the current user; from Android 8.0 UploadLocationJob
     * uploads as well, where the system may stop the service of an app in the background.
     */
    public void startPostingLocationUpdates(Context context) {
        context.startService(UploadLocationService.getIntent(context, appKey, currentUser));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UploadLocationJob.schedule(context);
        }
    }

    /**
     * Asks UploadLocationService to stop; it tells the API first.
     */
    public void stopPostingLocationUpdates(Context context) {
        context.startService(new Intent(context, UploadLocationService.class).setAction("com.valrorio.meridian.services.locationsharing.STOP_ACTION"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            UploadLocationJob.cancel(context);
        }
    }

    public void getFriends(Callback<List<Friend>> callback) {
        new GetFriendsRequest.Builder()
                .setAppId(appKey.getId())
                .setListener(friends -> {
                    updateFriends(friends);
                    if (callback != null) {
                        callback.onSuccess(friends);
                    }
                })
                .setErrorListener(new CallbackErrorListener(this, callback))
                .build()
                .sendRequest();
    }

    /**
     * Ends the friendship on both sides; the callback hears a null error when they were not
     * friends.
     */
    public void removeFriend(Friend friend, Callback<Void> callback) {
        new RemoveFriendRequest.Builder()
                .setFriendKey(friend.getKey())
                .setListener(new FriendRemovedResponseListener(this, callback))
                .setErrorListener(new CallbackErrorListener(this, callback))
                .build()
                .sendRequest();
    }

    /**
     * Uploads the photo as the current user's, scaled to 500 px.
     */
    public void uploadUserPhoto(Context context, Uri photoUri, Callback<Void> callback) {
        new UploadPhotoRequest.Builder()
                .setContext(context)
                .setPhotoUri(photoUri)
                .setListener(response -> {
                    if (callback != null) {
                        callback.onSuccess(null);
                    }
                })
                .setErrorListener(new CallbackWrappingErrorListener(this, callback))
                .build()
                .enqueue();
    }

    /**
     * Stops posting, if it is on, and logs the current user out.
     */
    public void logout(Context context, Callback<Void> callback) {
        if (UploadLocationService.isRunning()) {
            stopPostingLocationUpdates(context);
        }
        new LogoutRequest.Builder()
                .setUser(currentUser)
                .setListener(new LogoutResponseListener(this, callback))
                .setErrorListener(new CallbackErrorListener(this, callback))
                .build()
                .sendRequest();
    }

    public void updateFriends(List<Friend> friends) {
        for (Listener listener : listeners) {
            listener.onFriendsUpdated(friends);
        }
    }

    public void onServiceStarted() {
        for (Listener listener : listeners) {
            listener.onPostingLocationUpdatesStarted();
        }
    }

    public void onServiceStopped() {
        for (Listener listener : listeners) {
            listener.onPostingLocationUpdatesStopped();
        }
    }
}
