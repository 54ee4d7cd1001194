package com.valrorio.meridian.location;

/**
 * The device's heading on the map and its pitch, both in radians.
 */
public class MeridianOrientation {

    public final float heading;
    public final float pitch;

    public MeridianOrientation(float heading, float pitch) {
        this.heading = heading;
        this.pitch = pitch;
    }

    public static MeridianOrientation build(float heading, float pitch) {
        return new MeridianOrientation(heading, pitch);
    }
}
