package com.valrorio.meridian.tags;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Sku;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * TagStream is a class for driving the real-time asset tracking along with asset data.
 * <p/>
 * This class will utilize a WebSocket to stream back asset tracking locations and data.
 */
public class TagStream {
    public static final MeridianLogger LOG = MeridianLogger.forTag("TagStream").andFeature(MeridianLogger.Feature.TAGS);

    /**
     * Current tags. The socket handlers synchronize on this list while changing it.
     */
    public final List<TagBeacon> tagBeacons = new ArrayList<>();
    /**
     * Set by the authenticated event and cleared on unauthenticated or disconnect. While it is
     * true, connect events skip authenticating.
     */
    public final AtomicBoolean authenticated = new AtomicBoolean(false);
    public final ArrayList<Subscription> subscriptions = new ArrayList<>();
    public final ArrayList<Listener> listeners = new ArrayList<>();
    public EditorKey editorKey;
    public Socket socket;

    /**
     * connect() only builds the socket and registers its handlers; startUpdatingTags is what calls
     * socket.connect().
     */
    public TagStream(EditorKey key,
                      ArrayList<Subscription> subs,
                      Listener listener) {
        editorKey = key;
        if (subs != null) subscriptions.addAll(subs);

        if (listener != null) listeners.add(listener);

        connect();
    }

    // Accessors used by the socket event listeners

    public static MeridianLogger getLogger() {
        return LOG;
    }

    public static AtomicBoolean getAuthenticated(TagStream stream) {
        return stream.authenticated;
    }

    public static EditorKey getEditorKey(TagStream stream) {
        return stream.editorKey;
    }

    public static Socket getSocket(TagStream stream) {
        return stream.socket;
    }

    public static ArrayList<Subscription> getSubscriptions(TagStream stream) {
        return stream.subscriptions;
    }

    public static List<TagBeacon> getTagBeacons(TagStream stream) {
        return stream.tagBeacons;
    }

    public static ArrayList<Listener> getListeners(TagStream stream) {
        return stream.listeners;
    }

    /**
     * Any existing socket is stopped first, which also resets every subscription. Handlers chain:
     * connect authenticates, authenticated subscribes, and unauthenticated or disconnect clear
     * state so the next connect repeats both steps.
     */
    private void connect() {
        if (socket != null) stopUpdatingTags();
        IO.Options options = new IO.Options();
        options.path = "/streams/v1beta1/tracking/websocket";
        try {
            // The /locations namespace is taken from the manager built for the tags base URI.
            socket = IO.socket(Meridian.getShared().getTagsBaseUri().toString(), options).io().socket("/locations");
        } catch (URISyntaxException e) {
            LOG.wtf("", e);
        }

        socket.on("connect", new AuthenticateListener(this));
        socket.on("authenticated", new SubscribeListener(this));
        socket.on("unauthenticated", new UnauthenticatedListener(this));
        socket.on("disconnect", new DisconnectListener(this));
        socket.on("error", new ErrorLogListener(this));
        socket.on("reconnect", new ReconnectListener(this));
        socket.on("reconnect_attempt", new ReconnectAttemptListener(this));
        socket.on("assets", new AssetsListener(this));
        socket.on("asset_update", new AssetUpdateListener(this));
        socket.on("asset_delete", new AssetDeleteListener(this));
    }

    /**
     * Disconnects from the tags web socket and removes all listeners.
     * The TagStream instance should not be re-used after calling this, a
     * new instance should be created.
     */
    public void dispose() {
        // Only listeners are cleared; subscriptions and the tag list are kept.
        if (socket != null) {
            socket.disconnect();
        }
        listeners.clear();
    }

    /**
     * Starts the real-time tag tracking.
     */
    public void startUpdatingTags() {
        // Does nothing unless the SKU allows tags.
        if (Sku.getShared().showTags()) {
            socket.connect();
        }
    }

