/*
 * Checks a held multi-finger press on the detector: it stores how far the touch has drifted from
 * the press point and fires the double long press only when that drift is small.
 */
package com.valrorio.meridian.maprender;

public class DoubleLongPressTask implements Runnable {
    public final TransformGestureDetector detector;

    public DoubleLongPressTask(TransformGestureDetector detector) {
        this.detector = detector;
    }

    @Override
    public void run() {
        // Euclidean distance: press (100,100) and current (112,116) give sqrt(144+256)=20, which
        // fails the strict test below.
        TransformGestureDetector.setPressDistance(detector,
                Math.sqrt(Math.pow(TransformGestureDetector.getCurrentPoint(detector).x - TransformGestureDetector.getPressPoint(detector).x, 2)
                        + Math.pow(TransformGestureDetector.getCurrentPoint(detector).y - TransformGestureDetector.getPressPoint(detector).y, 2))
        );
        // only fire if the fingers have barely moved since the press began
        if (TransformGestureDetector.getPressDistance(detector) < 20) {
            float[] labelCoordinates = {TransformGestureDetector.getPressPoint(detector).x, TransformGestureDetector.getPressPoint(detector).y};
            // mapPoints fills labelCoordinates, which is read back, so the fired position is the
            // mapped press point rather than the current one.
            TransformGestureDetector.getTransformMatrix(detector).mapPoints(labelCoordinates);
            detector.fireDoubleLongPressOnTiledImageAt(labelCoordinates[0], labelCoordinates[1]);
            TransformGestureDetector.getLogger().d("Firing for multitouch long press");
        }
    }
}
