package com.valrorio.meridian.requests;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valrorio.meridian.log.MeridianLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A GET of the API that answers JSON. A paged answer holds its items in "results" and the address
 * of the following page in "next" (null on the last page); each page is handed on before the next
 * one is asked for.
 */
public abstract class MeridianJSONRequest<T> extends MeridianRequest<T> {

    public static final MeridianLogger LOG = MeridianLogger.forTag("MeridianJSONRequest");

    public MeridianJSONRequest(String url, Listener<T> listener, ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    /**
     * Reads one item of an answer.
     */
    public interface ItemParser<I> {
        I fromJSON(JSONObject json) throws JSONException;
    }

    protected abstract T parse(JSONObject json) throws JSONException;

    /**
     * The items of a page.
     */
    public static <I> List<I> results(JSONObject json, ItemParser<I> parser) throws JSONException {
        JSONArray results = json.getJSONArray("results");
        List<I> items = new ArrayList<>();
        for (int i = 0; i < results.length(); i++) items.add(parser.fromJSON(results.getJSONObject(i)));
        return items;
    }

    /**
     * The JSON that a POST sends; null (the default) makes the request a GET.
     */
    protected JSONObject body() {
        return null;
    }

    @Override
    protected Request<?> createRequest(String url) {
        return new JsonObjectRequest(body() == null ? Request.Method.GET : Request.Method.POST, url, body(), this::onJSON, this::deliverError) {
            @Override
            public Map<String, String> getHeaders() {
                return headers();
            }
        };
    }

    public void onJSON(JSONObject json) {
        T result;
        try {
            result = parse(json);
        } catch (JSONException e) {
            LOG.e("Error parsing response", e);
            deliverError(e);
            return;
        }
        String next = json.isNull("next") ? null : json.optString("next", null);
        lastPage = next == null;
        deliverResponse(result);
        if (!lastPage && !canceled) send(next);
    }
}
