/*
 * Holds the app's persisted settings in a SharedPreferences store and seeds them on first run.
 * initialize must run before any other method, since it stores the prefs that every getter and
 * setter reads and writes. It picks a supported language, applies the locale to the app resources,
 * and writes defaults for location, geolocation, game level and a device UUID only where their
 * keys are missing. Each setter writes one key, commits synchronously and returns whether the
 * commit succeeded; setLocation also asks LocationTracker to refresh tracking while syncEnabled is
 * true.
 */
package app.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import e.a.a.c.crash.CrashReporter;
import app.guide.util.LocationTracker;

import es.midetec.culturemapp.App;
import es.midetec.riabilbao.R;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

public final class AppSettings {

    /**
     * Backing store given to initialize; every accessor dereferences it, so calling one before
     * initialize throws a NullPointerException.
     */
    public SharedPreferences prefs;

    /**
     * When false, setLocation stores the value without calling LocationTracker.updateTracking.
     */
    public boolean syncEnabled;

    // Idiomas permitidos por la app
    public String[] allowedLanguages;
    /**
     * Only filled from Locale.getDefault when still null, so a locale assigned before initialize
     * takes precedence over the device default.
     */
    public Locale locale;

    public void initialize(SharedPreferences prefs) {

        this.prefs = prefs;
        this.syncEnabled = true;

        if (locale == null) {
            locale = Locale.getDefault();
        }

        // Inicializa el array con idioma
        allowedLanguages = App.getComponent(Context.class).getResources().getStringArray(R.array.allowed_languages);
        boolean found = false;

        // Busca si el idioma del dispositivo esta soportado
        for (String lang : allowedLanguages) {
            // Case-insensitive match on the language code, so a device locale es_ES gives "es" and
            // matches an entry "es" or "ES"; the first match is stored and the search stops.
            if (locale != null
                    && locale.getLanguage().equalsIgnoreCase(lang)) {
                found = true;
                setLanguage(lang);
                break;
            }
        }

        // Si el idioma del dispositivo no esta soportado
        // marca el idioma por defecto
        if (!found) {
            // Falls back to the resource default when no allowed entry matched, so the language
            // key is rewritten on every initialize.
            String defLang = App.getComponent(Context.class).getResources().getString(R.string.default_lang);
            setLanguage(defLang);
        }

        App.getLogger().logObject(AppSettings.class, "Configurando lenguage por defecto: " + getLanguage());
        // Makes the locale returned by App.getLocale the JVM default and then pushes it into the
        // resource configuration, so strings loaded afterwards use it.
        Locale.setDefault(App.getLocale());

        final Configuration config = new Configuration();
        config.locale = App.getLocale();
        App.getComponent(Context.class).getResources().updateConfiguration(config, App.getComponent(Context.class).getResources().getDisplayMetrics());

        if (!prefs.contains("location")) {
            App.getLogger().logObject(AppSettings.class, "Configurando localizacion por defecto: false");
            // Turned off around this default write so first-run setup stores false without
            // triggering a tracking update, then turned back on.
            syncEnabled = false;
            setLocation(false);
            syncEnabled = true;
        }

        if (!prefs.contains("geolocation")) {
            App.getLogger().logObject(AppSettings.class, "Configurando geolocation feature por defecto: false");
            setGeolocation(false);
        }

        if (!prefs.contains("gamelevel")) {
            App.getLogger().logObject(AppSettings.class, "Configurando gamelevel feature por defecto: false");
            setGameLevel(0);
        }

        // Generated only once: after a successful commit the key exists and later initialize calls
        // skip this block.
        if (!prefs.contains("deviceuid")) {
            String androidId = Settings.Secure.getString(App.getComponent(Context.class).getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            try {
                UUID uuid;
                // Con ese ANDROID_ID fijo se usa el id del telefono o, si no hay, un UUID aleatorio
                if (androidId != null && !"9774d56d682e549c".equals(androidId)) {
                    // Name-based UUIDs are deterministic, so the same id always yields the same
                    // UUID string.
                    uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
                } else {
                    final String deviceId = ((TelephonyManager) App.getComponent(Context.class).getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                    // A random UUID differs on every generation, but it is kept stable by being
                    // stored under deviceuid.
                    uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
                }

                App.getLogger().logObject(AppSettings.class, "Generadon UUID para el dispositivo: " + uuid.toString());
                setDeviceUid(uuid.toString());

            } catch (UnsupportedEncodingException | SecurityException e) {
                // If this fails (getDeviceId needs READ_PHONE_STATE), no uid is stored, so the next initialize tries again.
                App.getLogger().logObject(AppSettings.class, "Error generando UUID de dispositivo. " + e.getMessage());
                CrashReporter.report(e);
            }
        }

        App.getLogger().logObject(AppSettings.class, "Configuración inicializada");
    }

    public void release() {

    }

    // ***********************************************************************
    // LOCALIZACION *
    // ***********************************************************************

    public boolean setLocation(boolean value) {
        boolean result = false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("location", value);
        // commit writes synchronously and returns false if the write failed; the result is passed
        // back to the caller.
        result = editor.commit();

        // Tracking is refreshed after the commit so updateTracking sees the new value.
        if (syncEnabled) {
            LocationTracker.updateTracking();
        }

        return result;
    }

    public boolean isLocationEnabled() {
        // Defaults to true when the key is absent, although initialize stores false on first run.
        return prefs.getBoolean("location", true);
    }

    // ***********************************************************************
    // LANGUAGE *
    // ***********************************************************************

    public String getLanguage() {
        // Returns "en" only if initialize has not stored a language yet.
        return prefs.getString("language", "en");
    }

    public Boolean setLanguage(String lang) {
        boolean result = false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("language", lang);
        result = editor.commit();

        return result;
    }

    // ***********************************************************************
    // GEOLOCATION *
    // ***********************************************************************

    public boolean setGeolocation(boolean enabled) {
        boolean result = false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("geolocation", enabled);
        result = editor.commit();

        return result;
    }

    // ***********************************************************************
    // UUID *
    // ***********************************************************************
    public Boolean setDeviceUid(String deviceUid) {
        boolean result = false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("deviceuid", deviceUid);
        result = editor.commit();

        return result;
    }

    // ***********************************************************************
    // GAMELEVEL *
    // ***********************************************************************

    public boolean setGameLevel(int level) {
        boolean result = false;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("gamelevel", level);
        result = editor.commit();

        return result;
    }

    public int getGameLevel() {
        // Reads 0 when unset, matching the default initialize writes.
        return prefs.getInt("gamelevel", 0);
    }
}
