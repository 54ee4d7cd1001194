/*
 * Tracks touches through a small state machine of touch modes to pan and pinch-zoom the camera in
 * transformMatrix, and to detect taps, double taps, two-finger taps and one-, two- and
 * three-finger long presses. onTouchEvent keeps press, current and last points and timestamps in
 * shared fields. Long presses are posted to the main-thread handler with a delay and withdrawn by
 * cancelLongPresses when a finger lifts, moves past the slop or another finger lands. Camera
 * changes are reported through transformChanged, which refreshes the inverse displayMatrix first.
 * fit sets minScale, and clampScale keeps pinches and zoomAt within minScale and maxScale.
 */
package com.valrorio.meridian.maprender;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.valrorio.meridian.log.MeridianLogger;

/**
 * Turns the touches on the map view into its camera (one finger pans, two pinch and pan) and into
 * the taps and long presses that the view reports at points of the map image. The transform matrix
 * takes map points to the screen; the display matrix is its inverse.
 */
public class TransformGestureDetector {

    public static final MeridianLogger LOG = MeridianLogger.forTag("TransformGestureDetector");

    /**
     * ONE_FINGER pans with the first pointer, MULTI_FINGER pinches about the midpoint of the first
     * two pointers, and NONE ignores moves until the next ACTION_DOWN.
     */
    public enum TouchMode {
        NONE,
        MULTI_FINGER,
        ONE_FINGER
    }

    /**
     * Times in milliseconds, distances in screen pixels.
     */
    public static class Config {
        /**
         * Limit from the first finger's down to a two-finger lift for it to count as a two-finger
         * tap; one-finger taps are bounded by longPressTime instead.
         */
        public long tapTimeMax = 300;
        /**
         * A down within this time after the last tap's lift sets doubleTap.
         */
        public long doubleTapTimeMax = 300;
        public long doubleTapRepeatDelay = 300;
        /**
         * Delay of the posted long-press callbacks, and the limit on a one-finger press for it to
         * count as a tap.
         */
        public long longPressTime = 600;
        /**
         * How far the touch point, or the pinch spacing, must change before the gesture counts as
         * moved and starts panning.
         */
        public float touchSlop = 20;
    }

    public final GLTextureMapView view;
    public final Config config = new Config();
    /**
     * Runs the delayed long presses and the tap callbacks on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Matrix transformMatrix = new Matrix();
    /**
     * Kept equal to the inverse of transformMatrix by transformChanged; used at down to find the
     * long press's map point.
     */
    public final Matrix displayMatrix = new Matrix();
    public final PointF pressPoint = new PointF();
    public final PointF currentPoint = new PointF();
    public final PointF lastPoint = new PointF();
    public final PointF tapPoint = new PointF();
    public final PointF longPressPoint = new PointF();
    /**
     * Held as fields so removeCallbacks can withdraw the same instances that postDelayed queued.
     */
    public final Runnable singleLongPress = new SingleLongPressRunnable(this);
    public final Runnable doubleLongPress = new DoubleLongPressTask(this);
    public final Runnable tripleLongPress = new TripleLongPressTask(this);
    public TouchMode touchMode = TouchMode.NONE;
    /**
     * 0 until fit sets it, so zooming out has no lower limit before then; a maxScale of 0 means no
     * upper limit.
     */
    public float minScale = 0;
    public float maxScale = 0;
    /**
     * pressSpacing is the spacing when the second finger landed, used for the slop test;
     * lastSpacing is the spacing at the previous move, so each move scales only by the change
     * since then.
     */
    public float pressSpacing;
    public float lastSpacing;
    public double pressDistance;
    /**
     * Set once the slop is passed and kept until the next ACTION_DOWN; it blocks taps and enables
     * panning.
     */
    public boolean moved;
    public boolean doubleTap;
    /**
     * Set only on ACTION_DOWN, so a two-finger tap is timed from the first finger's down.
     */
    public long downTime;
    public long lastTapTime;
    public long twoFingerTapTime;
    public long lastDoubleTapTime;

    public TransformGestureDetector(GLTextureMapView view) {
        this.view = view;
    }

    public static MeridianLogger getLogger() {
        return LOG;
    }

    /**
     * These static accessors read and write the detector's fields directly, with no checks.
     */
    public static Config getConfig(TransformGestureDetector detector) {
        return detector.config;
    }

    public static Matrix getTransformMatrix(TransformGestureDetector detector) {
        return detector.transformMatrix;
    }

    public static Matrix getDisplayMatrix(TransformGestureDetector detector) {
        return detector.displayMatrix;
    }

    public static PointF getPressPoint(TransformGestureDetector detector) {
        return detector.pressPoint;
    }

    public static PointF getCurrentPoint(TransformGestureDetector detector) {
        return detector.currentPoint;
    }

    public static PointF getTapPoint(TransformGestureDetector detector) {
        return detector.tapPoint;
    }

