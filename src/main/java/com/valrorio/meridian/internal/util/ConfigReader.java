package com.valrorio.meridian.internal.util;

import android.content.Context;

/**
 * Reads the app's generated BuildConfig fields by name.
 */
public final class ConfigReader {

    /**
     * The String field of {@code <package>.BuildConfig}, or the default when the class or the field
     * is missing.
     */
    public static String getStringBuildConfig(Context context, String field, String defaultValue) {
        try {
            Object value = Class.forName(context.getPackageName() + ".BuildConfig").getField(field).get(null);
            return value instanceof String ? (String) value : defaultValue;
        } catch (ReflectiveOperationException e) {
            return defaultValue;
        }
    }
}
