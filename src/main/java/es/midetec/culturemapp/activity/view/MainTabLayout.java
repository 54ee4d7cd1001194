/*
 * Builds a row of tab labels from a ViewPager's adapter, one equal-width TextView per page, and
 * draws an underline that tracks the pager. setViewPager needs a pager whose adapter is already
 * set. It registers this view as the page listener, rebuilds the tabs and colours the selected
 * one. Scroll callbacks store the page index and the scroll fraction in two fields. dispatchDraw
 * reads those fields to slide the underline from the current tab toward the next.
 */
package es.midetec.culturemapp.activity.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Barra de pestanas sobre un ViewPager: una pestana por pagina, con el titulo que da el adaptador,
 * y una linea bajo la pestana activa que sigue al desplazamiento de las paginas.
 */
public class MainTabLayout extends LinearLayout implements ViewPager.OnPageChangeListener {

    /**
     * ARGB colours. The active colour is used both for the selected tab's text and for the
     * underline.
     */
    private static final int COLOR_ACTIVA = 0xFF1E88E5;
    private static final int COLOR_INACTIVA = 0xFF757575;
    /**
     * Sizes in dp, converted to pixels in the constructor with the screen density.
     */
    private static final float ALTO_LINEA_DP = 3f;
    private static final int MARGEN_DP = 12;

    private final Paint linea = new Paint();
    private final float altoLinea;
    private final int margen;

    /**
     * posicion and desplazamiento hold the page index and offset from the last scroll callback;
     * dispatchDraw reads them to place the line.
     */
    private ViewPager viewPager;
    private int posicion;
    private float desplazamiento;

    public MainTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        // La linea se pinta en dispatchDraw
        setWillNotDraw(false);
        // With density 2.0 the line is 6 px high and each tab gets 24 px of padding on every side.
        float density = getResources().getDisplayMetrics().density;
        altoLinea = ALTO_LINEA_DP * density;
        margen = (int) (MARGEN_DP * density);
        linea.setColor(COLOR_ACTIVA);
    }

    public void setViewPager(final ViewPager viewPager) {
        // Unregisters from the previous pager so it stops moving this view's underline.
        if (this.viewPager != null) {
            this.viewPager.removeOnPageChangeListener(this);
        }
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(this);

        // Clears the tabs first, so a second call with another pager does not add to the old tabs.
        removeAllViews();
        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView pestana = new TextView(getContext());
            pestana.setText(adapter.getPageTitle(i));
            pestana.setGravity(Gravity.CENTER);
            pestana.setAllCaps(true);
            pestana.setPadding(margen, margen, margen, margen);
            // Each listener captures its own final copy of the index, so tapping tab i always
            // selects page i.
            final int pagina = i;
            pestana.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(pagina);
                }
            });
            // A width of 0 with weight 1 makes all tabs share the row's width equally.
            addView(pestana, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        // Puts the underline on the pager's current page with no offset and colours the tab texts
        // to match.
        posicion = viewPager.getCurrentItem();
        desplazamiento = 0;
        onPageSelected(posicion);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the leftmost page in view and positionOffset is its fraction, from 0 to 1,
        // toward the next page.
        posicion = position;
        desplazamiento = positionOffset;
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        // Every child is a TextView added in setViewPager, so the cast holds.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(i == position ? COLOR_ACTIVA : COLOR_INACTIVA);
        }
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Before setViewPager there are no children; posicion 0 is then not below the child count,
        // so nothing is drawn.
        if (posicion >= getChildCount()) {
            return;
        }
        // Entre dos paginas, la linea va de la pestana actual a la siguiente
        View actual = getChildAt(posicion);
        float izquierda = actual.getLeft();
        float derecha = actual.getRight();
        // With tabs spanning 0–100 and 100–200 and an offset of 0.25, the line runs from 0 + 100 ×
        // 0.25 = 25 to 100 + 100 × 0.25 = 125. The last tab has no next tab, so its line stays
        // put.
        if (desplazamiento > 0 && posicion + 1 < getChildCount()) {
            View siguiente = getChildAt(posicion + 1);
            izquierda += (siguiente.getLeft() - izquierda) * desplazamiento;
            derecha += (siguiente.getRight() - derecha) * desplazamiento;
        }
        // The line sits on the bottom edge of the bar.
        canvas.drawRect(izquierda, getHeight() - altoLinea, derecha, getHeight(), linea);
    }
}
