/*
 * Builds the PUT that switches a user's location sharing, with a one-key JSON body, and takes the
 * API's success flag as its result.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

/**
 * Turns a user's location sharing on or off; off also drops the location the API keeps for the
 * user's friends.
 */
public class UploadLocationRequest extends SharingRequest<Boolean> {

    public static class Builder extends MeridianRequest.Builder<Builder, Boolean> {
        public User user;
        /**
         * This defaults to false, so a builder that never calls setSharing turns sharing off.
         */
        public boolean sharing;

        public Builder setUser(User user) {
            this.user = user;
            return this;
        }

        public Builder setSharing(boolean sharing) {
            this.sharing = sharing;
            return this;
        }

        public UploadLocationRequest build() {
            return new UploadLocationRequest(user, sharing, listener, errorListener);
        }
    }

    public UploadLocationRequest(User user, boolean sharing, Listener<Boolean> listener, ErrorListener errorListener) {
        // The body is {"sharing": true} or {"sharing": false}, sent to /location under the user's
        // key; a null user fails with a NullPointerException from getKey().
        super(Request.Method.PUT, user, "/location", new JSONObject(Collections.singletonMap("sharing", sharing)), listener, errorListener);
    }

    @Override
    protected Boolean parse(JSONObject json) throws JSONException {
        // The result is the answer's "success" value; a missing key throws JSONException.
        return success(json);
    }
}
