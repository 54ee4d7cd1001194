package app.ui.spinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.View;

/**
 * Circular progress drawable: an arc that turns and grows and shrinks while it runs. The frames
 * are posted on the parent view, so the drawable turns while the parent is attached.
 */
public class SpinnerDrawable extends Drawable implements Animatable {

    private static final int SIZE_DP = 40;
    private static final float STROKE_DP = 2.5f;
    private static final float INSET_DP = 8.75f;
    private static final int ARC_COLOR = 0xFF1E88E5;
    /**
     * One full turn of the arc, and one grow-and-shrink cycle of its length, in ms
     */
    private static final long TURN_DURATION = 1332;
    /**
     * Time between two frames while running, in ms
     */
    private static final long FRAME_DELAY = 16;
    private static final float MIN_SWEEP = 20f;
    private static final float MAX_SWEEP = 280f;

    private final View parent;
    private final float density;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private int backgroundColor;
    private int alpha = 255;
    private boolean running;
    private long startTime;

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            if (running) {
                invalidateSelf();
                parent.postDelayed(this, FRAME_DELAY);
            }
        }
    };

    public SpinnerDrawable(Context context, View parent) {
        this.parent = parent;
        density = context.getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeCap(Paint.Cap.SQUARE);
        arcPaint.setStrokeWidth(STROKE_DP * density);
        arcPaint.setColor(ARC_COLOR);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Colour of the disc behind the arc
     */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
        invalidateSelf();
    }

    @Override
    public void start() {
        if (!running) {
            running = true;
            startTime = SystemClock.uptimeMillis();
            parent.postDelayed(nextFrame, FRAME_DELAY);
        }
    }

    @Override
    public void stop() {
        running = false;
        parent.removeCallbacks(nextFrame);
        invalidateSelf();
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) (SIZE_DP * density);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) (SIZE_DP * density);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setAlpha(Math.round(alpha * (backgroundColor >>> 24) / 255f));
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, backgroundPaint);

        float inset = Math.min(INSET_DP * density, radius / 2);
        arcBounds.set(bounds);
        arcBounds.inset(inset, inset);
        // While stopped (fading in or out) the arc stands still at its longest
        float start = -90f;
        float sweep = MAX_SWEEP;
        if (running) {
            long elapsed = SystemClock.uptimeMillis() - startTime;
            float cycle = (elapsed % TURN_DURATION) / (float) TURN_DURATION;
            start += (elapsed * 360f / TURN_DURATION) % 360f;
            // The arc grows during the first half of the cycle and shrinks during the second
            float growth = cycle < 0.5f ? cycle * 2 : (1 - cycle) * 2;
            sweep = MIN_SWEEP + (MAX_SWEEP - MIN_SWEEP) * growth;
        }
        arcPaint.setAlpha(alpha);
        canvas.drawArc(arcBounds, start, sweep, false, arcPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        arcPaint.setColorFilter(colorFilter);
        backgroundPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
