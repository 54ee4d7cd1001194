/*
 * Handles an asset deletion pushed over the socket by removing the tag from the stream's shared
 * beacon list and telling every stream listener through onTagsRemoved.
 */
package com.valrorio.meridian.tags;

import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AssetDeleteListener implements Emitter.Listener {
    public final TagStream stream;

    public AssetDeleteListener(TagStream stream) {
        this.stream = stream;
    }

    @Override
    public void call(Object... objects) {
        JSONObject assetJson = (JSONObject)objects[0];
        TagBeacon updatedBeacon = TagBeacon.fromUpdateJSON(assetJson);
        // An asset without a MAC names no tag.
        if (updatedBeacon == null) return;
        // Locking on the list keeps this lookup and removal atomic with respect to the other
        // socket handlers that lock the same list.
        synchronized (TagStream.getTagBeacons(stream)) {
            int idx = TagStream.getTagBeacons(stream).indexOf(updatedBeacon);
            if (idx >= 0) {
                // Equality is by MAC, so the stored instance and its full data are reported. An
                // unknown MAC still reports the freshly parsed beacon.
                updatedBeacon = TagStream.getTagBeacons(stream).get(idx);
                TagStream.getTagBeacons(stream).remove(idx);
            }
        }
        if (!TagStream.getListeners(stream).isEmpty()) {
            List<TagBeacon> tagBeacons = new ArrayList<>(1);
            tagBeacons.add(updatedBeacon);
            for (TagStream.Listener listener : TagStream.getListeners(stream)) {
                listener.onTagsRemoved(tagBeacons);
            }
        }
    }
}
