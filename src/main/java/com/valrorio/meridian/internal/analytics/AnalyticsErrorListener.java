package com.valrorio.meridian.internal.analytics;

import com.android.volley.VolleyError;
import com.valrorio.meridian.requests.MeridianRequest;

import d.a.a.h;

public final class AnalyticsErrorListener implements MeridianRequest.ErrorListener {
    public AnalyticsErrorListener() {
    }

    @Override
    public void onError(Throwable error) {
        // Clearing the token makes the next setAccessTokenAndSendEvent request a new one. Only a
        // value of 409 also drops all stored events.
        MeridianAnalytics.setAccessToken(null);
        if (error instanceof VolleyError) {
            h volleyNetworkResponse = ((VolleyError) error).networkResponse;
            if (volleyNetworkResponse != null && volleyNetworkResponse.a == 409) {
                MeridianAnalytics.clearAllEvents();
            }
        }
    }
}
