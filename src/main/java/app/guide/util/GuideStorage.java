/*
 * Persists guide data, a map from String keys to ordered maps of Visita objects, by Java
 * serialization into one file under the app's base path, and offers helpers that inspect external
 * storage state and choose cache directories. loadGuides and saveGuides share the guidesFile path:
 * saving creates the base directory and overwrites the file, and loading reads it back, falling
 * back to an empty map on any failure. Errors in both are sent to the crash reporter and logged
 * rather than thrown. The storage helpers check the running SDK version before making
 * version-dependent calls.
 */
package app.guide.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Environment;

import e.a.a.c.crash.CrashReporter;

import es.midetec.culturemapp.App;
import es.midetec.culturemapp.core.domain.Visita;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

public final class GuideStorage {
    /**
     * Built by plain concatenation, so App.getBaseUrl() must end with a separator for the file to
     * land inside the directory saveGuides creates.
     */
    public static final String guidesFile = App.getBaseUrl() + "customguides.dat";

    /**
     * Path of the external storage directory.
     */
    public static String getExternalStoragePath() {
        // Concatenating with an empty string turns the File into its path text.
        return Environment.getExternalStorageDirectory() + "";
    }


    public static String getDataDirPath() {
        // getDir creates the private directory if it does not exist yet.
        return App.getComponent(Context.class).getDir("Data", Context.MODE_PRIVATE) + "";
    }




    /**
     * Check if OS version has built in external cache dir method.
     */
    public static boolean isFroyoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Check if OS version is Gingerbread or later.
     *
     * @return True if running Gingerbread or later
     */
    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }


    /**
     * Check if external storage is in read-only mode
     *
     * @return True if external storage is read-only, false otherwise
     */
    public static synchronized boolean isExternalStorageReadOnly() {
        String extStorageState = Environment.getExternalStorageState();
        // Only a read-only mount counts; unmounted or absent storage returns false here.
        if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(extStorageState)) {
            return true;
        }
        return false;
    }


    /**
     * Check if external storage is built-in or removable.
     *
     * @return True if external storage is removable (like an SD card), false
     * otherwise.
     */
    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        // Before Gingerbread the platform call is unavailable, so storage is assumed removable
        // there.
        return !isGingerbreadOrLater() || Environment.isExternalStorageRemovable();
    }

    public static synchronized boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        // A read-only mount returns false, so true means mounted and writable.
        if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return true;
        }
        return false;
    }

    public static Map<String, LinkedHashMap<String, Visita>> loadGuides() {
        LinkedHashMap<String, LinkedHashMap<String, Visita>> obj = null;
        File file = new File(guidesFile);
        if (file.exists()) {
            ObjectInputStream in = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                in = new ObjectInputStream(fis);
                // Only the LinkedHashMap class is checked at run time; a file holding another type
                // throws ClassCastException, which the catch turns into an empty result.
                obj = (LinkedHashMap<String, LinkedHashMap<String, Visita>>) in.readObject();
            } catch (Exception cnfe) {
                CrashReporter.report(cnfe);
                App.getLogger().log(GuideStorage.class, "Error cargando visitas guiadas.");
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException ignored) {
                    }
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // Never returns null: a missing file or any read failure yields an empty map.
        if (obj == null) {
            obj = new LinkedHashMap<>();
        }
        return obj;
    }

    public static File getCacheFile(Context context, String uniqueName) {
        final String cachePath;
        // External cache is chosen when storage is mounted, or when it is built in even if not
        // mounted; otherwise the internal cache is used. For example uniqueName "thumbs" gives the
        // chosen cache directory plus /thumbs.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !isExternalStorageRemovable()) {
            cachePath = getExternalCacheDir(context).getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        return new File(cachePath + File.separator + uniqueName);
    }


    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context context) {
        if (isFroyoOrLater()) {
            return context.getExternalCacheDir();
        }
        // Before Froyo we need to construct the external cache dir ourselves
        final String cacheDir = "/Android/data/" + context.getPackageName() + "/cache/";
        return new File(Environment.getExternalStorageDirectory().getPath() + cacheDir);
    }


    public static boolean saveGuides(Map<String, LinkedHashMap<String, Visita>> list) {
        boolean create = true;
        File dir = new File(App.getBaseUrl());
        if (!dir.exists()) {
            // If the directory cannot be created, nothing is written and false is returned.
            create = dir.mkdirs();
        }
        if (create) {
            FileOutputStream fos = null;
            ObjectOutputStream out = null;
            try {
                // false means an existing file is truncated and replaced, not appended to.
                fos = new FileOutputStream(guidesFile, false);
                out = new ObjectOutputStream(fos);
                out.writeObject(list);
            } catch (Exception e) {
                CrashReporter.report(e);
                App.getLogger().log(GuideStorage.class, "Error guardando visitas guiadas.");
                // The finally block still closes both streams before this false reaches the
                // caller.
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        // True only when the directory exists or was created and writeObject finished without an
        // exception.
        return create;
    }
}
