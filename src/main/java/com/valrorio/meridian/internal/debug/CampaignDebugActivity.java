/*
 * Hosts the campaign debug screens. It reads an editor key and a notifications flag from the
 * launching intent and shows a campaign list in the container. When a campaign is picked, it swaps
 * in a details fragment on the back stack. Fragments report titles back through the listener
 * interface, and the activity puts them on the action bar when one is showing, with the home
 * button acting as back.
 */
package com.valrorio.meridian.internal.debug;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;

public class CampaignDebugActivity extends AppCompatActivity implements
        CampaignListFragment.OnCampaignSelectedListener {

    /**
     * Intent extra names the launcher must use; a missing key extra leaves editorKey null, and a
     * missing flag reads as false.
     */
    public static final String NOTIFICATIONS_ACTIVE_EXTRA = "NOTIFICATIONS_ACTIVE_EXTRA";
    public static final String EDITOR_KEY_EXTRA = "EDITOR_KEY_EXTRA";
    public EditorKey editorKey;
    public boolean notificationsActive = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mr_campaign_debug_activity);
        // Up navigation is enabled only when an action bar exists and is visible, matching the
        // check in onTitleChanged.
        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        editorKey = (EditorKey) getIntent().getSerializableExtra(EDITOR_KEY_EXTRA);
        notificationsActive = getIntent().getBooleanExtra(NOTIFICATIONS_ACTIVE_EXTRA, false);

        // Only on first creation: after recreation the fragment manager restores the shown
        // fragment itself, so adding here again would put a second list on top.
        if (savedInstanceState == null) {
            Fragment listFragment = new CampaignListFragment();
            Bundle listArguments = new Bundle();
            // These argument keys must match what the fragments read; CampaignDetailsFragment
            // reads "EDITOR_KEY" the same way.
            listArguments.putSerializable("EDITOR_KEY", editorKey);
            listArguments.putBoolean("NOTIFICATIONS_ACTIVE", notificationsActive);
            listFragment.setArguments(listArguments);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, listFragment);
            transaction.commit();
        }
    }

    @Override
    public void onTitleChanged(String title) {
        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
            getSupportActionBar().setTitle(title);
        }
    }

    @Override
    public void onCampaignSelected(String campaignId) {
        CampaignDetailsFragment detailsFragment = new CampaignDetailsFragment();

        Bundle arguments = new Bundle();
        arguments.putString(CampaignDetailsFragment.campaignIdKey, campaignId);
        arguments.putSerializable("EDITOR_KEY", editorKey);
        detailsFragment.setArguments(arguments);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // The back stack entry makes back, or home, return from the details to the list instead of
        // closing the activity.
        transaction.addToBackStack(null);
        transaction.replace(R.id.container, detailsFragment);
        transaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                // Home is routed through onBackPressed, so it first pops the details fragment and
                // only finishes the activity from the list.
                onBackPressed();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
