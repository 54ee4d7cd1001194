package com.valrorio.meridian.internal.util;

/**
 * The features of the SDK edition that the app holds. Nothing here grants an edition: without one,
 * the features it gates stay off.
 */
public final class Sku {

    private static final Sku shared = new Sku();

    /** Whether the edition includes asset tags. */
    private boolean tags;

    public static Sku getShared() {
        return shared;
    }

    /**
     * Whether the edition streams asset tags.
     */
    public boolean showTags() {
        return tags;
    }
}
