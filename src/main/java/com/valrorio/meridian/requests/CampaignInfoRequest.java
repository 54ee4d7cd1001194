package com.valrorio.meridian.requests;

import com.valrorio.meridian.campaigns.Campaign;
import com.valrorio.meridian.editor.EditorKey;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The campaigns of an app, page by page as a {@code List<Campaign>}; with a campaign id, that one
 * campaign as the API's {@link JSONObject}.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class CampaignInfoRequest extends MeridianJSONRequest<Object> {

    public static class Builder {
        public EditorKey appKey;
        public String campaignId;
        public Listener listener;
        public ErrorListener errorListener;

        public Builder setAppKey(EditorKey appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        /**
         * A {@code Listener<List<Campaign>>} for the list, a {@code Listener<JSONObject>} for one
         * campaign.
         */
        public Builder setListener(Listener<?> listener) {
            this.listener = listener;
            return this;
        }

        public Builder setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return this;
        }

        public CampaignInfoRequest build() {
            return new CampaignInfoRequest(appKey, campaignId, listener, errorListener);
        }
    }

    public final String campaignId;

    public CampaignInfoRequest(EditorKey appKey, String campaignId, Listener<Object> listener, ErrorListener errorListener) {
        super(locationUrl(appKey.getId()) + "/campaigns" + (campaignId == null ? "" : "/" + campaignId), listener, errorListener);
        this.campaignId = campaignId;
    }

    @Override
    protected Object parse(JSONObject json) throws JSONException {
        return campaignId == null ? results(json, Campaign::fromJSON) : json;
    }
}
