/*
 * Click handler for the campaign reset button. It pauses campaign monitoring, then asks
 * CampaignsService to reset the current campaign under the fragment's editor key, with success and
 * error listeners that both restart monitoring.
 */
package com.valrorio.meridian.internal.debug;

import android.view.View;

import com.valrorio.meridian.campaigns.CampaignsService;

public class ResetClickListener implements View.OnClickListener {

    public final CampaignDetailsFragment.DetailsAdapter adapter;

    public ResetClickListener(CampaignDetailsFragment.DetailsAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view) {
        CampaignsService.stopMonitoring(view.getContext(), true);
        CampaignsService.resetCampaign(view.getContext(), CampaignDetailsFragment.getEditorKey(adapter.fragment), CampaignDetailsFragment.getCampaignId(), new ResetSuccessListener(this, view), new ResetErrorListener(this, view));
    }
}
