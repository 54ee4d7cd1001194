package com.valrorio.meridian.internal.report;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;
import com.valrorio.meridian.location.Beacon;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The SDK's bus for the debug screens: the location manager posts the beacons that it hears.
 */
public class ReportBus extends Bus {

    public static final ReportBus instance = new ReportBus();

    /**
     * The beacons heard lately, each with its last signal strength.
     */
    public static class VisibleBeaconsResult {
        public final List<Beacon> beacons;

        public VisibleBeaconsResult(Collection<Beacon> beacons) {
            this.beacons = new ArrayList<>(beacons);
        }
    }

    public ReportBus() {
        super(ThreadEnforcer.ANY);
    }

    public static ReportBus getInstance() {
        return instance;
    }
}
