package com.valrorio.meridian.locationsharing;

import android.graphics.PointF;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.location.MeridianLocation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A friend of the current user, with the location the friend shares, if any.
 */
public class Friend extends User {

    public MeridianLocation location;

    /**
     * Where the friend was last seen in this app, or null when the friend does not share.
     */
    public MeridianLocation getLocation() {
        return location;
    }

    public static Friend fromJSON(JSONObject json) throws JSONException {
        User user = User.fromJSON(json);
        Friend friend = new Friend();
        friend.setKey(user.getKey());
        friend.setFullName(user.getFullName());
        friend.setPhotoURL(user.getPhotoURL());
        JSONObject location = json.optJSONObject("location");
        if (location != null) {
            friend.location = new MeridianLocation(EditorKey.forMap(location.getString("map_id"), location.getString("app_id")),
                    new PointF((float) location.getDouble("x"), (float) location.getDouble("y")), 0);
        }
        return friend;
    }
}
