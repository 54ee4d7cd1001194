/*
 * Holds a problem report, whose parts are filled in one by one through the setters, and turns it
 * into one JSON object with the keys comment, device, meridian and log. Device and Meridian each
 * build their own nested object, and the report embeds those objects. Because org.json's put drops
 * a key whose value is null, a part never set is left out of the JSON rather than sent as null.
 */
package com.valrorio.meridian.internal.report;

import com.valrorio.meridian.location.Beacon;
import com.valrorio.meridian.location.MeridianLocation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A problem report: the user's comment, the device, what the SDK knew of the venue and the
 * visitor's location, and the SDK's recent log. It is sent to the API as JSON.
 */
public class Report {

    /**
     * The device and the app that send the report.
     */
    public static class Device {
        public String manufacturer;
        public String model;
        public String osVersion;
        public int apiLevel;
        public String app;
        public String appVersion;
        public int screenWidth;
        public int screenHeight;
        public int rotation;
        public boolean bluetoothEnabled;
        public boolean locationEnabled;

        public JSONObject toJSON() throws JSONException {
            // Screen size goes out as one string, width then height, so 1080 and 1920 give
            // "1080x1920". String fields left null drop out of the object.
            return new JSONObject()
                    .put("manufacturer", manufacturer)
                    .put("model", model)
                    .put("os_version", osVersion)
                    .put("api_level", apiLevel)
                    .put("app", app)
                    .put("app_version", appVersion)
                    .put("screen", screenWidth + "x" + screenHeight)
                    .put("rotation", rotation)
                    .put("bluetooth_enabled", bluetoothEnabled)
                    .put("location_enabled", locationEnabled);
        }
    }

    /**
     * The SDK's side: its version and server, the app and map shown, the visitor's location and
     * the beacons heard.
     */
    public static class Meridian {
        public String sdkVersion;
        public String server;
        public String appId;
        public String mapId;
        public MeridianLocation location;
        public List<Beacon> beacons = new ArrayList<>();

        /**
         * The four ids are written first and may be absent when null. The location and the beacons
         * follow.
         */
        public JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject()
                    .put("sdk_version", sdkVersion)
                    .put("server", server)
                    .put("app_id", appId)
                    .put("map_id", mapId);
            // The nested location carries its own map key's id, which need not match the map_id of
            // the map shown above it.
            if (location != null) {
                json.put("location", new JSONObject()
                        .put("map_id", location.getMapKey() == null ? null : location.getMapKey().getId())
                        .put("x", location.getPoint().x)
                        .put("y", location.getPoint().y)
                        .put("accuracy", location.getAccuracy())
                        .put("age_ms", location.getAgeMillis()));
            }
            // The beacons key is always written, as an empty array when none were heard.
            JSONArray heard = new JSONArray();
            for (Beacon beacon : beacons) {
                // The ages are computed now, as the report is turned into JSON, so they include
                // the time since the beacons were collected.
                heard.put(new JSONObject().put("address", beacon.getAddress()).put("rssi", beacon.getRssi()).put("age_ms", beacon.getAgeMillis()));
            }
            return json.put("beacons", heard);
        }
    }

    public String comment;
    public Device device;
    public Meridian meridian;
    public String log;

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public void setMeridian(Meridian meridian) {
        this.meridian = meridian;
    }

    public void setLog(String log) {
        this.log = log;
    }

    /**
     * Nothing is cached. Each call rebuilds the whole object from the current fields, so ages in
     * the meridian part grow between calls.
     */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("comment", comment)
                .put("device", device == null ? null : device.toJSON())
                .put("meridian", meridian == null ? null : meridian.toJSON())
                .put("log", log);
    }
}
