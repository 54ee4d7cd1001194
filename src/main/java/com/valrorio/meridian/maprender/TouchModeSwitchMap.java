/*
 * Array from TouchMode ordinals to the case numbers 1 to 3 used when switching on a touch mode.
 */
package com.valrorio.meridian.maprender;

/**
 * Maps touch modes to the case indices used when switching on them.
 */
public class TouchModeSwitchMap
{
	/**
	 * Sized to the number of TouchMode constants; any slot not set below stays 0.
	 */
	public static final int[] $SwitchMap$com$valrorio$meridian$maprender$TransformGestureDetector$TouchMode = new int[TransformGestureDetector.TouchMode.values().length];

	static
	{
		// Each assignment is guarded by its own block, so a missing constant leaves only its own
		// slot at 0.
		try
		{
			$SwitchMap$com$valrorio$meridian$maprender$TransformGestureDetector$TouchMode[TransformGestureDetector.TouchMode.NONE.ordinal()] = 1;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			$SwitchMap$com$valrorio$meridian$maprender$TransformGestureDetector$TouchMode[TransformGestureDetector.TouchMode.MULTI_FINGER.ordinal()] = 2;
		}
		catch (NoSuchFieldError e)
		{
		}
		try
		{
			$SwitchMap$com$valrorio$meridian$maprender$TransformGestureDetector$TouchMode[TransformGestureDetector.TouchMode.ONE_FINGER.ordinal()] = 3;
		}
		catch (NoSuchFieldError e)
		{
		}
	}
}
