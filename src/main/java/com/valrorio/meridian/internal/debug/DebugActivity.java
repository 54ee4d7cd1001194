/*
 * Top-level debug screen: a five-row RecyclerView that shows the app name and version, the
 * Meridian SDK version and the API base URI, then a "Campaigns" header and a diagnostics row.
 * onCreate reads an optional editor key from the launching intent. Tapping the diagnostics row
 * opens CampaignDebugActivity with that key and the current notification setting. The inner base
 * adapter fixes the row layout and the click handling, and the concrete adapter inflates and binds
 * the rows.
 */
package com.valrorio.meridian.internal.debug;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.R;
import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.views.RippleView;

public class DebugActivity extends AppCompatActivity {

    /**
     * Intent extra key, used both to read the editor key here and to forward it to
     * CampaignDebugActivity.
     */
    public static final String EDITOR_KEY_EXTRA = "EDITOR_KEY_EXTRA";

    /**
     * Null when the launching intent carries no key; in that case the key is not forwarded.
     */
    public EditorKey editorKey;

    public RecyclerView sectionsList;
    public RecyclerView.LayoutManager layoutManager;
    public SectionsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mr_debug_activity);
        // The title and up button are set only when an action bar exists and is showing.
        if (getSupportActionBar() != null && getSupportActionBar().isShowing()) {
            getSupportActionBar().setTitle("Meridian Debug");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        editorKey = (EditorKey) getIntent().getSerializableExtra(EDITOR_KEY_EXTRA);
        sectionsList = findViewById(R.id.mr_clf_sections);
        layoutManager = new LinearLayoutManager(this);
        sectionsList.setLayoutManager(layoutManager);
        adapter = new DebugActivityAdapter();
        sectionsList.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The action bar's up button acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public abstract class SectionsAdapter<T extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<T> {

        @Override
        public int getItemViewType(int position) {
            // Row layout: 0 is the app (type 2), 1 the SDK version (3), 2 the server (4), 3 a
            // section header (0) and 4 campaign diagnostics (5). Because getItemCount is fixed at
            // 5, the default type 1 is never produced.
            switch (position) {
                case 0 : return 2;
                case 1 : return 3;
                case 2 : return 4;
                case 3 : return 0;
                case 4 : return 5;
                default : return 1;
            }
        }

        @Override
        public int getItemCount() {
            return 5;
        }

        @Override
        public void onBindViewHolder(T holder, int position) {
            // Shared header binding: it shows the separator, and the subclass then sets the title.
            if (getItemViewType(position) == 0) {
                HeaderViewHolder header = (HeaderViewHolder) holder;
                header.separatorView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Extends the adapter's ViewHolder so that both row kinds can pass through the shared
         * SectionsAdapter.ViewHolder type and be cast back during binding.
         */
        public class HeaderViewHolder extends SectionsAdapter<T>.ViewHolder {

            public TextView titleView;
            public View separatorView;

            public HeaderViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.mr_section_header);
                // Colors come from the application context rather than from the activity.
                titleView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.mr_color_primary));
                separatorView = view.findViewById(R.id.mr_section_separator);
            }
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            public ViewHolder(View view) {
                super(view);
            }
        }

        /**
         * The intent carries the editor key only when one was given, plus whether notifications
         * are currently enabled for this app.
         */
        public void onClickHandler(int position, View view) {
            Intent intent = new Intent(getApplicationContext(), CampaignDebugActivity.class);
            if (editorKey != null) {
                intent.putExtra(EDITOR_KEY_EXTRA, editorKey);
            }
            intent.putExtra("NOTIFICATIONS_ACTIVE_EXTRA", NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled());
            startActivity(intent);
        }

        /**
         * The only header sits at position 3, so it gets "Campaigns".
         */
        public String getSectionTitleForPosition(int position) {
            if (position == 1) {
                return "Device";
            }
            return "Campaigns";
        }

    }

    public class DebugActivityAdapter extends SectionsAdapter<SectionsAdapter.ViewHolder> {

        public class ItemViewHolder extends SectionsAdapter.ViewHolder {

            public TextView titleView;
            public TextView detailView;
            public RippleView rippleView;

            /**
             * Both text views use the secondary color; onBindViewHolder fills in the detail text
             * for each row.
             */
            public ItemViewHolder(RippleView rippleView) {
                super(rippleView);
                this.rippleView = rippleView;
                this.titleView = rippleView.findViewById(R.id.mr_cl_section_name);
                titleView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.mr_color_secondary));
                this.detailView = rippleView.findViewById(R.id.mr_cl_section_detail);
                detailView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.mr_color_secondary));
            }
        }

        @Override
        public void onBindViewHolder(final SectionsAdapter.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);
            if (getItemViewType(position) == 0) {
                HeaderViewHolder header = (HeaderViewHolder) holder;
                header.titleView.setText(getSectionTitleForPosition(position));
                return;
            } else if (getItemViewType(position) == 2) {
                ItemViewHolder item = (ItemViewHolder) holder;
                item.titleView.setText(R.string.mr_debug_mode_app);
                ApplicationInfo applicationInfo = getApplicationContext().getApplicationInfo();
                // A labelRes of 0 means the label is not a resource, so nonLocalizedLabel, if any,
                // is used instead.
                int stringId = applicationInfo.labelRes;
                // Empty when there is neither a label resource nor a plain label.
                String appName =
                    stringId == 0 ? (applicationInfo.nonLocalizedLabel == null ? "" : applicationInfo.nonLocalizedLabel.toString())
                                  : getApplicationContext().getString(stringId);
                try {
                    PackageInfo info = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
                    // Appends versionName and versionCode; for example, the label Demo with 2.1
                    // and 21 gives "Demo 2.1 (21)".
                    appName = String.format("%s %s (%s)", appName, info.versionName, info.versionCode);
                } catch (Throwable ignored) {
                   // If the package lookup fails, the bare label stays, or "Unknown" when that
                   // label is empty.
                   if (appName.length() <= 0) {
                       appName = "Unknown";
                   }
                }
                item.detailView.setText(appName);
            } else if (getItemViewType(position) == 3) {
                final ItemViewHolder item = (ItemViewHolder) holder;
                item.titleView.setText(R.string.mr_debug_mode_meridian_version);
                String sdkVersion = Meridian.getShared().getSDKVersion();
                item.detailView.setText(sdkVersion);
            } else if (getItemViewType(position) == 4) {
                final ItemViewHolder item = (ItemViewHolder) holder;
                item.titleView.setText(R.string.mr_debug_mode_server);
                // Shows the shared Meridian instance's API base URI as text.
                String apiBaseEndpoint = Meridian.getShared().getAPIBaseUri().toString();
                item.detailView.setText(apiBaseEndpoint);
            } else if (getItemViewType(position) == 5) {
                final ItemViewHolder item = (ItemViewHolder) holder;
                item.titleView.setText(R.string.mr_debug_mode_campaign_diagnostics);
                // Only the diagnostics row gets a click listener; the other item rows are for
                // display only.
                item.rippleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onClickHandler(holder.getAdapterPosition(), view);
                    }
                });
            }
        }

        @Override
        public SectionsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Header rows get the section header layout; every other type shares the list item
            // layout, whose root is cast to RippleView.
            if (viewType == 0) {
                View view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.mr_list_section_header, parent, false);
                return new HeaderViewHolder(view);
            } else {
                RippleView view = (RippleView) LayoutInflater.from(getApplicationContext()).inflate(R.layout.mr_debug_list_item_fragment, parent, false);
                return new ItemViewHolder(view);
            }
        }

    };

}
