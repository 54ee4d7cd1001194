package com.valrorio.meridian.internal.util;

/**
 * The features of this edition of the SDK.
 */
public final class Sku {

    public static final Sku shared = new Sku();

    public static Sku getShared() {
        return shared;
    }

    /**
     * This edition streams asset tags.
     */
    public boolean showTags() {
        return true;
    }
}
