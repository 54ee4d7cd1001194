/*
 * Declares an empty public class in the maps package, with no members.
 */
package com.valrorio.meridian.maps;

public class EmptyMapHolderB {}
