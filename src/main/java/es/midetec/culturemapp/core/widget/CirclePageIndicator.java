/*
 * Draws one grey dot per page of a ViewPager, plus a blue dot whose position follows the page
 * index and the scroll fraction. setViewPager registers this view as the page listener and reads
 * the current item. It then requests a new measure and a redraw. Measuring and drawing both read
 * the page count from the adapter each time, so nothing shows while there is no pager or adapter.
 */
package es.midetec.culturemapp.core.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots, one per page of a ViewPager. The dot of the current page is filled in another
 * colour and slides toward the next dot while the pages scroll.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    private static final float RADIUS_DP = 4f;
    private static final int PAGE_COLOR = 0xFFBDBDBD;
    private static final int CURRENT_PAGE_COLOR = 0xFF1E88E5;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint currentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Dot radius in pixels, so 4 dp becomes 8 px at density 2.0.
     */
    private final float radius;

    /**
     * The current page and the scroll offset come only from onPageScrolled; onPageSelected leaves
     * them unchanged.
     */
    private ViewPager viewPager;
    private int currentPage;
    private float pageOffset;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = RADIUS_DP * getResources().getDisplayMetrics().density;
        pagePaint.setColor(PAGE_COLOR);
        currentPaint.setColor(CURRENT_PAGE_COLOR);
    }

    public void setViewPager(ViewPager viewPager) {
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        currentPage = viewPager.getCurrentItem();
        pageOffset = 0;
        requestLayout();
        invalidate();
    }

    private int getPageCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Dots are spaced one diameter apart
        int count = getPageCount();
        // Dot centres are 4 radii apart, so n dots span (4n − 2) radii. For example, 3 dots of
        // radius 8 px need 10 × 8 = 80 px plus padding. The added 1 covers the cast's truncation,
        // and max keeps zero pages from giving a negative width.
        int width = (int) (getPaddingLeft() + getPaddingRight() + Math.max(0, count * 4 - 2) * radius) + 1;
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius) + 1;
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getPageCount();
        if (count == 0) {
            return;
        }
        // step is the distance between dot centres: one diameter of dot plus one diameter of gap.
        float step = 4 * radius;
        float rowWidth = (count * 4 - 2) * radius;
        // Centres the row inside the padded width, then moves one radius right to reach the first
        // dot's centre.
        float firstX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * step, y, radius, pagePaint);
        }
        // Drawn after the grey dots so it covers them. With step 32 px, page 1 and offset 0.5, it
        // sits at firstX + 48, halfway between dots 1 and 2.
        canvas.drawCircle(firstX + (currentPage + pageOffset) * step, y, radius, currentPaint);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        pageOffset = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
