package com.valrorio.meridian.log;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * The SDK's logger: one tag per class, optionally marked with the feature it belongs to. Messages
 * are format strings; a Throwable passed as the last argument is logged with its stack trace.
 */
public class MeridianLogger {

    public enum Feature {
        MAPS,
        DIRECTIONS,
        CAMPAIGNS,
        LOCATION_SHARING,
        TAGS
    }

    /** How many of the last lines logged are kept for problem reports. */
    public static final int RECENT_LINES = 500;
    public static final LinkedList<String> recentLines = new LinkedList<>();

    public final String tag;
    public final Feature feature;

    public MeridianLogger(String tag, Feature feature) {
        this.tag = tag;
        this.feature = feature;
    }

    public static MeridianLogger forTag(String tag) {
        return new MeridianLogger(tag, null);
    }

    public MeridianLogger andFeature(Feature feature) {
        return new MeridianLogger(tag, feature);
    }

    public void d(String message, Object... args) {
        log(Log.DEBUG, message, args);
    }

    public void i(String message, Object... args) {
        log(Log.INFO, message, args);
    }

    public void w(String message, Object... args) {
        log(Log.WARN, message, args);
    }

    public void e(String message, Object... args) {
        log(Log.ERROR, message, args);
    }

    public void wtf(String message, Object... args) {
        log(Log.ASSERT, message, args);
    }

    public void log(int priority, String message, Object[] args) {
        Throwable error = args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1] : null;
        // Without format arguments the message is taken as it is, so a '%' in it is kept.
        String text = args.length > (error == null ? 0 : 1) ? String.format(Locale.US, message, args) : message;
        if (error != null) text += "\n" + Log.getStackTraceString(error);
        String fullTag = feature == null ? tag : feature + "/" + tag;
        Log.println(priority, fullTag, text);
        synchronized (recentLines) {
            recentLines.add("VDIWEA".charAt(priority - Log.VERBOSE) + "/" + fullTag + ": " + text);
            if (recentLines.size() > RECENT_LINES) recentLines.removeFirst();
        }
    }

    /**
     * The last lines logged, oldest first.
     */
    public static List<String> getRecentLines() {
        synchronized (recentLines) {
            return new ArrayList<>(recentLines);
        }
    }
}
