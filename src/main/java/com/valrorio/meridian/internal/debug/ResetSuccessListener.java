/*
 * Success path of a campaign reset started by ResetClickListener. It shows a short success toast
 * and restarts monitoring for the same fragment's editor key, undoing the pause made before the
 * reset.
 */
package com.valrorio.meridian.internal.debug;

import android.view.View;
import android.widget.Toast;

import com.valrorio.meridian.R;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.requests.MeridianRequest;

public class ResetSuccessListener implements MeridianRequest.Listener<Void> {

    public final ResetClickListener clickListener;
    public final View view;

    public ResetSuccessListener(ResetClickListener clickListener, View view) {
        this.clickListener = clickListener;
        this.view = view;
    }

    @Override
    public void onResponse(Void aVoid) {
        Toast.makeText(view.getContext(), R.string.mr_debug_mode_reset_succeeded, Toast.LENGTH_SHORT).show();
        CampaignsService.startMonitoring(view.getContext(), CampaignDetailsFragment.getEditorKey(clickListener.adapter.fragment));
    }
}