    public static PointF getLongPressPoint(TransformGestureDetector detector) {
        return detector.longPressPoint;
    }

    public static double getPressDistance(TransformGestureDetector detector) {
        return detector.pressDistance;
    }

    public static void setPressDistance(TransformGestureDetector detector, double distance) {
        detector.pressDistance = distance;
    }

    public static boolean isDoubleTap(TransformGestureDetector detector) {
        return detector.doubleTap;
    }

    public static void setDoubleTap(TransformGestureDetector detector, boolean doubleTap) {
        detector.doubleTap = doubleTap;
    }

    public static long getTwoFingerTapTime(TransformGestureDetector detector) {
        return detector.twoFingerTapTime;
    }

    public static void setTwoFingerTapTime(TransformGestureDetector detector, long time) {
        detector.twoFingerTapTime = time;
    }

    public static long getLastDoubleTapTime(TransformGestureDetector detector) {
        return detector.lastDoubleTapTime;
    }

    public static void setLastDoubleTapTime(TransformGestureDetector detector, long time) {
        detector.lastDoubleTapTime = time;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchMode = TouchMode.ONE_FINGER;
                moved = false;
                // With the default 300 ms, a tap lifted at 1000 ms followed by a down at 1250 ms
                // gives doubleTap true; a down at 1300 ms gives false.
                doubleTap = event.getEventTime() - lastTapTime < config.doubleTapTimeMax;
                downTime = event.getEventTime();
                pressPoint.set(event.getX(), event.getY());
                currentPoint.set(pressPoint);
                lastPoint.set(pressPoint);
                // The long press is reported at its point of the map.
                float[] point = {event.getX(), event.getY()};
                displayMatrix.mapPoints(point);
                longPressPoint.set(point[0], point[1]);
                // Fires after longPressTime unless an up, a cancel, a second finger or a move past
                // the slop removes it first.
                handler.postDelayed(singleLongPress, config.longPressTime);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger ends any one-finger long press; the new long press counts the
                // fingers now down.
                cancelLongPresses();
                touchMode = TouchMode.MULTI_FINGER;
                // Spacing and midpoint use pointers 0 and 1 only; pressPoint moves to the midpoint
                // so the slop test and the pan start from the pinch.
                pressSpacing = lastSpacing = spacing(event);
                midPoint(event, pressPoint);
                currentPoint.set(pressPoint);
                lastPoint.set(pressPoint);
                // Three or more pointers post the three-finger long press; two pointers post the
                // two-finger one.
                handler.postDelayed(event.getPointerCount() > 2 ? tripleLongPress : doubleLongPress, config.longPressTime);
                break;
            case MotionEvent.ACTION_MOVE:
                // The two-finger branch zooms and moves currentPoint to the midpoint, the
                // one-finger branch only moves currentPoint, and any other mode consumes the move
                // without touching the camera.
                switch (TouchModeSwitchMap.$SwitchMap$com$valrorio$meridian$maprender$TransformGestureDetector$TouchMode[touchMode.ordinal()]) {
                    case 2:
                        midPoint(event, currentPoint);
                        float spacing = spacing(event);
                        if (Math.abs(spacing - pressSpacing) > config.touchSlop) moved = true;
                        // Each move scales by the spacing ratio since the last move, after
                        // clamping: spacing growing from 200 to 220 px gives 1.1, applied about
                        // the current midpoint so the content under the fingers stays put.
                        float scale = clampScale(spacing / lastSpacing);
                        transformMatrix.postScale(scale, scale, currentPoint.x, currentPoint.y);
                        lastSpacing = spacing;
                        break;
                    case 3:
                        currentPoint.set(event.getX(), event.getY());
                        break;
                    default:
                        return true;
                }
                // Measured from where the gesture started, not from the last move, so a slow drift
                // still passes the slop.
                if (Math.hypot(currentPoint.x - pressPoint.x, currentPoint.y - pressPoint.y) > config.touchSlop) {
                    moved = true;
                    handler.removeCallbacks(singleLongPress);
                }
                // Small moves of a tap leave the map where it is.
                if (moved) {
                    // Translates by the change since lastPoint, which stays at the press point
                    // until the slop is passed, so the first pan catches up with the whole
                    // distance: with slop 20 and a finger 25 px right, the map jumps 25 px and
                    // then follows.
                    transformMatrix.postTranslate(currentPoint.x - lastPoint.x, currentPoint.y - lastPoint.y);
                    lastPoint.set(currentPoint);
                    transformChanged();
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                cancelLongPresses();
                // A two-finger tap needs no move and a lift within tapTimeMax of the first
                // finger's down; only its time is recorded here.
                if (!moved && event.getEventTime() - downTime < config.tapTimeMax) {
                    twoFingerTapTime = event.getEventTime();
                }
                // The finger left on the map does not pan it.
                touchMode = TouchMode.NONE;
                break;
            case MotionEvent.ACTION_UP:
                cancelLongPresses();
                // A tap needs no move and a lift sooner than longPressTime; the tap point is kept
                // in screen coordinates and the callback gets the up's time.
                if (!moved && event.getEventTime() - downTime < config.longPressTime) {
                    tapPoint.set(event.getX(), event.getY());
                    lastTapTime = event.getEventTime();
                    handler.post(new TapEventRunnable(this, event.getEventTime()));
                }
                touchMode = TouchMode.NONE;
                break;
            case MotionEvent.ACTION_CANCEL:
                cancelLongPresses();
                touchMode = TouchMode.NONE;
                break;
        }
        return true;
    }

