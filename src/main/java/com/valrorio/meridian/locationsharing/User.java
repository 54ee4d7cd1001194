/*
 * Holds a sharing user's key, name, password and photo URL and converts it to and from the JSON
 * that UploadLocationService puts in intents and reads from shared preferences. getInitials and
 * getInitialsBitmap derive a placeholder avatar from the full name.
 */
package com.valrorio.meridian.locationsharing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.log.MeridianLogger;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Serializable {

    public static final MeridianLogger logger = MeridianLogger.forTag("User");
    public String key;
    public String fullName;
    public String password;
    public String photoUrl;

    public String getCredentials() {
        // Formats "key:password"; a null field prints as "null", so key "k1" with no password
        // gives "k1:null".
        return String.format("%s:%s", key, password);
    }

    public String getFullName() {
        return fullName;
    }

    public String getInitials() {
        // Trims, then splits on runs of spaces: " north  wind " gives "NW", "north" gives "N", and
        // a blank name returns no letters. Names past the second are ignored, and fullName must
        // not be null.
        String[] names = fullName.trim().split(" +");
        if (names.length == 1 && !names[0].isEmpty()) {
            return names[0].substring(0, 1).toUpperCase();
        } else if (names.length > 1) {
            return names[0].substring(0, 1).toUpperCase() + names[1].substring(0, 1).toUpperCase();
        }
        return "";
    }

    public Bitmap getInitialsBitmap(int width, int height, int fontSize, int fillColor) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(fillColor);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(fontSize);

        Rect textRect = new Rect();
        paint.getTextBounds(getInitials(), 0, getInitials().length(), textRect);

        // Example: a 100x100 bitmap with 40x30 text bounds gives x 30 and y 65; y is the text
        // baseline, so the initials sit roughly centred.
        int xPos = (bitmap.getWidth() - textRect.width()) / 2;
        int yPos = (bitmap.getHeight() + textRect.height()) / 2;

        canvas.drawText(getInitials(), xPos, yPos, paint);

        return bitmap;
    }

    public String getKey() {
        return key;
    }

    public String getPassword() {
        return password;
    }

    public String getPhotoURL() {
        return photoUrl;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhotoURL(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    @Override
    public String toString() {
        return "User{" +
                "key='" + key + '\'' +
                ", fullName='" + fullName + '\'' +
                ", password='" + password + '\'' +
                ", photoURL='" + photoUrl + '\'' +
                '}';
    }

    /**
     * org.json drops keys whose value is null, so unset fields are left out; a user with no key
     * then fails fromJSON, which requires "id".
     */
    public String toJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", key);
            json.put("full_name", fullName);
            json.put("password", password);
            json.put("image_url", photoUrl);
        } catch (JSONException e) {
            logger.wtf("Error building json", e);
        }
        return json.toString();
    }

    public static User fromJSON(String json) throws JSONException {
        return fromJSON(new JSONObject(json));
    }

    public static User fromJSON(JSONObject json) throws JSONException {
        User user = new User();
        user.setKey(json.getString("id"));
        // With a non-empty first_name, "north" and "wind" become "north wind" and last_name is
        // required; otherwise full_name is required. A missing required field throws
        // JSONException.
        user.setFullName(!Strings.isNullOrEmpty(json.optString("first_name")) ? json.getString("first_name") + " " + json.getString("last_name") : json.getString("full_name"));
        // Android's optString returns the text "null" for an explicit JSON null, which is skipped
        // so the URL stays unset.
        if (!json.optString("image_url").equals("null")) {
            user.setPhotoURL(json.optString("image_url"));
        }
        // The password is optional; when absent or empty it stays unset.
        if (!Strings.isNullOrEmpty(json.optString("password", null))) {
            user.setPassword(json.getString("password"));
        }
        return user;
    }
}
