/*
 * Sends a reset for one campaign, or for all of an app's campaigns, with the device id in the
 * body, and yields no result value.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;

import java.util.Collections;

/**
 * Makes the API forget what a campaign (or, with no campaign id, every campaign of the app) has
 * fired on this device, so that it can fire again at once.
 */
public class CampaignResetRequest extends MeridianJSONRequest<Void> {

    public static class Builder extends MeridianRequest.Builder<Builder, Void> {
        public EditorKey appKey;
        public String campaignId;
        public String deviceId;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        /**
         * The three fields and the inherited listeners go to the constructor; appKey must be set,
         * or calling getId on null throws NullPointerException.
         */
        public CampaignResetRequest build() {
            return new CampaignResetRequest(appKey, campaignId, deviceId, listener, errorListener);
        }
    }

    public final String deviceId;

    public CampaignResetRequest(EditorKey appKey, String campaignId, String deviceId, Listener<Void> listener, ErrorListener errorListener) {
        // With campaign id "C7" the path ends in /campaigns/C7/reset; with no id it ends in
        // /campaigns/reset.
        super(locationUrl(appKey.getId()) + "/campaigns/" + (campaignId == null ? "" : campaignId + "/") + "reset", listener, errorListener);
        this.deviceId = deviceId;
    }

    @Override
    protected JSONObject body() {
        // The body is a single "device_id" field holding the builder's device id.
        return new JSONObject(Collections.singletonMap("device_id", deviceId));
    }

    @Override
    protected Void parse(JSONObject json) {
        // Whatever the answer holds, parse returns null, the only value of Void.
        return null;
    }
}
