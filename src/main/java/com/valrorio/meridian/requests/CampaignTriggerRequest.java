/*
 * Sends a campaign trigger to /campaigns/{id}/trigger under the app's location URL, with the
 * caller's JSON as the body, and returns the answer's JSON unparsed.
 */
package com.valrorio.meridian.requests;

import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONObject;

/**
 * Tells the API that a campaign's beacons have fired it on this device; the answer says whether
 * to notify, and with what.
 */
public class CampaignTriggerRequest extends MeridianJSONRequest<JSONObject> {

    public static class Builder extends MeridianRequest.Builder<Builder, JSONObject> {
        public EditorKey appKey;
        public String campaignId;
        public JSONObject trigger;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        /**
         * The device, trigger and user data sent.
         */
        public Builder setTrigger(JSONObject trigger) {
            this.trigger = trigger;
            return this;
        }

        public CampaignTriggerRequest build() {
            return new CampaignTriggerRequest(appKey, campaignId, trigger, listener, errorListener);
        }
    }

    public final JSONObject trigger;

    public CampaignTriggerRequest(EditorKey appKey, String campaignId, JSONObject trigger, Listener<JSONObject> listener, ErrorListener errorListener) {
        // For campaign "C7" the URL is the location URL plus /campaigns/C7/trigger.
        super(locationUrl(appKey.getId()) + "/campaigns/" + campaignId + "/trigger", listener, errorListener);
        this.trigger = trigger;
    }

    @Override
    protected JSONObject body() {
        // Returns the builder's object itself, without copying it.
        return trigger;
    }

    @Override
    protected JSONObject parse(JSONObject json) {
        // No fields are read here; the caller decides from the raw answer whether to notify and
        // with what.
        return json;
    }
}
