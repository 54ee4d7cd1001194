package app.ui.spinner;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Round floating button that holds the spinner drawable. Its background is a filled circle of the
 * given colour and radius (in dp), and it reports the animations started on it to a listener.
 */
public class CircleImageView extends ImageView {

    private static final int SHADOW_ELEVATION_DP = 4;

    private final int diameter;

    private Animation.AnimationListener animationListener;

    public CircleImageView(Context context, int color, float radius) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        diameter = (int) (radius * density * 2);
        ShapeDrawable circle = new ShapeDrawable(new OvalShape());
        circle.getPaint().setColor(color);
        setBackground(circle);
        setElevation(SHADOW_ELEVATION_DP * density);
    }

    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Always a circle of the given radius, whatever the layout params ask for
        setMeasuredDimension(diameter, diameter);
    }

    /**
     * The listener set last hears the start and the end of each animation started on this view
     */
    @Override
    public void startAnimation(Animation animation) {
        animation.setAnimationListener(animationListener);
        super.startAnimation(animation);
    }
}
