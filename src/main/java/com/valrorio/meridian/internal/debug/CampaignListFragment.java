/*
 * Debug screen that shows device status and the campaigns of an editor key in one RecyclerView.
 * Seven fixed rows come first: a reset-all action, a "Device" header, internet, Bluetooth,
 * location and notification status, and a "Campaigns" header; then there is one row per campaign.
 * The editor key and campaign list are static, so they outlive the fragment. onCreateView reads
 * the arguments and drops the list when the key changes, and onResume either shows the kept list
 * or calls loadCampaigns, whose completion swaps in a fresh adapter. The host activity must
 * implement OnCampaignSelectedListener, which receives the title and each selected campaign id.
 */
package com.valrorio.meridian.internal.debug;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.campaigns.Campaign;
import com.valrorio.meridian.campaigns.CampaignsService;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.util.Dev;
import com.valrorio.meridian.log.CampaignLogAdapter;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.CampaignInfoRequest;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.views.RippleView;

import java.util.ArrayList;
import java.util.List;

public class CampaignListFragment extends Fragment  {

    /**
     * The host activity must provide these callbacks; onAttach enforces this, and later code casts
     * getActivity() to this type without checking again.
     */
    public interface OnCampaignSelectedListener {
        void onCampaignSelected(String campaignId);
        void onTitleChanged(String title);
    }

    public static final MeridianLogger logger = MeridianLogger.forTag("CampaignList")
                                                               .andFeature(MeridianLogger.Feature.CAMPAIGNS);

    /**
     * Static, so the key from the last instance is kept and compared against new arguments in
     * onCreateView.
     */
    public static EditorKey editorKey;
    /**
     * Static list shared by every instance. loadCampaigns replaces it rather than clearing it, a
     * key change in onCreateView sets it to null, and rows from position 7 onward index into it.
     */
    public static List<Campaign> campaigns = new ArrayList<>();
    /**
     * Copied from the NOTIFICATIONS_ACTIVE argument, false when the argument is absent, and shown
     * on the notifications row.
     */
    public boolean notificationsActive;
    public boolean loaded;

    public RecyclerView sectionsList;
    public SectionsAdapter adapter;

    /**
     * The request in flight, kept so that a new load can cancel it first.
     */
    public MeridianJSONRequest campaignRequest;

    public abstract class SectionsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

        @Override
        public int getItemViewType(int position) {
            // Row layout by position: 0 is the reset action (type 2); 1 and 6 are section headers
            // (type 0); 2 to 5 show internet, Bluetooth, location and notification status (types 3
            // to 6); 7 onward are campaigns (type 1).
            switch (position) {
                case 0 : return 2;
                case 1 : return 0;
                case 2 : return 3;
                case 3 : return 4;
                case 4 : return 5;
                case 5 : return 6;
                case 6 : return 0;
                default : return 1;
            }
        }

        @Override
        public int getItemCount() {
            // The seven fixed rows plus one per campaign; with three campaigns this gives 10 rows,
            // with the campaigns at positions 7, 8 and 9.
            return campaigns.size() + 7;
        }

        @Override
        public void onBindViewHolder(T holder, int position) {
            // Binding shared by both header rows; subclasses call this first and then fill in the
            // title.
            if (getItemViewType(position) == 0) {
                HeaderViewHolder header = (HeaderViewHolder) holder;
                header.separatorView.setVisibility(View.VISIBLE);
            }
        }

        public class HeaderViewHolder extends SectionViewHolder {

            public TextView titleView;
            public View separatorView;

