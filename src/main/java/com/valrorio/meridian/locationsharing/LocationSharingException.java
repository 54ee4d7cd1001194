package com.valrorio.meridian.locationsharing;

/**
 * An error of a location-sharing call, with the error of the request as its cause.
 */
public class LocationSharingException extends Exception {

    public LocationSharingException(Throwable cause) {
        super(cause);
    }

    public LocationSharingException(String message, Throwable cause) {
        super(message, cause);
    }
}
