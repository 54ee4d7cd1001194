/*
 * Error path of a campaign reset started by ResetClickListener. It shows a short failure toast and
 * restarts monitoring for the fragment's editor key, so the monitoring paused before the reset
 * resumes even when the reset fails.
 */
package com.valrorio.meridian.internal.debug;

import android.view.View;
import android.widget.Toast;

import com.valrorio.meridian.R;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.requests.MeridianRequest;

public class ResetErrorListener implements MeridianRequest.ErrorListener {

    public final ResetClickListener clickListener;
    public final View view;

    public ResetErrorListener(ResetClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
    public void onError(Throwable throwable) {
        Toast.makeText(view.getContext(), R.string.mr_debug_mode_reset_failed, Toast.LENGTH_SHORT).show();
        CampaignsService.startMonitoring(view.getContext(), CampaignDetailsFragment.getEditorKey(clickListener.adapter.fragment));
    }
}
