/*
 * Declares an empty public class with no fields or methods.
 */
package com.valrorio.meridian.maps.directions;

public class DirectionsPlaceholder {
}
