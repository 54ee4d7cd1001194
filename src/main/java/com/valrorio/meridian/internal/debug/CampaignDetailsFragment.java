/*
 * Shows one campaign's debug details as a RecyclerView list: info rows, broadcast rows, a
 * threshold and live RSSI row per beacon address, and the campaign's logs, each of which can be
 * exported through a share sheet. onCreateView builds the adapter and a location manager from the
 * "EDITOR_KEY" argument. onStart reads the campaign id, clears the campaign and starts a
 * CampaignInfoRequest. onResume loads the logs and subscribes to the report bus for visible-beacon
 * updates, and onPause undoes both. The campaign and its id are static fields, so every instance
 * shares them; the static setters and refresh let other code fill in state and rebuild the list.
 */
package com.valrorio.meridian.internal.debug;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ShareCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.meridian.R;
import com.valrorio.meridian.campaigns.Campaign;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.internal.report.ReportBus;
import com.valrorio.meridian.location.Beacon;
import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.location.MeridianLocationManager;
import com.valrorio.meridian.log.CampaignLogAdapter;
import com.valrorio.meridian.log.MeridianLogger;
import com.valrorio.meridian.requests.CampaignInfoRequest;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.views.RippleView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CampaignDetailsFragment extends Fragment
    implements MeridianLocationManager.LocationUpdateListener{
    /**
     * Tagged logger grouped under the campaigns feature; the adapter uses it to report row types
     * it cannot bind.
     */
    public static final MeridianLogger LOGGER = MeridianLogger.forTag("CampaignDetailsFragment")
            .andFeature(MeridianLogger.Feature.CAMPAIGNS);

    /**
     * Argument key under which the campaign id arrives; onStart reads it.
     */
    public static String campaignIdKey = "CampaignId";

    public RecyclerView recyclerView;
    public BaseDetailsAdapter adapter;
    public MeridianJSONRequest request;
    public MeridianLocationManager locationManager;
    public EditorKey editorKey;
    /**
     * Set when a load cannot start because the key or id is missing, or through setLoadFailed; it
     * turns an empty list into a single error row.
     */
    public boolean loadFailed = false;
    /**
     * Static, so the campaign is shared by all instances and outlives any one fragment.
     */
    public static Campaign campaign = null;
    public List<Beacon> beacons;
    public List<String> logs;
    public static String campaignId = null;
    /**
     * Each address drives three rows (header, threshold, RSSI); getItemCount counts null as no
     * addresses.
     */
    public ArrayList<String> beaconAddresses;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mr_debug_list_fragment, container, false);
        recyclerView = root.findViewById(R.id.mr_dlf_sections);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new DetailsAdapter();
        recyclerView.setAdapter(adapter);

        if (getArguments() != null) {
            editorKey = (EditorKey) getArguments().getSerializable("EDITOR_KEY");
            // The fragment is the location listener, but its location callbacks below do nothing.
            locationManager = new MeridianLocationManager(getContext(), editorKey, this);
        }
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (campaignId != null) {
            // Logs are re-read on every resume so newly written entries appear; they stay as
            // before while no id is known.
            logs = CampaignLogAdapter.getShared().getLogsForCampaign(campaignId);
        }
        if (locationManager != null) {
            locationManager.startListeningForLocation();
        }
        // Registration is what lets the bus reach onVisibleBeaconDataUpdate; onPause unregisters
        // to keep the calls paired.
        ReportBus.getInstance().register(this);
    }

    public void loadCampaign() {
        if (request != null) {
            // Any earlier request is cancelled before being replaced, so only the newest one is
            // held in request.
            request.cancel();
        }
        loadFailed = false;
        CampaignInfoRequest.Builder builder = new CampaignInfoRequest.Builder();
        builder.setAppKey(editorKey);
        builder.setCampaignId(campaignId);
        // Both listeners get this fragment; handling of the reply and of errors is left to them.
        request = builder.setListener(new CampaignDetailsPageListener(this)).setErrorListener(new CampaignDetailsErrorListener(this)).build();
        request.sendRequest();
    }

    private void updateTitle() {
        // A fresh adapter, rather than a change notification, makes the list recount and rebind
        // every row from the current campaign, addresses and logs.
        adapter = new DetailsAdapter();
        recyclerView.setAdapter(adapter);
        // The title is pushed only while attached, and the host activity must implement the
        // listener interface for the cast to hold; with no campaign and no failure the title is
        // left alone.
        if (isAdded() && getActivity() != null) {
            if (campaign != null) {
                ((CampaignListFragment.OnCampaignSelectedListener) getActivity()).onTitleChanged(campaign.getTitle());
            } else if (loadFailed) {
                ((CampaignListFragment.OnCampaignSelectedListener) getActivity()).onTitleChanged(getString(R.string.mr_error_title));
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (locationManager != null) {
            locationManager.stopListeningForLocation();
        }
        // After this the bus no longer delivers beacon updates to this fragment.
        ReportBus.getInstance().unregister(this);
    }

    /**
     * Holds the row layout (row count, position to view type, header titles); DetailsAdapter fills
     * each row's content.
     */
    public abstract class BaseDetailsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

        public class ViewHolderBase extends RecyclerView.ViewHolder {

            public ViewHolderBase(View view) {
                super(view);
            }
        }

        public class HeaderHolder extends ViewHolderBase {

            public TextView headerView;
            public View separatorView;

            public HeaderHolder(View view) {
                super(view);
                headerView = view.findViewById(R.id.mr_section_header);
                // The header keeps its layout colour when the fragment has no context.
                if(getContext() != null) {
                    headerView.setTextColor(ContextCompat.getColor(getContext(), R.color.mr_color_primary));
                }
                separatorView = view.findViewById(R.id.mr_section_separator);
            }
        }

        // Rows: 0 reset/error, 1 "Info" header, 2 title, 3 id, 4 type, 5 action,
        // 6 message/target, 7 "Broadcast" header, 8 status, 9 schedule, 10 last triggered,
        // then a header, threshold and RSSI row per beacon address, and, when there are logs,
        // a "Logs" header followed by one row per log.
        @Override
        public int getItemCount() {
            // Until a campaign is present, the list is one error row after a failure and empty
            // otherwise.
            if (getCampaign() == null) {
                return isLoadFailed(CampaignDetailsFragment.this) ? 1 : 0;
            }
            // Worked example: 2 addresses and 3 logs give 6 + 11 + 3 + 1 = 21 rows; with no logs,
            // the -1 cancels the final +1 and drops the Logs header, giving 6 + 11 = 17.
            int count = getBeaconAddresses(CampaignDetailsFragment.this) == null ? 0 : getBeaconAddresses(CampaignDetailsFragment.this).size() * 3;
            count += 11;
            count += (getLogs(CampaignDetailsFragment.this) == null || getLogs(CampaignDetailsFragment.this).size() == 0) ? -1 : getLogs(CampaignDetailsFragment.this).size();
            return count + 1;
        }

        @Override
        public void onBindViewHolder(T holder, int position) {
            // View type 0 is a header, and only headers have a separator to show.
            if (getItemViewType(position) == 0) {
                ((HeaderHolder) holder).separatorView.setVisibility(View.VISIBLE);
            }
        }

        public String getRowTitle(int position) {
            if (position == 1) {
                return "Info";
            }
            if (position == 7) {
                return "Broadcast";
            }
            // Beacon rows start at position 11, so beaconNumber / 3 picks the address; for
            // example, position 14 gives 3 / 3 = 1, the second address.
            int beaconNumber = position - 11;
            // The range label comes from the campaign's onEnter flag and is the same for every
            // beacon header.
            String range = getCampaign().getOnEnter() ? "ON ENTER" : "ON EXIT";
            if (beaconNumber / 3 < getBeaconAddresses(CampaignDetailsFragment.this).size()) {
                return getBeaconAddresses(CampaignDetailsFragment.this).get(beaconNumber / 3) + " " + range;
            }
            // Past the beacon block, only the Logs header asks for a title; the export hint
            // appears only when there are logs to click.
            if (getLogs(CampaignDetailsFragment.this) != null && getLogs(CampaignDetailsFragment.this).size() != 0) {
                return "Logs\t(Click Log to Export)";
            }
            return "Logs";
        }

        @Override
        public int getItemViewType(int position) {
            // Positions 1 and 7 are headers (type 0), and the other fixed rows get their own types
            // 2 to 10; position 4, the campaign type row, uses 10.
            switch (position) {
                case 0:
                    return 2;
                case 1:
                    return 0;
                case 2:
                    return 3;
                case 3:
                    return 4;
                case 4:
                    return 10;
                case 5:
                    return 5;
                case 6:
                    return 6;
                case 7:
                    return 0;
                case 8:
                    return 7;
                case 9:
                    return 8;
                case 10:
                    return 9;
                default:{
                    int beaconNumber = position - 11;
                    if (beaconNumber < (getBeaconAddresses(CampaignDetailsFragment.this).size() * 3)) {
                        // Inside the beacon block the rows cycle header, threshold (11), RSSI (12)
                        // for each address.
                        switch (beaconNumber % 3) {
                            case 0:
                                return 0;
                            case 1:
                                return 11;
                            case 2:
                                return 12;
                        }
                    }
                    int logNumber = beaconNumber - (getBeaconAddresses(CampaignDetailsFragment.this).size() * 3);
                    // The first row after the beacon block is the Logs header, and the rest are
                    // log rows; with 2 addresses, position 17 gives logNumber 0 (header) and
                    // position 18 gives 1 (type 13).
                    return logNumber == 0 ? 0 : 13;
                }
            }
        }
    }

    @Override
    public void onLocationUpdate(MeridianLocation loc) {}

    @Override
    public void onLocationError(Throwable error) {}

    @Override
    public void onEnableBluetoothRequest() {}

    @Override
    public void onEnableWiFiRequest() {}

    @Override
    public void onEnableGPSRequest() {}

    public class DetailsAdapter extends BaseDetailsAdapter<BaseDetailsAdapter.ViewHolderBase> {

        public class DetailRowHolder extends BaseDetailsAdapter.ViewHolderBase {

            public RippleView rowView;
            public TextView titleView;
            public TextView detailView;

            public DetailRowHolder(RippleView view) {
                super(view);
                rowView = view;
                titleView = view.findViewById(R.id.mr_cl_section_name);
                // Reads the adapter's context field, which onCreateViewHolder sets before building
                // this holder; that order is required.
                titleView.setTextColor(ContextCompat.getColor(context,R.color.mr_color_secondary));
                detailView = view.findViewById(R.id.mr_cl_section_detail);
                detailView.setTextColor(ContextCompat.getColor(context,R.color.mr_color_secondary));
            }
        }

        /**
         * The context of the last parent passed to onCreateViewHolder, kept for the row holders'
         * colours.
         */
        public Context context;

        public final CampaignDetailsFragment fragment = CampaignDetailsFragment.this;

        /**
         * Static route into the private shareLogs of a given adapter.
         */
        public static void shareLogs(DetailsAdapter adapter, String log) {
            adapter.shareLogs(log);
        }

        @Override
        public BaseDetailsAdapter.ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
            context = parent.getContext();
            // Type 0 gets the section header layout; every other type gets the ripple detail row.
            if (viewType == 0) {
                return new HeaderHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mr_list_section_header, parent, false));
            }
            RippleView view = (RippleView) LayoutInflater.from(parent.getContext()).inflate(R.layout.mr_debug_list_item_fragment, parent, false);
            return new DetailRowHolder(view);
        }

        @Override
        public void onBindViewHolder(BaseDetailsAdapter.ViewHolderBase viewHolderTemp, int position) {
            // Lets the base class show header separators before the row content is filled in.
            super.onBindViewHolder(viewHolderTemp, position);

            DetailRowHolder viewHolder;
            if (getItemViewType(position) == 0) {
                ((HeaderHolder) viewHolderTemp).headerView.setText(getRowTitle(position));
            } else if (getItemViewType(position) == 2) {
                viewHolder = (DetailRowHolder) viewHolderTemp;
                // The reset row is clickable only after a successful start; after a failure it
                // shows the error text with no listener.
                if (!isLoadFailed(CampaignDetailsFragment.this)) {
                    viewHolder.titleView.setText(R.string.mr_debug_mode_reset_campaign);
                    viewHolder.rowView.setOnClickListener(new ResetClickListener(this));
                } else {
                    viewHolder.titleView.setText(getString(R.string.mr_error_loading_campaign));
                }
            } else if (getItemViewType(position) == 3) {
                viewHolder = (DetailRowHolder) viewHolderTemp;
                viewHolder.titleView.setText(R.string.mr_debug_mode_title);
                viewHolder.detailView.setText(getCampaign().getTitle());
            } else if (getItemViewType(position) == 4) {
                viewHolder = (DetailRowHolder) viewHolderTemp;
                viewHolder.titleView.setText(R.string.mr_debug_mode_id);
                viewHolder.detailView.setText(getCampaign().getKey().getId());
            } else if (getItemViewType(position) == 5) {
                viewHolder = (DetailRowHolder) viewHolderTemp;
                viewHolder.titleView.setText(R.string.mr_debug_mode_action);
                // A non-empty target URL marks the campaign as a link, otherwise a message; row 6
                // uses the same test to choose what it shows.
                viewHolder.detailView.setText(getCampaign().getTargetUrl() != null && getCampaign().getTargetUrl().length() > 0 ? R.string.mr_debug_mode_link : R.string.mr_debug_mode_message);
            } else if (getItemViewType(position) == 6) {
                viewHolder = (DetailRowHolder) viewHolderTemp;
                if (getCampaign().getTargetUrl() != null && getCampaign().getTargetUrl().length() > 0) {
                    viewHolder.titleView.setText(R.string.mr_debug_mode_target);
                    viewHolder.detailView.setText(getCampaign().getTargetUrl());
                } else {
                    viewHolder.titleView.setText(R.string.mr_debug_mode_message);
                    viewHolder.detailView.setText(getCampaign().getMessage());
                }
            } else if (getItemViewType(position) == 10) {
                viewHolder = (DetailRowHolder) viewHolderTemp;
                viewHolder.titleView.setText(R.string.mr_debug_mode_type);
                viewHolder.detailView.setText(getCampaign().getType().equalsIgnoreCase("active") ? R.string.mr_debug_mode_active : R.string.mr_debug_mode_passive);
                viewHolder.detailView.setText(getCampaign().getType());
            } else if (getItemViewType(position) == 7) {
                viewHolder = (DetailRowHolder) viewHolderTemp;
                viewHolder.titleView.setText(R.string.mr_debug_mode_status);
                // Inactive campaigns get a translucent tinted background on the status row.
                if (!getCampaign().isActive()) {
                    viewHolder.detailView.setText(R.string.mr_debug_mode_inactive);
                    viewHolder.rowView.setBackgroundColor(Color.argb(50, 253, 78, 30));
                } else {
                    viewHolder.detailView.setText(R.string.mr_debug_mode_active);
                }
            } else if (getItemViewType(position) == 8) {
                viewHolder = (DetailRowHolder) viewHolderTemp;
                viewHolder.titleView.setText(R.string.mr_debug_mode_schedule);
                // Always-broadcast campaigns show a fixed label instead of their rule string.
                if (getCampaign().isAlwaysBroadcast()) {
                    viewHolder.detailView.setText(R.string.mr_debug_mode_always);
                } else {
                    viewHolder.detailView.setText(getCampaign().getRuleString());
                }
            } else if (getItemViewType(position) == 9) {
                viewHolder = (DetailRowHolder) viewHolderTemp;
                viewHolder.titleView.setText(R.string.mr_debug_mode_last_triggered);
                // The last-triggered text comes from the shared log store, looked up by campaign
                // id.
                viewHolder.detailView.setText(CampaignLogAdapter.getShared().getLastTriggeredStringForCampaign(getCampaign().getKey().getId()));
            } else if (getItemViewType(position) == 11) {
                viewHolder = (DetailRowHolder) viewHolderTemp;
                viewHolder.titleView.setText(R.string.mr_debug_mode_threshold);
                // (position - 11) / 3 picks the address; for example, threshold row 12 gives 0 and
                // row 15 gives 1.
                String beaconAddress = (String) getBeaconAddresses(CampaignDetailsFragment.this).get((position - 11) / 3);
                // Passive campaigns, and addresses missing from the threshold map, fall through to
                // "-"; the early return skips that fallback.
                if (!getCampaign().getType().equalsIgnoreCase("passive")) {
                    Map beaconInfos = getCampaign().getRSSIThreshold();
                    if (beaconInfos != null && beaconInfos.containsKey(beaconAddress)) {
                        viewHolder.detailView.setText(beaconInfos.get(beaconAddress) + "");
                        return;
                    }
                }
                viewHolder.detailView.setText("-");
            } else if (getItemViewType(position) == 12) {
                viewHolder = (DetailRowHolder) viewHolderTemp;
                String beaconAddress = (String) getBeaconAddresses(CampaignDetailsFragment.this).get((position - 11) / 3);
                viewHolder.titleView.setText(R.string.mr_debug_mode_rssi);
                // The RSSI comes from the latest bus beacon list with a matching address; "0" is
                // shown before any update or when the beacon is not in the list.
                if (getBeacons(CampaignDetailsFragment.this) != null) {
                    for (Beacon beacon : (List<Beacon>) getBeacons(CampaignDetailsFragment.this)) {
                        if (beacon.getAddress().equals(beaconAddress)) {
                            viewHolder.detailView.setText(beacon.getRssi() + "");
                            return;
                        }
                    }
                }
                viewHolder.detailView.setText("0");
            } else if (getItemViewType(position) == 13) {
                // The log index subtracts the 11 fixed rows, three rows per address and the Logs
                // header; for example, with 2 addresses, position 18 gives 18 - 11 - 6 - 1 = 0.
                String log = (String) getLogs(CampaignDetailsFragment.this).get(position - 11 - (getBeaconAddresses(CampaignDetailsFragment.this).size() * 3) - 1);
                viewHolder = (DetailRowHolder) viewHolderTemp;
                viewHolder.titleView.setText(log);
                viewHolder.detailView.setVisibility(View.GONE);
                // Clicking a log row hands that log's text to the export listener.
                viewHolder.rowView.setOnClickListener(new ExportLogClickListener(this, log));
            } else {
                // Any view type not handled above is logged, and the row is left as inflated.
                getLogger().e("Unhandled details type %d", getItemViewType(position));
            }
        }

        private void shareLogs(String log) {
            // Does nothing when detached; otherwise it opens a plain-text share with the campaign
            // title, id and the chosen log.
            if (getActivity() != null) {
                ShareCompat.IntentBuilder composer = ShareCompat.IntentBuilder.from(getActivity());
                composer.setText("Campaign Name: " + getCampaign().getTitle() + "\n Campaign Id: " + getCampaign().getKey().getId() + "\n Campaign Logs: " + "\n" + log);
                composer.setType("text/plain");
                startActivity(composer.getIntent());
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getArguments() != null) {
            // The arguments are read on every start, and the shared campaign is cleared so an
            // earlier campaign is not kept while the new load runs.
            campaignId = getArguments().getString(campaignIdKey);
            campaign = null;
            // editorKey was set in onCreateView, which runs before onStart; without both key and
            // id the list shows the error row.
            if (editorKey != null && campaignId != null) {
                loadCampaign();
            } else {
                loadFailed = true;
            }
        }
    }

    public static Campaign getCampaign() {
        return campaign;
    }

    /**
     * These static setters store the value and return it unchanged.
     */
    public static Campaign setCampaign(Campaign campaign) {
        CampaignDetailsFragment.campaign = campaign;
        return campaign;
    }

    public static MeridianLogger getLogger() {
        return LOGGER;
    }

    public static ArrayList getBeaconAddresses(CampaignDetailsFragment fragment) {
        return fragment.beaconAddresses;
    }

    public static ArrayList setBeaconAddresses(CampaignDetailsFragment fragment, ArrayList beaconAddresses) {
        fragment.beaconAddresses = beaconAddresses;
        return beaconAddresses;
    }

    public static List getBeacons(CampaignDetailsFragment fragment) {
        return fragment.beacons;
    }

    public static List getLogs(CampaignDetailsFragment fragment) {
        return fragment.logs;
    }

    public static String getCampaignId() {
        return campaignId;
    }

    public static EditorKey getEditorKey(CampaignDetailsFragment fragment) {
        return fragment.editorKey;
    }

    public static boolean isLoadFailed(CampaignDetailsFragment fragment) {
        return fragment.loadFailed;
    }

    public static boolean setLoadFailed(CampaignDetailsFragment fragment, boolean loadFailed) {
        fragment.loadFailed = loadFailed;
        return loadFailed;
    }

    @Subscribe
    public void onVisibleBeaconDataUpdate(ReportBus.VisibleBeaconsResult result) {
        // The beacons are copied into a new list, and the current adapter is told to rebind so the
        // RSSI rows show the new readings.
        beacons = new ArrayList(result.beacons);
        adapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the adapter and title from whatever state the setters have stored.
     */
    public static void refresh(CampaignDetailsFragment fragment) {
        fragment.updateTitle();
    }


}
