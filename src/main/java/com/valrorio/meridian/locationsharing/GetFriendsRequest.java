package com.valrorio.meridian.locationsharing;

import com.android.volley.Request;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * The current user's friends, each with the location it shares in the app. Given a map and a
 * point, the request first posts them as the user's own location, which the friends then see.
 */
public class GetFriendsRequest extends SharingRequest<List<Friend>> {

    public static class Builder extends MeridianRequest.Builder<Builder, List<Friend>> {
        public String appId;
        public String mapId;
        public String x;
        public String y;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setMapId(String mapId) {
            this.mapId = mapId;
            return this;
        }

        public Builder setX(String x) {
            this.x = x;
            return this;
        }

        public Builder setY(String y) {
            this.y = y;
            return this;
        }

        public GetFriendsRequest build() {
            String endpoint = "/friends?app_id=" + appId;
            if (mapId != null) {
                endpoint += "&map_id=" + mapId + "&x=" + x + "&y=" + y;
            }
            return new GetFriendsRequest(LocationSharing.shared().getCurrentUser(), endpoint, listener, errorListener);
        }
    }

    public GetFriendsRequest(User user, String endpoint, Listener<List<Friend>> listener, ErrorListener errorListener) {
        super(Request.Method.GET, user, endpoint, null, listener, errorListener);
    }

    @Override
    protected List<Friend> parse(JSONObject json) throws JSONException {
        return results(json, Friend::fromJSON);
    }
}
