/*
 * Holds a table indexed by Transaction.Type ordinal that gives UPDATE case 1, REMOVE case 2 and
 * every other type 0.
 */
package com.valrorio.meridian.maprender;

import com.valrorio.meridian.maps.Transaction;

/**
 * Maps {@link Transaction.Type} ordinals to switch cases.
 */
public class TransactionTypeSwitchMap {
    public static final int[] $SwitchMap$com$valrorio$meridian$maps$Transaction$Type = new int[Transaction.Type.values().length];

    static {
        // A NoSuchFieldError for a missing constant is swallowed, leaving that slot 0 rather than
        // failing class setup.
        try {
            $SwitchMap$com$valrorio$meridian$maps$Transaction$Type[Transaction.Type.UPDATE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            $SwitchMap$com$valrorio$meridian$maps$Transaction$Type[Transaction.Type.REMOVE.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
