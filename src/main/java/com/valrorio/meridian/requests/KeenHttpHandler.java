package com.valrorio.meridian.requests;

import com.valrorio.meridian.internal.analytics.AnalyticsEventUtils;
import com.valrorio.meridian.internal.analytics.MeridianAnalytics;

import io.keen.client.java.http.Request;
import io.keen.client.java.http.Response;
import io.keen.client.java.http.UrlConnectionHttpHandler;

import java.io.IOException;
import java.net.URL;

/**
 * Sends the Keen client's posts to the SDK's analytics collector, with the analytics access token
 * in place of the project's write key.
 */
public class KeenHttpHandler extends UrlConnectionHttpHandler {

    @Override
    public Response execute(Request request) throws IOException {
        URL url = new URL(AnalyticsEventUtils.getAnalyticsBaseUri() + request.url.getFile());
        return super.execute(new Request(url, request.method, MeridianAnalytics.getAccessToken(), request.body, request.proxy));
    }
}
