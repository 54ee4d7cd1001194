package com.valrorio.meridian.locationsharing;

/**
 * Holds a callback that may be set after the error listener that reads it is made.
 */
public class CallbackHolder {
    public LocationSharing.Callback callback;
}