            public HeaderViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.mr_section_header);
                // getContext() is null once the fragment is detached, and the header then keeps
                // the color from its layout.
                if (getContext() != null) {
                    titleView.setTextColor(ContextCompat.getColor(getContext(), R.color.mr_color_primary));
                }
                separatorView = view.findViewById(R.id.mr_section_separator);
            }
        }

        public class SectionViewHolder extends RecyclerView.ViewHolder {

            public SectionViewHolder(View view) {
                super(view);
            }
        }

        /**
         * Turns an adapter position into a campaign index by subtracting the seven fixed rows, so
         * position 9 selects campaigns.get(2). The campaign's id is then reported to the host
         * activity; nothing is reported when the fragment has no activity.
         */
        public void notifyCampaignSelected(int position) {
            if (getActivity() != null) {
                ((OnCampaignSelectedListener) getActivity()).onCampaignSelected(campaigns.get(position - 7).getKey().getId());
            }
        }

        /**
         * Only the two header positions reach here: 1 gives "Device" and 6 gives "Campaigns".
         */
        public String getSectionTitle(int position) {
            if (position == 1) {
                return "Device";
            }
            return "Campaigns";
        }

    }

    public class CampaignListAdapter extends SectionsAdapter<SectionsAdapter.SectionViewHolder> {

        // context of the list the view holders are created for
        public Context context;

        public class ItemViewHolder extends SectionsAdapter.SectionViewHolder {

            public TextView titleView;
            public TextView detailView;
            public RippleView rippleView;

            /**
             * Reads context for its colors, so onCreateViewHolder must assign context before it
             * constructs one.
             */
            public ItemViewHolder(RippleView rippleView) {
                super(rippleView);
                this.rippleView = rippleView;
                this.titleView = rippleView.findViewById(R.id.mr_cl_section_name);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.mr_color_secondary));
                this.detailView = rippleView.findViewById(R.id.mr_cl_section_detail);
                detailView.setTextColor(ContextCompat.getColor(context, R.color.mr_color_secondary));
            }
        }

        @Override
        public void onBindViewHolder(SectionsAdapter.SectionViewHolder holder, int position) {
            // Lets the base class show the header separator before this method branches by view
            // type.
            super.onBindViewHolder(holder, position);
            if (getItemViewType(position) == 0) {
                HeaderViewHolder header = (HeaderViewHolder) holder;
                header.titleView.setText(getSectionTitle(position));
                return;
            } else if (getItemViewType(position) == 2) {
                ItemViewHolder item = (ItemViewHolder) holder;
                item.titleView.setText(R.string.mr_debug_mode_reset_all_campaigns);
                item.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Restarts monitoring for the current editor key with the flag set to
                        // true; the click changes nothing else on screen.
                        CampaignsService.startMonitoring(getContext(), editorKey, true);
                    }
                });
            } else if (getItemViewType(position) == 3) {
                final ItemViewHolder item = (ItemViewHolder) holder;
                item.titleView.setText(R.string.mr_debug_mode_internet);
                // The row reads connected only when the service exists and an active network
                // reports itself connected; having no active network counts as not connected.
                ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                boolean isConnected = false;
                if (connectivity != null) {
                    NetworkInfo info = connectivity.getActiveNetworkInfo();
                    if (info != null && info.isConnected()) {
                        isConnected = true;
                    }
                }
                item.detailView.setText(isConnected ? R.string.mr_debug_mode_connected
                                                    : R.string.mr_debug_mode_not_connected);
            } else if (getItemViewType(position) == 4) {
                final ItemViewHolder item = (ItemViewHolder) holder;
                item.titleView.setText(R.string.mr_debug_mode_bluetooth);
                // Bluetooth and location state are read on each bind, so they update whenever the
                // adapter rebinds.
                boolean isEnabled = Dev.isBluetoothEnabled(context);
                item.detailView.setText(isEnabled ? R.string.mr_debug_mode_on
                                                    : R.string.mr_debug_mode_off);
            } else if (getItemViewType(position) == 5) {
                final ItemViewHolder item = (ItemViewHolder) holder;
                item.titleView.setText(R.string.mr_debug_mode_location);
                if (!Dev.isLocationEnabled(context)) {
                    item.detailView.setText(R.string.mr_debug_mode_disabled);
                } else {
                    item.detailView.setText(R.string.mr_debug_mode_enabled);
                }
            } else if (getItemViewType(position) == 6) {
                final ItemViewHolder item = (ItemViewHolder) holder;
                item.titleView.setText(R.string.mr_debug_mode_notifications);
                // Reflects the argument captured in onCreateView, not the live system setting.
                if (!notificationsActive) {
                    item.detailView.setText(R.string.mr_debug_mode_disabled);
                } else {
                    item.detailView.setText(R.string.mr_debug_mode_enabled);
                }
            } else {
                // Uses the holder's current adapter position instead of the bind position, minus
                // the seven fixed rows, to get the campaign index.
                final Campaign item = campaigns.get(holder.getAdapterPosition() - 7);
                final ItemViewHolder cvh = (ItemViewHolder) holder;
                cvh.titleView.setText(item.getTitle());
                // Both branches set the background because holders are recycled. Inactive
                // campaigns get a tint with alpha 50 of 255, about 20% opacity; active ones get
                // white, so a reused row loses an earlier tint, except when the fragment is
                // detached.
                if (!item.isActive()) {
                    cvh.rippleView.setBackgroundColor(Color.argb(50, 253, 78, 30));
                } else {
                    if (getContext() != null) {
                        cvh.rippleView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.mr_white));
                    }
                }
                String lastTriggeredString = CampaignLogAdapter.getShared().getLastTriggeredStringForCampaign(item.getKey().getId());
                cvh.detailView.setText(lastTriggeredString);
                cvh.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The position is read at click time, so the right campaign is chosen even
                        // if rows moved after binding.
                        notifyCampaignSelected(cvh.getAdapterPosition());
                    }
                });
            }
        }

        @Override
        public SectionsAdapter.SectionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stored for ItemViewHolder's colors and for the status rows' system lookups, which
            // run only after a holder has been created.
            context = parent.getContext();
            if (viewType == 0) {
                View view = LayoutInflater.from(context).inflate(R.layout.mr_list_section_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                // Every non-header type shares this layout, whose root is cast to RippleView.
                RippleView view = (RippleView) LayoutInflater.from(context).inflate(R.layout.mr_debug_list_item_fragment, parent, false);
                return new ItemViewHolder(view);
            }
        }

    };

    public CampaignListFragment() {
        super();
    }

    private void loadCampaigns() {
        // Any earlier request still running is cancelled before the list it would fill is
        // replaced.
        if (campaignRequest != null) {
            campaignRequest.cancel();
        }
        loaded = false;
        // Uses a fresh list rather than clear(), which also replaces the null set in onCreateView
        // after a key change.
        campaigns = new ArrayList<>();
        campaignRequest = new CampaignInfoRequest.Builder()
            .setAppKey(editorKey)
            .setListener(new MeridianRequest.PageListener<List<Campaign>>() {
                @Override
                public void onResponse(List<Campaign> campaignList) {
                    loaded = true;
                    campaigns.addAll(campaignList);
                }

                @Override
                public void onComplete() {
                    // The new adapter is built only after the request completes, so the rows show
                    // the whole list.
                    createAdapter();
                }
            })
            .setErrorListener(new MeridianRequest.ErrorListener() {
                @Override
                public void onError(Throwable throwable) {
                    // The failure is only logged; the screen shows no message for it.
                    loaded = false;
                    logger.e("Error retrieving campaigns");
                }
            })
            .build();
        campaignRequest.sendRequest();
    }

    private void createAdapter() {
        // A new adapter makes the RecyclerView rebind every row from the current static list.
        adapter = new CampaignListAdapter();
        sectionsList.setAdapter(adapter);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time because later code casts the activity to
        // OnCampaignSelectedListener; a context that is not an Activity is rejected as well.
        if(context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                // The cast is made only so that this method throws when the activity lacks the
                // interface.
                OnCampaignSelectedListener listener = (OnCampaignSelectedListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString() + " must implement OnCampaignSelectedListener");
            }
        } else {
            throw new ClassCastException(" calling activity must implement OnCampaignSelectedListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mr_debug_list_fragment, parent, false);
        sectionsList = view.findViewById(R.id.mr_dlf_sections);
        sectionsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CampaignListAdapter();
        sectionsList.setAdapter(adapter);
        if (getArguments() != null) {
            EditorKey editorKeyParam = (EditorKey) getArguments().getSerializable("EDITOR_KEY");
            // A key id that differs from the stored one means the kept campaigns belong to another
            // key, so the list is dropped and onResume loads it again.
            if(editorKey != null && editorKeyParam != null && !editorKey.getId().equals(editorKeyParam.getId())) {
                campaigns = null; // reset campaigns list
            }
            editorKey = (EditorKey) getArguments().getSerializable("EDITOR_KEY");
            notificationsActive = getArguments().getBoolean("NOTIFICATIONS_ACTIVE", false);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((OnCampaignSelectedListener) getActivity()).onTitleChanged("Campaigns");

            // Reuses the kept list when it has campaigns, or when there is no key to load with.
            // Otherwise, when the list is null or empty, the campaigns are requested.
            if (editorKey == null || (campaigns != null && campaigns.size() > 0)) {
                createAdapter();
            } else {
                loadCampaigns();
            }
        }
    }

}
