/*
 * Gathers the logger's recent lines off the main thread and hands them to a listener as one
 * string. The background step posts a status first, so the listener hears onProgress and then
 * onResult, both on the main thread.
 */
package com.valrorio.meridian.internal.report;

import android.os.AsyncTask;

import com.valrorio.meridian.log.MeridianLogger;

/**
 * Collects the SDK's recent log lines for a problem report.
 */
public class CollectLogTask extends AsyncTask<Void, String, StringBuilder> {

    public interface Listener {
        void onProgress(String status);

        void onResult(String log);
    }

    public final Listener listener;

    public CollectLogTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StringBuilder doInBackground(Void... params) {
        publishProgress("Collecting log...");
        StringBuilder log = new StringBuilder();
        for (String line : MeridianLogger.getRecentLines()) {
            // Every line, the last one too, ends in a newline: two lines give "a\nb\n", and no
            // lines give an empty string.
            log.append(line).append('\n');
        }
        return log;
    }

    @Override
    protected void onProgressUpdate(String... status) {
        listener.onProgress(status[0]);
    }

    @Override
    protected void onPostExecute(StringBuilder log) {
        listener.onResult(log.toString());
    }
}
