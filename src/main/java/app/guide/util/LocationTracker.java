package app.guide.util;

public final class LocationTracker {

    public static void updateTracking() {
        // Lo completa la issue de localizacion: arranca o para la escucha de GuideHelper segun AppSettings.isLocationEnabled()
    }
}
