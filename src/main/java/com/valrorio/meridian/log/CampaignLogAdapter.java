package com.valrorio.meridian.log;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps, for as long as the process lives, what happened to each campaign (triggers sent, the
 * server's answers) and when each last notified, for the campaign debug screens.
 */
public class CampaignLogAdapter {

    public static final MeridianLogger LOG = MeridianLogger.forTag("CampaignLogAdapter").andFeature(MeridianLogger.Feature.CAMPAIGNS);

    public static CampaignLogAdapter shared;

    public final Map<String, List<String>> logs = new HashMap<>();
    public final Map<String, Long> lastTriggered = new HashMap<>();

    public static synchronized CampaignLogAdapter getShared() {
        if (shared == null) shared = new CampaignLogAdapter();
        return shared;
    }

    /**
     * Adds a line, stamped with the time, to the campaign's log.
     */
    public synchronized void log(String campaignId, String message) {
        LOG.d("Campaign %s: %s", campaignId, message);
        List<String> campaignLogs = logs.get(campaignId);
        if (campaignLogs == null) {
            campaignLogs = new ArrayList<>();
            logs.put(campaignId, campaignLogs);
        }
        campaignLogs.add(DateFormat.getDateTimeInstance().format(new Date()) + " " + message);
    }

    public synchronized void setLastTriggered(String campaignId, long millis) {
        lastTriggered.put(campaignId, millis);
    }

    /**
     * The campaign's log lines, oldest first; empty when it has none.
     */
    public synchronized List<String> getLogsForCampaign(String campaignId) {
        List<String> campaignLogs = logs.get(campaignId);
        return campaignLogs == null ? new ArrayList<String>() : new ArrayList<>(campaignLogs);
    }

    public synchronized String getLastTriggeredStringForCampaign(String campaignId) {
        Long millis = lastTriggered.get(campaignId);
        return millis == null ? "Never" : DateFormat.getDateTimeInstance().format(new Date(millis));
    }
}
