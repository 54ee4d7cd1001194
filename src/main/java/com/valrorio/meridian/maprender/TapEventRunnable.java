/*
 * Runnable that classifies a finished tap and fires one event on the detector. It chooses a
 * two-finger tap, a single tap or a throttled double tap, then clears the detector's tap flags.
 */
package com.valrorio.meridian.maprender;

public class TapEventRunnable implements Runnable
{
	public final TransformGestureDetector detector;
	public final long eventTime;

	public TapEventRunnable(TransformGestureDetector detector, long eventTime)
	{
		this.detector = detector;
		this.eventTime = eventTime;
	}

	@Override
	public void run()
	{
		float[] point = new float[]{TransformGestureDetector.getTapPoint(detector).x, TransformGestureDetector.getTapPoint(detector).y};
		// Maps the point through the display matrix in place, so every fired event gets the mapped
		// coordinates.
		TransformGestureDetector.getDisplayMatrix(detector).mapPoints(point);

		if (!TransformGestureDetector.isDoubleTap(detector))
		{
			// Example: a two-finger tap at 900 and this event at 1000 with tapTimeMax 200 gives
			// 100 < 200, so it counts as two-finger.
			if (eventTime - TransformGestureDetector.getTwoFingerTapTime(detector) < TransformGestureDetector.getConfig(detector).tapTimeMax)
			{
				detector.fireTwoFingerSingleTapOnTiledImageAt(point[0], point[1]);
			}
			else // assume one-tap, if no repeat tap
			{
				detector.fireSingleTapOnTiledImageAt(point[0], point[1]);
			}
		}
		else // double tap, unless repeated too soon
		{
			// Example: last double tap at 1000, delay 300, event at 1200 gives 1300 < 1200, which
			// is false, so nothing fires.
			if (TransformGestureDetector.getLastDoubleTapTime(detector) + TransformGestureDetector.getConfig(detector).doubleTapRepeatDelay < eventTime)
			{
				detector.fireDoubleTapOnTiledImageAt(point[0], point[1]);
			}

			// Updated even when suppressed, so a rapid series of double taps keeps pushing the
			// window forward.
			TransformGestureDetector.setLastDoubleTapTime(detector, eventTime);
		}

		TransformGestureDetector.setTwoFingerTapTime(detector, 0L);
		TransformGestureDetector.setDoubleTap(detector, false);
	}
}
