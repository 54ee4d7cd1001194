/*
 * Replaces the stream's whole beacon list with the asset array delivered by the socket event, then
 * sends each listener a copy of the full list.
 */
package com.valrorio.meridian.tags;

import io.socket.emitter.Emitter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class AssetsListener implements Emitter.Listener {
    public final TagStream stream;

    public AssetsListener(TagStream stream) {
        this.stream = stream;
    }

    @Override
    public void call(Object... args) {
        synchronized (TagStream.getTagBeacons(stream)) {
            // The list is cleared before parsing, so a null or missing array leaves it empty.
            TagStream.getTagBeacons(stream).clear();
            if (args != null && args.length > 0 && args[0] != null) {
                JSONArray jsonArray = (JSONArray) args[0];
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        TagBeacon beacon = TagBeacon.fromJSON(jsonArray.getJSONObject(i));
                        // An entry without a MAC names no tag.
                        if (beacon != null) TagStream.getTagBeacons(stream).add(beacon);
                    } catch (JSONException je) {
                        // A malformed entry is logged and skipped, and the rest of the array is
                        // still read.
                        TagStream.getLogger().e("JSON error", je);
                    }
                }
            }
        }
        if (!TagStream.getListeners(stream).isEmpty() && !TagStream.getTagBeacons(stream).isEmpty()) {
            for (TagStream.Listener listener : TagStream.getListeners(stream)) {
                // Each listener gets its own copy, so changes a listener makes do not reach the
                // shared list.
                listener.onTagsUpdated(new ArrayList<>(TagStream.getTagBeacons(stream)));
            }
        }
    }
}
