package es.midetec.culturemapp;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import app.config.AppSettings;
import es.midetec.culturemapp.core.GuideHelper;
import es.midetec.culturemapp.core.domain.BaseConfig;

import com.valrorio.meridian.Meridian;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Aplicacion: localizador de los componentes de la app (un objeto de cada clase pedida),
 * registro de logs y estado de las actividades en primer plano.
 */
public class App extends Application {

    // Modos de log (isEnabled, isReady) y modo mock de HttpRequest (isMockMode)
    public static boolean isEnabled = false;
    public static boolean isReady = false;
    public static boolean isMockMode = false;

    private static App instance;
    private static final Map<Class<?>, Object> components = new HashMap<>();
    private static final Logger logger = new Logger();

    // Actividades de la app en primer plano
    private int resumed;

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (App.class) {
            instance = this;
            components.clear();
        }
        // SDK de mapas: servidor, cola de peticiones y valores por defecto
        Meridian.configure(this);
        getComponent(AppSettings.class).initialize(PreferenceManager.getDefaultSharedPreferences(this));
        // Museo de la app desde el arranque: el splash precarga con su id lo que leen las demás
        // pantallas (MenuActivity lo vuelve a fijar con setAppId, que arranca localización y campañas)
        BaseConfig config = new BaseConfig();
        config.appId = "5025334886137856";
        getComponent(GuideHelper.class).config = config;
    }

    /**
     * El Context pedido es el de la aplicacion; cualquier otra clase se crea una vez y se reutiliza.
     */
    public static synchronized <T> T getComponent(Class<T> type) {
        if (Context.class.isAssignableFrom(type)) {
            return type.cast(instance);
        }
        Object component = components.get(type);
        if (component == null) {
            try {
                component = type.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("No se puede crear " + type.getName(), e);
            }
            components.put(type, component);
        }
        return type.cast(component);
    }

    public static <T> T get(Class<T> type) {
        return getComponent(type);
    }

    public static <T> T getService(Class<T> type) {
        return getComponent(type);
    }

    public static Logger getLogger() {
        return logger;
    }

    public static Locale getLocale() {
        return new Locale(getComponent(AppSettings.class).getLanguage());
    }

    /**
     * Carpeta local de la app, terminada en separador.
     */
    public static String getBaseUrl() {
        return instance.getFilesDir().getAbsolutePath() + File.separator;
    }

    public synchronized void onResumed(boolean splash) {
        resumed++;
    }

    public synchronized void onPaused(boolean splash) {
        if (resumed > 0) {
            resumed--;
        }
    }

    public synchronized boolean isInactive() {
        return resumed == 0;
    }

    public static final class Logger {

        public void log(Object source, String message) {
            Log.d(tag(source), message);
        }

        public void logObject(Object source, String message) {
            Log.i(tag(source), message);
        }

        private static String tag(Object source) {
            Class<?> type = source instanceof Class ? (Class<?>) source : source.getClass();
            return type.getSimpleName();
        }
    }
}
