/*
 * Sends the authenticate event when the socket connects, carrying the stream's location ID and
 * credentials taken from the shared Meridian instance. With no custom HTTP headers it sends the
 * editor token alone; otherwise it sends a nested authentication object built from those headers.
 */
package com.valrorio.meridian.tags;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;

import io.socket.emitter.Emitter;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticateListener implements Emitter.Listener {
    public final TagStream stream;

    public AuthenticateListener(TagStream stream) {
        this.stream = stream;
    }

    @Override
    public void call(Object... objects) {
        // Skipped once authenticated. The flag is set by the subscribe handler and cleared on
        // disconnect or rejection.
        if (!TagStream.getAuthenticated(stream).get()) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("locationID", TagStream.getEditorKey(stream).getId());
                    Map<String, String> customHttpHeaders = Meridian.getShared().getCustomHttpHeaders();
                    if (customHttpHeaders == null) {
                        json.put("token", Meridian.getShared().getEditorToken());
                    } else {
                        JSONObject authJson = new JSONObject();
                        // The Authorization header's "Bearer " prefix is removed, e.g. "Bearer abc"
                        // becomes "abc"; without that header the editor token is sent, as requests
                        // send it.
                        String authorization = customHttpHeaders.get("Authorization");
                        authJson.put("token", authorization != null ? authorization.replace("Bearer ", "") : Meridian.getShared().getEditorToken());
                        // With org.json, putting a null value removes the key, so a missing
                        // User-Type or User-Email header leaves that field out.
                        authJson.put("user_type", customHttpHeaders.get("User-Type"));
                        authJson.put("user_email", customHttpHeaders.get("User-Email"));
                        // User-Domain is sent only when non-empty.
                        if (!Strings.isNullOrEmpty(customHttpHeaders.get("User-Domain"))) {
                            authJson.put("user_domain", customHttpHeaders.get("User-Domain"));
                        }
                        json.put("authentication", authJson);
                    }
                    TagStream.getSocket(stream).emit("authenticate", json);
                } catch (JSONException e) {
                    // Reached only if a put rejects its arguments, and the event is then not
                    // emitted.
                    TagStream.getLogger().wtf("Should never have happened", e);
                }
            }
    }
}
