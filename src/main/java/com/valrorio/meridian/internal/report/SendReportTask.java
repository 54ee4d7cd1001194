/*
 * Posts one report to the API off the main thread and tells the listener on the main thread how it
 * went. doInBackground returns a Throwable instead of throwing, so any Exception, from building
 * the JSON to reading the response, reaches onPostExecute. There, null picks onSent and anything
 * else picks onError. Only the first report passed to execute is sent.
 */
package com.valrorio.meridian.internal.report;

import android.os.AsyncTask;

import com.valrorio.meridian.Meridian;
import com.valrorio.meridian.requests.MeridianRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends a problem report to the API ({@code POST /api/reports}, the report as JSON).
 */
public class SendReportTask extends AsyncTask<Report, String, Throwable> {

    public interface Listener {
        void onProgress(String status);

        void onSent();

        void onError(Throwable error);
    }

    public final Listener listener;

    public SendReportTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Null once the API has taken the report, else what went wrong.
     */
    @Override
    protected Throwable doInBackground(Report... reports) {
        publishProgress("Sending report...");
        try {
            // The body is built before any connection exists, so a JSON failure opens nothing.
            byte[] body = reports[0].toJSON().toString().getBytes(StandardCharsets.UTF_8);
            HttpURLConnection connection = (HttpURLConnection) new URL(Meridian.getShared().getAPIBaseUri() + "/api/reports").openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                // These headers are set after Content-Type, so one of the same name here replaces
                // it.
                for (Map.Entry<String, String> header : MeridianRequest.headers().entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                // Closing the stream finishes the body before the response code is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int status = connection.getResponseCode();
                // Integer division keeps the status class: 201 gives 2 and is taken, while 404
                // gives 4 and becomes an IOException.
                return status / 100 == 2 ? null : new IOException("The report was refused: HTTP " + status);
            } finally {
                // This runs on every path out of the inner try, the returns included.
                connection.disconnect();
            }
        } catch (Exception e) {
            return e;
        }
    }

    @Override
    protected void onProgressUpdate(String... status) {
        listener.onProgress(status[0]);
    }

    @Override
    protected void onPostExecute(Throwable error) {
        if (error == null) {
            listener.onSent();
        } else {
            listener.onError(error);
        }
    }
}
