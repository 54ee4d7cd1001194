/*
 * Builds the DELETE that unfriends a friend for the current user of the shared LocationSharing,
 * and takes the API's success flag as its result.
 */
package com.valrorio.meridian.locationsharing;

import com.android.volley.Request;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Ends the friendship of the current user and a friend, on both sides; false when they were not
 * friends.
 */
public class RemoveFriendRequest extends SharingRequest<Boolean> {

    public static class Builder extends MeridianRequest.Builder<Builder, Boolean> {
        public String friendKey;

        public Builder setFriendKey(String friendKey) {
            this.friendKey = friendKey;
            return this;
        }

        public RemoveFriendRequest build() {
            // The user comes from LocationSharing.shared(), so initWithAppKey must have run and a
            // current user must be set, or building throws a NullPointerException.
            return new RemoveFriendRequest(LocationSharing.shared().getCurrentUser(), friendKey, listener, errorListener);
        }
    }

    public RemoveFriendRequest(User user, String friendKey, Listener<Boolean> listener, ErrorListener errorListener) {
        // The friend key goes into the path as given, e.g. key "abc" makes .../users/<user
        // key>/friends/abc.
        super(Request.Method.DELETE, user, "/friends/" + friendKey, null, listener, errorListener);
    }

    @Override
    protected Boolean parse(JSONObject json) throws JSONException {
        return success(json);
    }
}
