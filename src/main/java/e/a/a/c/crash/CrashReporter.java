package e.a.a.c.crash;

import android.util.Log;

/**
 * Registra las excepciones de la app; instalado como manejador por defecto, pasa despues la
 * excepcion al manejador que habia antes.
 */
public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private final Class<?> source;
    private final Thread.UncaughtExceptionHandler previous;

    public CrashReporter(Class<?> source) {
        this.source = source;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        this.previous = current instanceof CrashReporter ? ((CrashReporter) current).previous : current;
    }

    public static void report(Throwable e) {
        Log.e("CrashReporter", String.valueOf(e.getMessage()), e);
    }

    public static void reportar(Throwable e) {
        report(e);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        Log.e("CrashReporter", "Excepcion no capturada en " + source.getSimpleName(), e);
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }
}
