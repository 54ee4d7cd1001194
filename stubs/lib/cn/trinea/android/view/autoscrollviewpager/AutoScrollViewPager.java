/*
 * Stand-in for cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager (Trinea's
 * android-auto-scroll-view-pager), which no registry serves for AndroidX. Written from the app's
 * calls only: a ViewPager that turns to the next page on a timer, with a slower turn and an
 * optional animation when it wraps from the last page to the first.
 */
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.Scroller;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class AutoScrollViewPager extends ViewPager {

    private long interval = 1500;
    private double scrollDurationFactor = 1;
    private boolean borderAnimation = true;
    private boolean autoScrolling;
    /** Set while the timer turns the page, so that only its turns are slowed down. */
    private boolean turning;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            if (autoScrolling) {
                turnPage();
                handler.postDelayed(this, interval);
            }
        }
    };

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewPager has no setter for its scroller; its turn duration is stretched through it
        try {
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, new Scroller(context) {
                @Override
                public void startScroll(int startX, int startY, int dx, int dy, int duration) {
                    super.startScroll(startX, startY, dx, dy,
                            turning ? (int) (duration * scrollDurationFactor) : duration);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setScrollDurationFactor(double scrollDurationFactor) {
        this.scrollDurationFactor = scrollDurationFactor;
    }

    public void setBorderAnimation(boolean borderAnimation) {
        this.borderAnimation = borderAnimation;
    }

    public void startAutoScroll() {
        autoScrolling = true;
        handler.removeCallbacks(nextPage);
        handler.postDelayed(nextPage, interval);
    }

    public void stopAutoScroll() {
        autoScrolling = false;
        handler.removeCallbacks(nextPage);
    }

    private void turnPage() {
        PagerAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        if (count < 2) {
            return;
        }
        int next = getCurrentItem() + 1;
        turning = true;
        if (next < count) {
            setCurrentItem(next, true);
        } else {
            // From the last page back to the first: animated only with the border animation
            setCurrentItem(0, borderAnimation);
        }
        turning = false;
    }
}
