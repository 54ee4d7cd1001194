/*
 * Handles a successful analytics access-token request: it stores the returned token, logs a
 * session-start lifecycle event, and sends queued Keen events only when the constructor flag was
 * true.
 */
package com.valrorio.meridian.internal.analytics;

import com.valrorio.meridian.requests.MeridianRequest;

public final class AccessTokenListener implements MeridianRequest.Listener<AnalyticsAccessToken> {

    @SuppressWarnings("FieldCanBeLocal")
    public final boolean sendQueuedEvents;

    public AccessTokenListener(boolean _sendQueuedEvents) {
        this.sendQueuedEvents = _sendQueuedEvents;
    }

    @Override
    public void onResponse(AnalyticsAccessToken response) {
        // A null response leaves the stored token as it was and logs nothing.
        if (response != null) {
            MeridianAnalytics.setAccessToken(response.getAccessToken());
            MeridianAnalytics.logLifeCycleEvent("session_start", "Session Start");
            if (sendQueuedEvents) {
                MeridianAnalytics.sendQueueEventsAsync();
            }
        }
    }
}
