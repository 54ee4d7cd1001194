/*
 * Holds a render result's JSON text, extracts its collision id groups, and compares results by the
 * hash of that text, keeping one static copy as the baseline for compareWithCache.
 */
package com.valrorio.meridian.maprender;

import com.valrorio.meridian.internal.util.Strings;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for convenient parsing of render results.  Also provides functions for quick
 * comparison of different results.
 */
public class RenderResult {
    public int parsedHash = 0;
    public String json;

    /**
     * Created on the first call to cache and shared by all instances.
     */
    public static RenderResult cachedResult;

    public ArrayList<ArrayList<Integer>> _parse() {
        ArrayList<ArrayList<Integer>> groups = new ArrayList<>();
        parsedHash = 0;
        // parsedHash was just reset to 0, so the JSON is parsed unless its own hash code is 0.
        if (json != null && json.length() > 0) {
            int oldHash = parsedHash;
            parsedHash = json.hashCode();
            if (oldHash != parsedHash) {
                try {
                    // Expected shape: {"log":[{"collisionSets":[{"ids":[3,7]}]}]} gives [[3,7]],
                    // one group per collision set in order. Any JSONException, such as a missing
                    // key, ends parsing and keeps the groups built so far.
                    JSONObject jsonResult = new JSONObject(json);
                    JSONArray logArray = jsonResult.getJSONArray("log");
                    for (int i = 0; i < logArray.length(); i++) {
                        JSONObject log = logArray.getJSONObject(i);
                        JSONArray collisionSets = log.getJSONArray("collisionSets");
                        for (int j = 0; j < collisionSets.length(); j++) {
                            ArrayList<Integer> ids = new ArrayList<>();
                            JSONObject set = collisionSets.getJSONObject(j);
                            JSONArray idsArray = set.getJSONArray("ids");
                            for (int k = 0; k < idsArray.length(); k++) {
                                ids.add(idsArray.getInt(k));
                            }
                            groups.add(ids);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        return groups;
    }

    public void cache() {
        if (cachedResult == null) {
            cachedResult = new RenderResult();
        }
        // Copies the text and hash into the shared instance rather than storing this object, so
        // later reassigning this.json does not move the baseline.
        cachedResult.json = this.json;
        cachedResult.parsedHash = this.parsedHash;
    }

    public int compare(RenderResult that) {
        return computeComparison(that);
    }

    public int compareWithCache() {
        return compare(cachedResult);
    }

    @Override
    public String toString() {
        return "RenderResult{" +
                "json:" + json +
                ", compare:" + compareWithCache() +
                '}';
    }

    private int computeComparison(RenderResult test) {
        // Returns 0 for a match and 1 otherwise. With both texts non-empty, equal nonzero hash
        // codes give 0; a zero hash always counts as different.
        if ((test != null && json != null && json.length() > 0 && test.json != null && test.json.length() > 0)) {
            int a = json.hashCode();
            int b = test.json.hashCode();
            return a == 0 || a != b ? 1 : 0;
        } else if ((test == null ? (json == null || json.length() == 0) : (Strings.isNullOrEmpty(this.json) && Strings.isNullOrEmpty(test.json)))) {
            return 0;
        } else {
            return 1;
        }
    }

}