    /**
     * Removes all three long-press callbacks; removing one that was not posted does nothing.
     */
    public void cancelLongPresses() {
        handler.removeCallbacks(singleLongPress);
        handler.removeCallbacks(doubleLongPress);
        handler.removeCallbacks(tripleLongPress);
    }

    public static float spacing(MotionEvent event) {
        // Screen distance between pointers 0 and 1, so at least two pointers must be down.
        return (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
    }

    public static void midPoint(MotionEvent event, PointF point) {
        point.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
    }

    public float getScale() {
        float[] values = new float[9];
        transformMatrix.getValues(values);
        // MSCALE_X equals the zoom while the matrix is only scaled and translated, which is all
        // this class does to it.
        return values[Matrix.MSCALE_X];
    }

    /**
     * The factor that keeps the scale between the whole map and the largest zoom (when set).
     */
    public float clampScale(float factor) {
        // Example: scale 2, factor 3 and maxScale 4 give 6, clamped to 4, so 2 is returned; scale
        // 1, factor 0.25 and minScale 0.5 give 0.5 returned.
        float scale = getScale() * factor;
        if (maxScale > 0) scale = Math.min(scale, maxScale);
        scale = Math.max(scale, minScale);
        return scale / getScale();
    }

    /**
     * Shows the whole map, centred, and lets no pinch zoom out beyond it.
     */
    public void fit(float mapWidth, float mapHeight, int viewWidth, int viewHeight) {
        if (mapWidth <= 0 || mapHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return;
        // Example: a 1000 x 500 map in a 500 x 500 view gives min(0.5, 1) = 0.5, so the map is
        // drawn 500 x 250.
        minScale = Math.min(viewWidth / mapWidth, viewHeight / mapHeight);
        transformMatrix.setScale(minScale, minScale);
        // Centres the scaled map: for that example the offset is (0, 125).
        transformMatrix.postTranslate((viewWidth - mapWidth * minScale) / 2, (viewHeight - mapHeight * minScale) / 2);
        transformChanged();
    }

    /**
     * Moves the given map point to the middle of the view.
     */
    public void centerOn(float x, float y, int viewWidth, int viewHeight) {
        float[] point = {x, y};
        // Finds where the map point is on screen now, then shifts by the gap to the view's centre
        // without changing scale; in an 800 x 600 view a point on screen at (100, 100) moves by
        // (300, 200).
        transformMatrix.mapPoints(point);
        transformMatrix.postTranslate(viewWidth / 2f - point[0], viewHeight / 2f - point[1]);
        transformChanged();
    }

    /**
     * Zooms by the factor, keeping the given map point where it is on the screen.
     */
    public void zoomAt(float factor, float x, float y) {
        float[] point = {x, y};
        // Scaling about the point's current screen position keeps that map point fixed on screen;
        // the factor is clamped first.
        transformMatrix.mapPoints(point);
        float scale = clampScale(factor);
        transformMatrix.postScale(scale, scale, point[0], point[1]);
        transformChanged();
    }

    public void transformChanged() {
        // The inverse must be refreshed before the view hears of the change, so later
        // screen-to-map mapping uses the new camera.
        transformMatrix.invert(displayMatrix);
        view.onTransformChanged(transformMatrix);
    }

    public void fireSingleTapOnTiledImageAt(float x, float y) {
        // Single taps are queued through queueEvent with map coordinates, while the other gestures
        // are posted with the view's post.
        view.queueEvent(new HitTestTask(view, x, y));
    }

    public void fireDoubleTapOnTiledImageAt(float x, float y) {
        view.post(new DoubleTapTask(view, x, y));
    }

    public void fireTwoFingerSingleTapOnTiledImageAt(float x, float y) {
        view.post(new TwoFingerTapTask(view, x, y));
    }

    public void fireSingleLongPressOnTiledImageAt(float x, float y) {
        view.post(new OneFingerLongPressTask(view, x, y));
    }

    public void fireDoubleLongPressOnTiledImageAt(float x, float y) {
        view.post(new TwoFingerLongPressTask(view));
    }

    public void fireTripleLongPressOnTiledImageAt(float x, float y) {
        view.post(new ThreeFingerLongPressTask(view));
    }
}
