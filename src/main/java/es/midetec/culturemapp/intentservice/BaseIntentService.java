/*
 * Abstract IntentService base that gives the superclass a null worker name.
 */
package es.midetec.culturemapp.intentservice;

import android.app.IntentService;

public abstract class BaseIntentService extends IntentService {

    protected BaseIntentService() {
        super(null);
    }
}
