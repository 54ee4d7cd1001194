/*
 * Stand-in for Google Analytics' GoogleAnalytics (play-services-analytics, which can't be had
 * here: 17.0.0 and 16.0.1 lack their served -impl parts, 8.4.0 clashes with basement 17.0.0).
 * An analytics service is not rebuilt: this one makes trackers that keep the hits they are handed.
 */
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.UUID;

public class GoogleAnalytics {

    public static GoogleAnalytics instance;

    /** The client id that every tracker of the app sends as "&cid". */
    public final String clientId = UUID.randomUUID().toString();

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) instance = new GoogleAnalytics();
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        Tracker tracker = new Tracker();
        tracker.set("&tid", trackingId);
        tracker.set("&cid", clientId);
        return tracker;
    }
}
