/*
 * Declares an empty class with no fields or methods of its own.
 */
package com.valrorio.meridian.locationsharing;

public class SharingMarker { }
