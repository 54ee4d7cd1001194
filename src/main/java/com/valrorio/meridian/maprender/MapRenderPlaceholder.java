/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.valrorio.meridian.maprender;

public class MapRenderPlaceholder {
}
