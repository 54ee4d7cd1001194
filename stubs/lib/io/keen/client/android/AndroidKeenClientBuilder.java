/*
 * Stand-in for Keen IO's AndroidKeenClientBuilder (keen-client-api-android, which no registry
 * serves here). It builds the served Keen Java client (JSON through JavaKeenClientBuilder's
 * handler) and keeps the queued events in files under the app's cache folder, so that they
 * outlast a restart of the app.
 */
package io.keen.client.android;

import android.content.Context;

import io.keen.client.java.FileEventStore;
import io.keen.client.java.JavaKeenClientBuilder;
import io.keen.client.java.KeenEventStore;

public class AndroidKeenClientBuilder extends JavaKeenClientBuilder {

    private final Context context;

    public AndroidKeenClientBuilder(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected KeenEventStore getDefaultEventStore() throws Exception {
        return new FileEventStore(context.getCacheDir());
    }
}
