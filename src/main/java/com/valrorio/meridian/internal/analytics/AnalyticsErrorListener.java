/*
 * Handles a failed analytics request: it clears the stored access token so a later
 * setAccessTokenAndSendEvent call can request a new one, and on an HTTP 409 Volley error it
 * deletes every queued Keen event.
 */
package com.valrorio.meridian.internal.analytics;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.valrorio.meridian.requests.MeridianRequest;

public final class AnalyticsErrorListener implements MeridianRequest.ErrorListener {
    public AnalyticsErrorListener() {
    }

    @Override
    public void onError(Throwable error) {
        MeridianAnalytics.setAccessToken(null);
        if (error instanceof VolleyError) {
            NetworkResponse volleyNetworkResponse = ((VolleyError) error).networkResponse;
            // A failure with no HTTP response keeps the queued events.
            if (volleyNetworkResponse != null && volleyNetworkResponse.statusCode == 409) {
                MeridianAnalytics.clearAllEvents();
            }
        }
    }
}
