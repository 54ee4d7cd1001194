/*
 * Requests an analytics access token from the shared API base URI and parses the answer with
 * AnalyticsAccessToken.fromJSON. The builder's location and organization ids become query
 * parameters of the URL.
 */
package com.valrorio.meridian.requests;

import android.net.Uri;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.analytics.AnalyticsAccessToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The access token that the analytics collector asks for, given for a location, an organization
 * or both.
 */
public class AnalyticsAccessTokenRequest extends MeridianJSONRequest<AnalyticsAccessToken> {

    public static class Builder extends MeridianRequest.Builder<Builder, AnalyticsAccessToken> {
        public String locationId;
        public String orgId;

        public Builder setLocationId(String locationId) {
            this.locationId = locationId;
            return this;
        }

        public Builder setOrgId(String orgId) {
            this.orgId = orgId;
            return this;
        }

        public AnalyticsAccessTokenRequest build() {
            return new AnalyticsAccessTokenRequest(locationId, orgId, listener, errorListener);
        }
    }

    public AnalyticsAccessTokenRequest(String locationId, String orgId, Listener<AnalyticsAccessToken> listener, ErrorListener errorListener) {
        // The URL is built once, when the request is constructed, so changing the builder
        // afterwards does not affect it.
        super(tokenUrl(locationId, orgId), listener, errorListener);
    }

    /**
     * Each id is appended only when it is non-null, and Uri.Builder encodes the values. For
     * example, location "L1" with no org gives .../api/analytics/token?location_id=L1, and two
     * null ids give the bare token path.
     */
    public static String tokenUrl(String locationId, String orgId) {
        Uri.Builder uri = Uri.parse(Meridian.getShared().getAPIBaseUri() + "/api/analytics/token").buildUpon();
        if (locationId != null) uri.appendQueryParameter("location_id", locationId);
        if (orgId != null) uri.appendQueryParameter("org_id", orgId);
        return uri.build().toString();
    }

    @Override
    protected AnalyticsAccessToken parse(JSONObject json) throws JSONException {
        return AnalyticsAccessToken.fromJSON(json);
    }
}
