package com.valrorio.meridian.util;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.valrorio.meridian.internal.analytics.MeridianAnalytics;

/**
 * Follows the app's process: when the app comes to the front, an analytics session starts (an
 * access token, then session_start); when it goes to the back, the queued events are sent.
 */
public class AppLifecycleListener implements LifecycleEventObserver {

    @Override
    public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            MeridianAnalytics.setAccessTokenAndSendEvent(false);
        } else if (event == Lifecycle.Event.ON_STOP) {
            MeridianAnalytics.setAccessTokenAndSendEvent(true);
        }
    }
}