    /**
     * Stops the real-time tag tracking.
     */
    public void stopUpdatingTags() {
        // Resetting subscriptions lets them be emitted again after the next authentication.
        socket.disconnect();
        for (Subscription subscription : subscriptions) {
            subscription.reset();
        }
    }

    /**
     * Builder class for constructing {@link TagStream} objects.
     *
     */
    public static class Builder {

        public EditorKey editorKey;
        public Listener listener;
        public ArrayList<Subscription> subscriptions = new ArrayList<>();


        /**
         * All subscriptions must share one location key: the first call fixes it and a different
         * key throws.
         */
        private void checkKey(EditorKey key) {
            if (editorKey != null && !editorKey.equals(key)) {
                throw new IllegalStateException("AppKeys do not match, an instance of TagStream can only target one Location");
            }
            if (editorKey == null) {
                editorKey = key;
            }
        }

        /**
         * Adds a map as a subscription.  This will enable real-time location of all
         * tags on this map.
         *
         * @param key the map's {@link EditorKey}
         * @return {@link Builder}
         */
        public Builder addMapKey(EditorKey key) {

            // A map key's parent is the location, so map subscriptions are checked against the
            // parent while tag MACs use the key itself.
            checkKey(key.getParent());
            subscriptions.add(new MapKeySubscription(key));

            return this;
        }

        /**
         * Adds a Tag Mac Address as a subscription.
         * This will track the current location of the tag by the given Mac Address.
         *
         * @param key {@link EditorKey}
         * @param mac mac address
         * @return {@link Builder}
         */
        public Builder addTagMac(EditorKey key, String mac) {
            checkKey(key);
            subscriptions.add(new TagMacSubscription(key, mac));
            return this;
        }

        /**
         * Constructs a {@link TagStream} object.
         *
         * @return {@link TagStream}
         */
        public TagStream build() {
            // At least one subscription and an editor token are required before building.
            if (subscriptions.size() <= 0) {
                throw new IllegalStateException("No subscriptions specified.");
            }

            if(Strings.isNullOrEmpty(Meridian.getShared().getEditorToken())) {
                throw new IllegalStateException("The Meridian Editor token must first be set through Meridian.setEditorToken(Token)");
            }

            return new TagStream(editorKey, subscriptions, listener);
        }

        /**
         * Associates a {@link Listener} with the stream.
         *
         * @param listener {@link Listener}
         * @return {@link Builder}
         */
        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }
    }

    // Subscriptions

    public static abstract class Subscription {
        public final AtomicBoolean subscribed = new AtomicBoolean(false);

        public abstract JSONObject toJson();

        /**
         * Emits at most once between resets, so repeated authenticated events do not resubscribe.
         */
        public final void subscribe(Socket socket) {
            if (!subscribed.get()) {
                subscribed.set(true);
                socket.emit("subscribe", toJson());
            }
        }

        public final void reset() {
            subscribed.set(false);
        }
    }

    public static class MapKeySubscription extends Subscription {
        public final EditorKey key;

        public MapKeySubscription(EditorKey key) {
            this.key = key;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                // locationID comes from the map key's parent, mapID from the key itself.
                json.put("locationID", key.getParent().getId());
                json.put("mapID", key.getId());
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return json;
        }
    }

    public static class TagMacSubscription extends Subscription {
        public final String mac;
        public final EditorKey key;

        public TagMacSubscription(EditorKey key, String mac) {
            this.mac = mac;
            this.key = key;
        }

        @Override
        public JSONObject toJson() {
            JSONObject json = new JSONObject();

            try {
                // Here the key is itself the location.
                json.put("locationID", key.getId());
                json.put("tagMac", mac);
            } catch (JSONException je) {
                je.printStackTrace();
            }
            return json;
        }
    }

    public interface Listener {

        /**
         * Called when a new tag is added or tag data has been  updated.
         *
         * @param tags the added or updated tags
         */
        void onTagsUpdated(List<TagBeacon> tags);

        /**
         * Called when a tag is removed.
         *
         * @param tags the removed tags
         */
        void onTagsRemoved(List<TagBeacon> tags);

    }



}
