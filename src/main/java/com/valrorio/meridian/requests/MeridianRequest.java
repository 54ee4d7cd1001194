package com.valrorio.meridian.requests;

import com.android.volley.Request;
import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.internal.util.Strings;

import java.util.HashMap;
import java.util.Map;

/**
 * A request to the Meridian API, sent through the shared Volley queue. Answers and errors reach
 * the listeners on the main thread, and none after {@link #cancel()}. A {@link PageListener} also
 * hears {@link PageListener#onComplete()} after the last page or after an error.
 */
public abstract class MeridianRequest<T> {

    public interface Listener<T> {
        void onResponse(T response);
    }

    public interface PageListener<T> extends Listener<T> {
        void onComplete();
    }

    public interface ErrorListener {
        void onError(Throwable error);
    }

    /**
     * The listener setters that every request's Builder shares.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B, T>, T> {
        public Listener<T> listener;
        public ErrorListener errorListener;

        public B setListener(Listener<T> listener) {
            this.listener = listener;
            return (B) this;
        }

        public B setErrorListener(ErrorListener errorListener) {
            this.errorListener = errorListener;
            return (B) this;
        }
    }

    public final String url;
    public final Listener<T> listener;
    public final ErrorListener errorListener;
    public volatile boolean canceled;
    public boolean lastPage = true;
    public Request<?> pending;

    public MeridianRequest(String url, Listener<T> listener, ErrorListener errorListener) {
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    /**
     * The Volley request that fetches the given address.
     */
    protected abstract Request<?> createRequest(String url);

    public MeridianRequest<T> sendRequest() {
        canceled = false;
        send(url);
        return this;
    }

    public void send(String url) {
        pending = createRequest(url);
        Meridian.getShared().getRequestQueue().add(pending);
    }

    public void cancel() {
        canceled = true;
        if (pending != null) pending.cancel();
    }

    /**
     * Whether the answer last handed on is the last page (always, for answers of one page).
     */
    public boolean isLastPage() {
        return lastPage;
    }

    protected void deliverResponse(T response) {
        if (canceled) return;
        if (listener != null) listener.onResponse(response);
        if (lastPage) complete();
    }

    protected void deliverError(Throwable error) {
        if (canceled) return;
        if (errorListener != null) errorListener.onError(error);
        complete();
    }

    public void complete() {
        if (listener instanceof PageListener) ((PageListener<T>) listener).onComplete();
    }

    /**
     * The API's address of an app (a location), which its maps, placemarks and the rest follow.
     */
    public static String locationUrl(String appId) {
        return Meridian.getShared().getAPIBaseUri() + "/api/locations/" + appId;
    }

    /**
     * The editor token and the custom headers of the configuration.
     */
    public static Map<String, String> headers() {
        Map<String, String> headers = new HashMap<>();
        Meridian meridian = Meridian.getShared();
        if (!Strings.isNullOrEmpty(meridian.getEditorToken())) headers.put("Authorization", "Token " + meridian.getEditorToken());
        if (meridian.getCustomHttpHeaders() != null) headers.putAll(meridian.getCustomHttpHeaders());
        return headers;
    }
}
