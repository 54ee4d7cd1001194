package com.valrorio.meridian.location;

/**
 * Nearness to a beacon as the campaigns judge it.
 */
public final class Proximity {

    /**
     * Whether a campaign fires on coming near its beacons or on leaving them; the API names the
     * state with {@link #getTriggerState()}.
     */
    public enum TriggerState {
        ENTER("enter"),
        EXIT("exit");

        public final String value;

        TriggerState(String value) {
            this.value = value;
        }

        public String getTriggerState() {
            return value;
        }
    }
}
