/*
 * Turns a JSON object holding an access_token entry into an AnalyticsAccessToken, failing with
 * JSONException when the object is null, the key is absent, or Strings.isNullOrEmpty flags the
 * value. fromJSON fills the token through the private setter, and toString prints the token text
 * in full.
 */
package com.valrorio.meridian.internal.analytics;

import com.valrorio.meridian.internal.util.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsAccessToken {

    public String accessToken;

    private void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return this.accessToken;
    }

    public static AnalyticsAccessToken fromJSON(JSONObject json) throws JSONException {
        if (json == null) {
            throw new JSONException("json cannot be null");
        }

        AnalyticsAccessToken token = new AnalyticsAccessToken();

        // The key is checked with has first, so a missing key raises an exception whose message
        // includes the whole JSON text.
        if (json.has("access_token")) {
            if (Strings.isNullOrEmpty(json.getString("access_token"))) {
                throw new JSONException("access token cannot be null or empty");
            }
            token.setAccessToken(json.getString("access_token"));
        } else {
            throw new JSONException("Trying to retrieve access token from JSON, but not specified (" + json.toString() + ")");
        }
        return token;
    }

    @Override
    public String toString() {
        return "AnalyticsAccessToken{" +
                "access_token='" + this.accessToken + "'" +
                '}';
    }
}
