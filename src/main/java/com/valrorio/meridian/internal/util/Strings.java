/*
 * Tells whether a character sequence is null or has no characters.
 */
package com.valrorio.meridian.internal.util;

public final class Strings {

    public static boolean isNullOrEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }
}
