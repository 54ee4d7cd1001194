package app.guide.util;

import app.config.AppSettings;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.GuideHelper;

public final class LocationTracker {

    /**
     * Arranca o para la escucha de ubicación de GuideHelper según el ajuste de localización.
     */
    public static void updateTracking() {
        GuideHelper guideHelper = App.getComponent(GuideHelper.class);
        if (App.getComponent(AppSettings.class).isLocationEnabled()) {
            guideHelper.startLocationListening();
        } else {
            guideHelper.stopLocationListening();
        }
    }
}
