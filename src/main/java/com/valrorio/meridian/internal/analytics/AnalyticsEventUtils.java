/*
 * Builds nested maps that describe app analytics events and hands each one to
 * MeridianAnalytics.analyticsEvent, along with a collection name and a UTC timestamp. Every send
 * method puts its payload under the single key "payload" of a fresh outer map. The payload mixes
 * event-specific fields with the eventType, label and category entries from buildPayloadMap, which
 * delegates to buildEventMap. The timestamp is taken at the moment of sending. getAnalyticsBaseUri
 * separately picks a collector address from the shared Meridian API base URI, unless a system
 * property overrides it.
 */
package com.valrorio.meridian.internal.analytics;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AnalyticsEventUtils {

    /**
     * Formats the current instant with millisecond precision and a literal Z suffix. A new
     * formatter is built on each call, so no SimpleDateFormat instance, which is not thread-safe,
     * is shared between threads.
     */
    public static String getUtcTimestamp() {
        final TimeZone tz = TimeZone.getTimeZone("UTC");
        Calendar cal = Calendar.getInstance(tz);

        String format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
        // A fixed locale, so that the digits are ASCII whatever the device's language.
        SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
        // Without this call the formatter would use the device's default zone, and the literal Z
        // would mislabel local time as UTC.
        sdf.setTimeZone(tz);
        return sdf.format(cal.getTime());
    }

    /**
     * Holds the three base keys for every event. eventType must be non-null, because it is
     * compared with equals.
     */
    public static Map<String, Object> buildEventMap(String eventType, String label, String category, String url) {
        Map<String, Object> eventMap = new HashMap<>();

        eventMap.put("eventType", eventType);
        eventMap.put("label", label);
        eventMap.put("category", category);

        // Only this event type gets a url entry. For example, buildPayloadMap with "screenview"
        // yields three keys, while "application_opened" yields four, with url set to whatever was
        // passed in, possibly "".
        if (eventType.equals("application_opened")) {
            eventMap.put("url",url);
        }
        return eventMap;
    }

    public static void sendScreenViewEvent(String screen) {
        Map<String, Object> map = new HashMap<>();

        Map<String, Object> payload = new HashMap<>();
        payload.put("screenName", screen);
        // The base keys are merged after the screen-specific field. On a key clash they would win,
        // but screenName does not collide with eventType, label or category.
        payload.putAll(buildPayloadMap(
                "screenview",
                "Screen View",
                MeridianAnalytics.EventType.SCREENVIEW.getCategoryName()));
        map.put("payload", payload);

        String timestamp = getUtcTimestamp();
        MeridianAnalytics.analyticsEvent(
                MeridianAnalytics.EventType.SCREENVIEW.getCollectionName(),
                map,
                timestamp);
    }

    public static void sendLocationSharingEvent(String eventType, String label) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> payload = buildPayloadMap(
                eventType,
                label,
                MeridianAnalytics.EventType.LOCATIONSHARING.getCategoryName());
        map.put("payload", payload);
        String timestamp = getUtcTimestamp();
        MeridianAnalytics.analyticsEvent(
                MeridianAnalytics.EventType.LOCATIONSHARING.getCollectionName(),
                map,
                timestamp);
    }

    public static void sendLifecycleEvent(String eventType, String label, String url) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> eventMap = buildEventMap(
                eventType,
                label,
                MeridianAnalytics.EventType.LIFECYCLE.getCategoryName(),
                url);
        // Lifecycle events use the event map itself as the payload and add no extra fields. This
        // is the one sender shown that passes a real url through.
        map.put("payload", eventMap);
        String timestamp = getUtcTimestamp();
        MeridianAnalytics.analyticsEvent(
                MeridianAnalytics.EventType.LIFECYCLE.getCollectionName(),
                map,
                timestamp);
    }

    public static void sendDirectionsEvent(
            String eventType,
            String label,
            String fromPlacemarkId,
            String toPlacemarkId,
            float fromX,
            float toX,
            float fromY,
            float toY,
            String fromMapId,
            String toMapId) {

        // The parameters arrive as fromX, toX, fromY, toY rather than as x/y pairs per endpoint,
        // so callers must follow that order or the coordinates end up swapped. Each float is boxed
        // to a Float here.
        Map<String, Object> from = new HashMap<>();
        from.put("x", fromX);
        from.put("y", fromY);
        Map<String, Object> to = new HashMap<>();
        to.put("x", toX);
        to.put("y", toY);

        Map<String, Object> fromMap = new HashMap<>();
        fromMap.put("id", fromMapId);
        Map<String, Object> toMap = new HashMap<>();
        toMap.put("id", toMapId);

        // Each endpoint is described by the same three keys: coordinates {x, y}, map {id} and
        // placemarkId.
        Map<String, Object> fromMapEntry = new HashMap<>();
        fromMapEntry.put("coordinates", from);
        fromMapEntry.put("map",fromMap);
        fromMapEntry.put("placemarkId", fromPlacemarkId);

        Map<String, Object> toMapEntry = new HashMap<>();
        toMapEntry.put("coordinates", to);
        toMapEntry.put("map", toMap);
        toMapEntry.put("placemarkId", toPlacemarkId);

        Map<String, Object> payload = new HashMap<>();
        payload.put("from", fromMapEntry);
        payload.put("to", toMapEntry);
        payload.putAll(buildPayloadMap(
                eventType,
                label,
                MeridianAnalytics.EventType.DIRECTIONS.getCategoryName()));

        Map<String, Object> map = new HashMap<>();
        map.put("payload", payload);

        String timestamp = getUtcTimestamp();
        MeridianAnalytics.analyticsEvent(
                MeridianAnalytics.EventType.DIRECTIONS.getCollectionName(),
                map,
                timestamp);
    }

    public static void sendCampaignEvent(String eventType, String label, String beaconId,
                                         String campaignId, String trigger, String campaignType,
                                         long dwellTime, String bucket) {
        Map<String, Object> map = new HashMap<>();

        Map<String, Object> beacon = new HashMap<>();
        beacon.put("id",beaconId);
        Map<String, Object> campaign = new HashMap<>();
        campaign.put("id",campaignId);
        campaign.put("triggerType",trigger);
        campaign.put("campaignType",campaignType);

        Map<String, Object> payload = new HashMap<>();
        payload.put("beacon",beacon);
        payload.put("campaign",campaign);

        payload.putAll(buildPayloadMap(
                eventType,
                label,
                MeridianAnalytics.EventType.CAMPAIGN.getCategoryName()));

        // The dwell block is sent only when both parts are present. For example, dwellTime 5 with
        // bucket "" sends no dwellTime key. A negative dwellTime still passes this check.
        // inMinutes is stored as a boxed Long.
        if (dwellTime != 0 && !Strings.isNullOrEmpty(bucket)) {
            Map<String, Object> dwell = new HashMap<>();
            dwell.put("inMinutes",dwellTime);
            dwell.put("bucket",bucket);
            payload.put("dwellTime",dwell);
        }
        map.put("payload", payload);

        String timestamp = getUtcTimestamp();
        MeridianAnalytics.analyticsEvent(
                MeridianAnalytics.EventType.CAMPAIGN.getCollectionName(),
                map, timestamp);
    }

    public static void sendAnnotationTappedEvent(
            String annotationType, String id, String name, List<String> ids,
                                                 List<String> names, String mapId) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> mapMap = new HashMap<>();
        mapMap.put("id",mapId);
        Map<String, Object> annotation = new HashMap<>();
        // A cluster carries the lists of ids and names, and any other type carries a single id and
        // name. The lists are stored by reference, not copied. The parameters left unused by the
        // chosen branch are ignored.
        if (annotationType.equals("cluster")) {
            annotation.put("ids",ids);
            annotation.put("names", names);
        } else {
            annotation.put("id", id);
            annotation.put("name", name);
        }

        payload.put("annotation_type", annotationType);
        payload.put("annotation", annotation);
        payload.put("map", mapMap);
        // The event type and label are fixed here. The category comes from MAPS, while the event
        // is filed under the ENGAGEMENT collection passed below.
        payload.putAll(buildPayloadMap(
                "annotation_tapped",
                "Annotation Tapped",
                MeridianAnalytics.EventType.MAPS.getCategoryName()));
        map.put("payload", payload);
        String timestamp = getUtcTimestamp();
        MeridianAnalytics.analyticsEvent(
                MeridianAnalytics.EventType.ENGAGEMENT.getCollectionName(),
                map, timestamp);
    }

    /**
     * Passing "" as url means the url key appears only when eventType is "application_opened".
     */
    public static Map<String, Object> buildPayloadMap(String eventType, String label, String category) {
        return buildEventMap(eventType, label, category, "");
    }

    /**
     * The caller's map is placed unchanged under the "map" key of the payload.
     */
    public static void sendMapViewEvent(Map<String, Object> _map) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> payload = new HashMap<>();

        payload.put("map", _map);
        payload.putAll(buildPayloadMap(
                "map_view",
                "Map View",
                MeridianAnalytics.EventType.MAPS.getCategoryName()));
        map.put("payload", payload);

        String timestamp = getUtcTimestamp();
        MeridianAnalytics.analyticsEvent(
                MeridianAnalytics.EventType.MAPS.getCollectionName(), 
                map, timestamp);
    }

    public static void sendSearchRequestedEvent(String query) {
        Map<String, Object> map = new HashMap<>();

        Map<String, Object> payload = new HashMap<>();
        payload.put("query", query);
        payload.putAll(buildPayloadMap(
                "search_requested",
                "Search Requested",
                MeridianAnalytics.EventType.SEARCH.getCategoryName()));
        map.put("payload", payload);

        String timestamp = getUtcTimestamp();
        MeridianAnalytics.analyticsEvent(
                MeridianAnalytics.EventType.SEARCH.getCollectionName(),
                map,
                timestamp);
    }

    /**
     * The caller supplies the event type, and the label is always "Tab Bar Pressed".
     */
    public static void sendTabBarPressedEvent(String event, String tab) {
        Map<String, Object> map = new HashMap<>();

        Map<String, Object> payload = new HashMap<>();
        payload.put("tab", tab);
        payload.putAll(buildPayloadMap(
                event,
                "Tab Bar Pressed",
                MeridianAnalytics.EventType.ENGAGEMENT.getCategoryName()));
        map.put("payload", payload);

        String timestamp = getUtcTimestamp();
        MeridianAnalytics.analyticsEvent(
                MeridianAnalytics.EventType.ENGAGEMENT.getCollectionName(),
                map, timestamp);
    }

    public static void sendNotificationTappedEvent(
            String id, String campaignTrigger, String campaignType) {
        // Nulls become "" so that the campaign map always carries three string values instead of
        // null entries.
        if (id == null) {
            id = "";
        }
        if (campaignTrigger == null) {
            campaignTrigger = "";
        }
        if (campaignType == null) {
            campaignType = "";
        }
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> payload = new HashMap<>();
        Map<String, Object> campaign = new HashMap<>();
        campaign.put("id", id);
        campaign.put("campaignType", campaignType);
        campaign.put("triggerType", campaignTrigger);
        payload.put("campaign", campaign);
        payload.putAll(buildPayloadMap(
                "notification_tapped",
                "Notification Tapped",
                MeridianAnalytics.EventType.ENGAGEMENT.getCategoryName()));
        map.put("payload", payload);

        String timestamp = getUtcTimestamp();
        MeridianAnalytics.analyticsEvent(
                MeridianAnalytics.EventType.ENGAGEMENT.getCollectionName(),
                map, timestamp);
    }

    /**
     * Built the same way as the tab-bar event: the caller supplies the event type and a tile
     * value, with a fixed label and the ENGAGEMENT category and collection.
     */
    public static void sendTilePressedEvent(String event, String tile) {
        Map<String, Object> map = new HashMap<>();

        Map<String, Object> payload = new HashMap<>();
        payload.put("tile", tile);
        payload.putAll(buildPayloadMap(
                event,
                "Tile Pressed",
                MeridianAnalytics.EventType.ENGAGEMENT.getCategoryName()));
        map.put("payload", payload);

        String timestamp = getUtcTimestamp();
        MeridianAnalytics.analyticsEvent(
                MeridianAnalytics.EventType.ENGAGEMENT.getCollectionName(),
                map, timestamp);
    }

    /**
     * Get analytics base url
     * @return  the analytics base url used for a given meridian base url
     */
    public static String getAnalyticsBaseUri() {
        // This default applies when the API base URI matches neither substring below.
        String uri = "https://collector.analytics.vendor.example";
        String apiBase = Meridian.getShared().getAPIBaseUri().toString();
        // The test is a plain substring match on the whole URI text, and "eu" is tested before
        // "staging". A base URI containing both therefore gets the EU collector, and any URI with
        // "eu" anywhere in it matches.
        if (apiBase.contains("eu")) {
            uri = "https://collector.analytics-eu.vendor.example";
        } else if (apiBase.contains("staging")) {
            uri = "https://collector.staging-analytics.vendor.example";
        }
        // The setting meridian.analytics.url, when given, names the collector instead.
        return System.getProperty("meridian.analytics.url", uri);
    }
}
