/*
 * Builds the POST that logs a user out of location sharing and takes the API's success flag as its
 * result; the builder only gathers the user and the listeners.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs a user out: the API stops sharing the user's location.
 */
public class LogoutRequest extends SharingRequest<Boolean> {

    public static class Builder extends MeridianRequest.Builder<Builder, Boolean> {
        public User user;

        public Builder setUser(User user) {
            this.user = user;
            return this;
        }

        public LogoutRequest build() {
            return new LogoutRequest(user, listener, errorListener);
        }
    }

    public LogoutRequest(User user, Listener<Boolean> listener, ErrorListener errorListener) {
        // There is no body and the path ends in /logout under the user's key, so a null user fails
        // here with a NullPointerException from getKey().
        super(Request.Method.POST, user, "/logout", null, listener, errorListener);
    }

    @Override
    protected Boolean parse(JSONObject json) throws JSONException {
        // A missing "success" key makes getBoolean throw JSONException instead of giving false.
        return success(json);
    }
}
