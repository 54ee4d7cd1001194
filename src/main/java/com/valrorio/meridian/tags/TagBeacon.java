/*
 * Holds one tracked tag, keyed by its MAC address, and fills its fields from asset JSON. fromJSON
 * reads a full asset entry, while fromUpdateJSON and update apply pushed changes, and both go
 * through the private parsers for editor data and location. Equality and hashing use only the MAC,
 * which lets the socket handlers find a stored tag with indexOf using a freshly parsed one.
 * getLocation turns the stored map ID, point, confidence and timestamp into a MeridianLocation.
 */
package com.valrorio.meridian.tags;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.log.MeridianLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagBeacon implements Serializable {

    public static final MeridianLogger LOG = MeridianLogger.forTag("TagBeacon").andFeature(MeridianLogger.Feature.TAGS);

    /**
     * Identity of the tag; equals and hashCode use only this field.
     */
    public final String mac;
    public String name, mapName, locationId, imageUrl, externalId, mapId, groupName;
    public List<String> labels, labelIds;
    /**
     * timestamp is in seconds, since getLocation multiplies it by 1000. x and y become NaN when
     * they are absent from the location JSON.
     */
    public double x, y, timestamp, confidence;
    public boolean controlTag;

    public TagBeacon(String mac) {
        this.mac = mac;
    }

    /**
     * Walks calculations.default.location. If any level is missing, the fields keep their earlier
     * values.
     */
    private void parseLocation(JSONObject assetObject) {
        if (assetObject.optJSONObject("calculations") != null) {
            try {
                JSONObject calculationsObject = assetObject.getJSONObject("calculations");

                if (calculationsObject.optJSONObject("default") != null) {
                    JSONObject defaultObject = calculationsObject.getJSONObject("default");

                    if (defaultObject.optJSONObject("location") != null) {
                        JSONObject locationObject = defaultObject.getJSONObject("location");

                        // getString throws when map_id is absent, and the catch below then leaves
                        // the remaining location fields unchanged.
                        mapId = locationObject.getString("map_id");
                        // An empty ID is stored as null, and getLocation returns null for a null
                        // map ID.
                        mapId = Strings.isNullOrEmpty(mapId) ? null : mapId;

                        locationId = locationObject.getString("location_id");
                        locationId = Strings.isNullOrEmpty(locationId) ? null : locationId;

                        x = locationObject.optDouble("x");
                        y = locationObject.optDouble("y");
                        confidence = defaultObject.optDouble("confidence");
                        timestamp = defaultObject.optDouble("timestamp");
                    }
                }

            } catch (JSONException json_error) {
                LOG.e("Error parsing location", json_error);
            }
        }
    }

    /**
     * Reads name, image, external ID, control flag and label lists. Missing string keys become
     * empty strings through optString.
     */
    private void parseEditorData(JSONObject assetObject) throws JSONException {
        name = assetObject.optString("name");
        imageUrl = assetObject.optString("image_url");
        externalId = assetObject.optString("external_id");

        // A tag counts as a control tag when either control_x or control_y holds a number. For
        // example, control_x 3.5 with no control_y sets the flag.
        if ((assetObject.has("control_x") && !Double.isNaN(assetObject.optDouble("control_x")))
                || (assetObject.has("control_y") && !Double.isNaN(assetObject.optDouble("control_y")))) {
            // Once true, the flag is never set back to false here.
            controlTag = true;
        }

        // New lists are made on every call, so an update replaces the labels rather than appending
        // to them.
        labels = new ArrayList<>();
        labelIds = new ArrayList<>();

        if(assetObject.has("tags")) {
            JSONArray tags = assetObject.getJSONArray("tags");
            for (int i = 0; i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                // Entries lacking name or id are skipped for both lists, which keeps labels and
                // labelIds index-aligned.
                if (tag.has("name") && tag.has("id")) {
                    labels.add(tag.getString("name"));
                    labelIds.add(tag.getString("id"));
                }
            }
        }
    }

    private void parseMapData(JSONObject mapObject) throws JSONException {
        mapName = mapObject.optString("name");
        groupName = mapObject.optString("group_name");
    }

    /**
     * Returns null when the entry has no mac key. Editor fields come from a nested editor_data
     * object when present, otherwise from the entry itself.
     */
    public static TagBeacon fromJSON(JSONObject object) throws JSONException {
        if (!object.has("mac")) {
            return null;
        }

        TagBeacon tagBeacon = new TagBeacon(object.getString("mac"));

        if (object.optJSONObject("editor_data") != null) {
            tagBeacon.parseEditorData(object.getJSONObject("editor_data"));
        } else {
            tagBeacon.parseEditorData(object);
        }

        // Location parse errors are caught inside parseLocation, so only editor or map parsing can
        // throw out of here.
        tagBeacon.parseLocation(object);

        if (object.optJSONObject("map") != null) {
            tagBeacon.parseMapData(object.getJSONObject("map"));
        }

        return tagBeacon;
    }

    /**
     * Returns null for a missing or empty mac. Otherwise the update is applied to a new beacon, so
     * fields not in the update stay unset.
     */
    public static TagBeacon fromUpdateJSON(JSONObject object) {
        String mac = object.optString("mac");
        if (Strings.isNullOrEmpty(mac)) return null;

        TagBeacon tagBeacon = new TagBeacon(mac);
        tagBeacon.update(object);

        return tagBeacon;
    }

    /**
     * Changes fields only when the JSON holds editor_data, and location is re-read only in that
     * case. Returns this, or null when editor data fails to parse; fields set before the failure
     * keep their new values.
     */
    public TagBeacon update(JSONObject object) {
        // This MAC check ignores letter case, unlike equals.
        if (!object.optString("mac").equalsIgnoreCase(mac)) {
            throw new IllegalArgumentException("MAC address must be the same when updating.");
        }
        if (object.optJSONObject("editor_data") != null) {
            try {
                parseEditorData(object.getJSONObject("editor_data"));
                parseLocation(object);
            } catch (JSONException je) {
                LOG.e("Error parsing editor data", je);
                return null;
            }
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        // Only the MAC is compared, matching hashCode, so two snapshots of one tag are equal.
        return o instanceof TagBeacon && ((TagBeacon) o).getMac().equals(mac);
    }

    public String getExternalId() {
        return externalId;
    }

    public String getGroupName() {
        return groupName;
    }

    /**
     * Gets the url for the tag icon.
     *
     * @return the url for the tag icon
     */
    public String getImageURL() {
        return imageUrl;
    }

    /**
     * Gets the IDs of labels assigned to this tag.
     *
     * @return a list of label IDs
     */
    public List<String> getLabelIDs() {
        return labelIds;
    }

    /**
     * Gets the names of labels assigned to this tag.
     *
     * @return a list of label names
     */
    public List<String> getLabels() {
        return labels;
    }

    /**
     * Gets the last known location of this tag.
     *
     * @return a MeridianLocation object
     */
    public MeridianLocation getLocation() {
        if (mapId == null) return null;

        MeridianLocation meridianLocation = new MeridianLocation();
        meridianLocation.setMap(EditorKey.forMap(mapId, locationId));
        meridianLocation.setPoint(new PointF((float)x, (float)y));
        meridianLocation.setAccuracy(confidence);
        // Age is now minus the timestamp in milliseconds: with now at 5,000,000 ms and a timestamp
        // of 4,990 s, the age is 10,000 ms.
        meridianLocation.setAgeMillis((long)(System.currentTimeMillis() - (timestamp * 1000)));

        return meridianLocation;
    }

    public String getMac() {
        return mac;
    }

    public String getMapId() {
        return mapId;
    }

    public String getMapName() {
        return mapName;
    }

    /**
     * Gets the tag's name.
     *
     * @return the tag's name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets a displayable title for the tag.
     *
     * @return the asset's name, or the last 4 characters of the MAC.
     */
    public String getTitle() {
        // With no name and MAC "AA:BB:CC:DD:EE:FF", the title is "E:FF". A MAC shorter than four
        // characters returns the empty or null name.
        return Strings.isNullOrEmpty(name) && mac.length() >= 4
                ? mac.substring(mac.length() - 4, mac.length())
                : name;
    }

    @Override
    public int hashCode() {
        return mac.hashCode();
    }

    /**
     * Whether this tag is a control tag
     * @return boolean based on whether the tag is a control tag
     */
    public boolean isControlTag() {
        return controlTag;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "TagBeacon{" +
                "mac='" + mac + '\'' +
                ", name='" + name + '\'' +
                ", imageURL='" + imageUrl + '\'' +
                ", locationId='" + locationId + '\'' +
                ", externalId='" + externalId + '\'' +
                ", mapId='" + mapId + '\'' +
                ", labels=" + labels +
                ", x=" + x +
                ", y=" + y +
                ", isControlTag=" + controlTag +
                ", timestamp=" + timestamp +
                ", confidence=" + confidence +
                '}';
    }
}
