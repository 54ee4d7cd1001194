/*
 * Runnable that reports a single-finger long press to the detector, using the long-press point
 * stored on the detector.
 */
package com.valrorio.meridian.maprender;

public class SingleLongPressRunnable implements Runnable
{
	public final TransformGestureDetector detector;

	public SingleLongPressRunnable(TransformGestureDetector detector)
	{
		this.detector = detector;
	}

	@Override
	public void run()
	{
		TransformGestureDetector.getLogger().d("Firing for singletouch long press at position (%f, %f)", TransformGestureDetector.getLongPressPoint(detector).x, TransformGestureDetector.getLongPressPoint(detector).y);
		// Coordinates are read from the detector when this runs, not when the runnable is created.
		detector.fireSingleLongPressOnTiledImageAt(TransformGestureDetector.getLongPressPoint(detector).x, TransformGestureDetector.getLongPressPoint(detector).y);
	}
}
