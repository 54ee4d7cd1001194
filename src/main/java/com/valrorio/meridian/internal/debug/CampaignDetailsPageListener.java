/*
 * Receives the campaign-details response. onResponse parses the JSON into a Campaign and stores
 * its beacon list. onComplete then either refreshes the fragment or, if the load was flagged as
 * failed, shows an error dialog whose button is handled by RetryClickListener.
 */
package com.valrorio.meridian.internal.debug;

import android.app.AlertDialog;

import com.valrorio.meridian.R;
import com.valrorio.meridian.campaigns.Campaign;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;
import com.valrorio.meridian.requests.MeridianRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignDetailsPageListener implements MeridianRequest.PageListener<JSONObject> {

    public final CampaignDetailsFragment fragment;

    public CampaignDetailsPageListener(CampaignDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onResponse(JSONObject object) {
        try {
            CampaignDetailsFragment.setCampaign(Campaign.fromJSON(object));
        } catch (JSONException e) {
            // An answer that is no campaign is a failed load
            new CampaignDetailsErrorListener(fragment).onError(e);
            // Returning here skips the beacon step, which would otherwise read a campaign that
            // this response never stored.
            return;
        }
        // Campaigns that trigger on enter use their enter beacons; all others use their exit
        // beacons.
        CampaignDetailsFragment.setBeaconAddresses(fragment, CampaignDetailsFragment.getCampaign().getOnEnter() ? CampaignDetailsFragment.getCampaign().getEnterBeacons() : CampaignDetailsFragment.getCampaign().getExitBeacons());
    }

    @Override
    public void onComplete() {
        if (!CampaignDetailsFragment.isLoadFailed(fragment)) {
            CampaignDetailsFragment.refresh(fragment);
        } else if (fragment.isAdded()) {
            new AlertDialog.Builder(fragment.getActivity())
                .setTitle(fragment.getString(R.string.mr_error_title))
                .setMessage(fragment.getString(R.string.mr_error_loading_campaign))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(R.string.mr_ok, new RetryClickListener(this))
                .show();
        }
        // Both screen events are sent whatever the outcome, once for each completed request.
        MeridianAnalytics.screen("campaignDetails");
        MeridianAnalytics.logScreenEvent("campaignDetails");
    }
}
