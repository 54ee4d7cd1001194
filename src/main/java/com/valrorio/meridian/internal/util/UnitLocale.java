package com.valrorio.meridian.internal.util;

import java.util.Locale;

/**
 * The unit distances are shown in: feet where the default locale's country measures in them,
 * meters elsewhere.
 */
public enum UnitLocale {
    Imperial, Metric;

    public static final double FEET_PER_METER = 3.28084;

    public static UnitLocale getDefault() {
        String country = Locale.getDefault().getCountry();
        return "US".equals(country) || "LR".equals(country) || "MM".equals(country) ? Imperial : Metric;
    }

    /**
     * The meters in the default locale's unit.
     */
    public static double metersToDefaultDistanceMeasure(float meters) {
        return getDefault() == Imperial ? meters * FEET_PER_METER : meters;
    }
}
