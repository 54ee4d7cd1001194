/*
 * Applies a single asset update from the socket to the stream's beacon list, either updating the
 * stored tag or adding a new one, then reports that one tag to every listener.
 */
package com.valrorio.meridian.tags;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AssetUpdateListener implements Emitter.Listener {
    public final TagStream stream;

    public AssetUpdateListener(TagStream stream) {
        this.stream = stream;
    }

    @Override
    public void call(Object... args) {
        JSONObject assetJson = (JSONObject) args[0];
        TagBeacon updatedBeacon = TagBeacon.fromUpdateJSON(assetJson);
        // An asset without a MAC names no tag.
        if (updatedBeacon == null) return;
        List<TagBeacon> beaconList = new ArrayList<>(1);

        synchronized (TagStream.getTagBeacons(stream)) {
            int idx = TagStream.getTagBeacons(stream).indexOf(updatedBeacon);
            if (idx >= 0) {
                // The stored instance is updated in place, so any holder of that object sees the
                // new data.
                updatedBeacon = TagStream.getTagBeacons(stream).get(idx);
                updatedBeacon.update(assetJson);
            } else {
                // A MAC not yet in the list is appended as the freshly parsed beacon.
                TagStream.getTagBeacons(stream).add(updatedBeacon);
            }
            beaconList.add(updatedBeacon);
        }

        if (!TagStream.getListeners(stream).isEmpty() && !TagStream.getTagBeacons(stream).isEmpty()) {
            for (TagStream.Listener listener : TagStream.getListeners(stream)) {
                listener.onTagsUpdated(beaconList);
            }
        }
    }
}
