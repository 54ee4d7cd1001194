package com.valrorio.meridian;

import android.content.Context;
import android.net.Uri;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.maps.MapInfo.ZoomLevel;
import com.valrorio.meridian.maps.levelpicker.LevelPickerControl.PickerStyle;

import java.util.Map;

/**
 * The SDK's shared configuration: the API and tags servers, the editor token and custom HTTP
 * headers sent with each request, the map and level picker defaults, analytics on or off, and the
 * Volley queue that every request goes through. {@link #configure(Context)} sets it up once, when
 * the app starts, and starts the analytics.
 */
public class Meridian {

    public static final String SDK_VERSION = "1.0.0";
    public static final String DEFAULT_API_URL = "https://meridian-api.example";
    public static final String DEFAULT_TAGS_URL = "https://meridian-tags.example";

    public static Meridian shared;

    public final Context context;
    public final RequestQueue requestQueue;
    public String editorToken;
    public Map<String, String> customHttpHeaders;
    public int buildingsThreshold = 3;
    public PickerStyle pickerStyle = PickerStyle.PICKER_FLOOR_LIST;
    public ZoomLevel defaultMaxMapZoom = ZoomLevel.ZOOM_LEVEL_DESK;
    public boolean useAnalytics = true;

    public Meridian(Context context) {
        this.context = context.getApplicationContext();
        this.requestQueue = Volley.newRequestQueue(this.context);
    }

    /**
     * Sets up the shared instance. A later call (a new start of the app) replaces it and stops the
     * earlier queue.
     */
    public static synchronized Meridian configure(Context context) {
        boolean first = shared == null;
        if (shared != null) shared.requestQueue.stop();
        Dev.init(context);
        shared = new Meridian(context);
        // Analytics start once a process; each event then follows the analytics switch
        if (first) {
            MeridianAnalytics.init(context);
            MeridianAnalytics.initKeen(context);
        }
        return shared;
    }

    /**
     * The shared instance, or null before {@link #configure(Context)}.
     */
    public static Meridian getShared() {
        return shared;
    }

    /**
     * The API server, setting {@code meridian.api.url}.
     */
    public Uri getAPIBaseUri() {
        return Uri.parse(System.getProperty("meridian.api.url", DEFAULT_API_URL));
    }

    /**
     * The tag stream server, setting {@code meridian.tags.url}.
     */
    public Uri getTagsBaseUri() {
        return Uri.parse(System.getProperty("meridian.tags.url", DEFAULT_TAGS_URL));
    }

    public String getEditorToken() {
        return editorToken;
    }

    public void setEditorToken(String editorToken) {
        this.editorToken = editorToken;
    }

    /**
     * Headers sent with every request, or null for none.
     */
    public Map<String, String> getCustomHttpHeaders() {
        return customHttpHeaders;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Above this many buildings the searchable picker lists buildings first.
     */
    public int getBuildingsThreshold() {
        return buildingsThreshold;
    }

    /**
     * The style of the map's level picker: a list of the building's floors, or a searchable list.
     */
    public PickerStyle getPickerStyle() {
        return pickerStyle;
    }

    public ZoomLevel getDefaultMaxMapZoom() {
        return defaultMaxMapZoom;
    }

    public boolean shouldUseAnalytics() {
        return useAnalytics;
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }
}
