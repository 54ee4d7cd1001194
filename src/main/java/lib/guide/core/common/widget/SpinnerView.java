package lib.guide.core.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Indicador de progreso circular: un anillo tenue y, encima, un arco de tantos grados como el
 * progreso (de 0 a 360).
 */
public class SpinnerView extends View {

    private static final float GROSOR_DP = 4f;
    private static final int COLOR_ANILLO = 0x331E88E5;
    private static final int COLOR_PROGRESO = 0xFF1E88E5;

    private final Paint anillo = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arco = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF limites = new RectF();

    private int progress;

    public SpinnerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float grosor = GROSOR_DP * getResources().getDisplayMetrics().density;
        anillo.setStyle(Paint.Style.STROKE);
        anillo.setStrokeWidth(grosor);
        anillo.setColor(COLOR_ANILLO);
        arco.setStyle(Paint.Style.STROKE);
        arco.setStrokeWidth(grosor);
        arco.setStrokeCap(Paint.Cap.ROUND);
        arco.setColor(COLOR_PROGRESO);
    }

    /**
     * Grados del arco, de 0 a 360
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Circulo centrado en el hueco libre de la vista, dentro del padding y del grosor del trazo
        float ancho = getWidth() - getPaddingLeft() - getPaddingRight();
        float alto = getHeight() - getPaddingTop() - getPaddingBottom();
        float radio = (Math.min(ancho, alto) - anillo.getStrokeWidth()) / 2;
        float cx = getPaddingLeft() + ancho / 2;
        float cy = getPaddingTop() + alto / 2;
        limites.set(cx - radio, cy - radio, cx + radio, cy + radio);
        canvas.drawOval(limites, anillo);
        // Empieza arriba y avanza en el sentido de las agujas del reloj
        canvas.drawArc(limites, -90, progress, false, arco);
    }
}
