package com.valrorio.meridian.locationsharing;

import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.requests.MeridianJSONRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * A request about one user of the location-sharing API ({@code /api/sharing/users/<key>} on the
 * API server), sent with that user's Basic credentials. The API answers JSON.
 */
public abstract class SharingRequest<T> extends MeridianJSONRequest<T> {

    public final int method;
    public final User user;
    public final JSONObject body;

    public SharingRequest(int method, User user, String endpoint, JSONObject body, Listener<T> listener, ErrorListener errorListener) {
        super(Meridian.getShared().getAPIBaseUri() + "/api/sharing/users/" + user.getKey() + endpoint, listener, errorListener);
        this.method = method;
        this.user = user;
        this.body = body;
    }

    /**
     * The Authorization header of a user: "Basic " and base64("key:password"), on one line.
     */
    public static String authorization(User user) {
        return "Basic " + Base64.encodeToString(user.getCredentials().getBytes(), Base64.NO_WRAP);
    }

    /**
     * An answer {"success": true|false}.
     */
    public static Boolean success(JSONObject json) throws JSONException {
        return json.getBoolean("success");
    }

    @Override
    protected Request<?> createRequest(String url) {
        return new JsonObjectRequest(method, url, body, this::onJSON, this::deliverError) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = headers();
                headers.put("Authorization", authorization(user));
                return headers;
            }
        };
    }
}
