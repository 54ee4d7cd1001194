/*
 * Wraps whatever content view the subclass sets in a RelativeLayout and lays a circular progress
 * spinner, centered and initially hidden, over it. setContentView must run before any refresh
 * call, because it creates the container, the spinner and its drawable, and registers a one-shot
 * layout listener that records the spinner's starting offset. setRefreshing and updateRefreshing
 * start a fade-in, scroll or fade-out animation on the spinner. All three report to the shared
 * animationListener, which starts or stops the drawable and re-reads spinnerTop when they end. The
 * refreshing, overlay, startOffset and spinnerTop fields are shared state read by most of these
 * methods.
 */
package es.midetec.culturemapp.core.widget;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import androidx.fragment.app.FragmentActivity;

import app.ui.spinner.CircleImageView;
import app.ui.spinner.SpinnerDrawable;

import androidx.core.view.ViewCompat;

import es.midetec.culturemapp.App;

public abstract class SpinnerFragmentActivity extends FragmentActivity {

    public boolean refreshing = false;
    public boolean stopped = false;

    public CircleImageView spinner;
    public ViewGroup container;
    public View target;

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public Animation alphaAnimation;
    public Animation fadeOutAnimation;

    public int animationDuration;
    public SpinnerDrawable spinnerDrawable;
    public float maxDistance;
    public int spinnerTop;
    public int startOffset;
    public int startTop;
    public boolean keepSpinning;
    public boolean overlay;

    public SpinnerFragmentActivity() {
        App.getLogger().log(SpinnerFragmentActivity.class, "SpinnerFragmentActivity creado");
    }

    @Override
    public void setContentView(int layoutResID) {
        // Inflating with a null root drops the layout root's own layout params; the overload below
        // re-adds the view with MATCH_PARENT in both directions.
        setContentView(LayoutInflater.from(this).inflate(layoutResID,null));
    }

    @Override
    public void setContentView(View view) {
        container = new RelativeLayout(view.getContext());
        container.addView(view,ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        // The platform's medium animation time sets the fade-in length in showSpinner; the
        // fade-out uses a fixed 150 ms instead.
        animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
        container.setWillNotDraw(false);

        final DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Must run after the container exists, since the spinner is added to it and the drawable
        // receives it.
        createSpinner(view.getContext());

        ViewCompat.setChildrenDrawingOrderEnabled(container, true);
        // Converts 64 dp to pixels, e.g. 128 px at density 2.0.
        maxDistance = 64 * metrics.density;

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing itself makes this run on the first layout pass only.
                container.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                if (!overlay && !stopped) {
                    stopped = true;
                    // A spinner measuring 80 px gives startOffset -80, placing its top one spinner
                    // height above zero.
                    startOffset = -spinner.getMeasuredHeight();
                    spinnerTop = startOffset;
                }
            }
        };
        container.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        super.setContentView(container);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        // Only a false-to-true change takes this path. Every other call goes to updateRefreshing,
        // which ignores calls that do not change the state.
        if (refreshing && this.refreshing != refreshing) {
            this.refreshing = refreshing;
            int endTarget = 0;
            if (!overlay) {
                // With maxDistance 128 and startOffset -80, the target is 48.
                endTarget = (int) (maxDistance + startOffset);
            } else {
                endTarget = (int) maxDistance;
            }
            int distance = endTarget - spinnerTop;
            moveSpinner(distance, true /* requires update */);
            showSpinner(animationListener);
        } else {
            updateRefreshing(refreshing, false);
        }
    }

    public final boolean isPreHoneycomb() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    public final void updateRefreshing(boolean refreshing, boolean fromTouch) {
        if (this.refreshing != refreshing) {
            findTargetView();
            this.refreshing = refreshing;
            if (this.refreshing) {
                // Scrolls from the last recorded top; the result arrives in animationListener.
                animateToTop(spinnerTop, animationListener);
            } else {
                hideSpinner(animationListener);
            }
        }
    }

    public final void showSpinner(Animation.AnimationListener listener) {
        spinner.setVisibility(View.VISIBLE);
        // Before Honeycomb, the fade is done through alpha itself, so the alpha is not forced to
        // opaque here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            spinnerDrawable.setAlpha(255);
        }
        alphaAnimation = new Animation(){
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                setSpinnerAlphaFraction(interpolatedTime);
            }
        };

        alphaAnimation.setDuration(animationDuration);

        // A null listener leaves whatever listener the spinner already had.
        if (listener != null)
            spinner.setAnimationListener(listener);

        // Cancels any running show, hide or scroll animation so that only this one drives the
        // spinner.
        spinner.clearAnimation();
        spinner.startAnimation(alphaAnimation);
    }

    /**
     * Shared end handler for the show, hide and scroll animations; it branches on the refreshing
     * flag as it stands when the animation finishes.
     */
    public Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            if (refreshing) {
                // Make sure the progress view is fully visible
                spinnerDrawable.setAlpha(255);
                spinnerDrawable.start();
            } else {
                spinnerDrawable.stop();
                spinner.setVisibility(View.GONE);
                // Resets alpha to 255 so the next showSpinner starts fully opaque, whatever the
                // fade left behind.
                setSpinnerAlpha(255);

                if (keepSpinning) {
                    // Before Honeycomb this zeroes the alpha; on later versions it scales the
                    // spinner to zero.
                    setSpinnerAlphaFraction(0.0f);
                } else {
                    moveSpinner(startOffset - spinnerTop, true /* requires update */);
                }
            }
            // Recorded in both branches, so the next scroll starts from the spinner's current
            // layout top.
            spinnerTop = spinner.getTop();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    public final void hideSpinner(Animation.AnimationListener listener){
        fadeOutAnimation = new Animation(){
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {

                // Runs the fraction from 1 down to 0 over 150 ms. Unlike showSpinner, the listener
                // here is set even when it is null.
                setSpinnerAlphaFraction(1.0f - interpolatedTime);
            }
        };

        fadeOutAnimation.setDuration(150L);

        spinner.setAnimationListener(listener);

        spinner.clearAnimation();
        spinner.startAnimation(fadeOutAnimation);
    }

    public final void animateToTop(int to, Animation.AnimationListener listener){
        startTop = to;
        // Resetting lets the single shared scrollAnimation instance be started again.
        scrollAnimation.reset();
        scrollAnimation.setDuration(200L);
        scrollAnimation.setInterpolator(interpolator);

        if (listener != null){
            spinner.setAnimationListener(listener);
        }
        spinner.clearAnimation();
        spinner.startAnimation(scrollAnimation);
    }

    public final Animation scrollAnimation = new Animation(){
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            // Without overlay, the target is maxDistance minus the size of startOffset, e.g. 128 -
            // 80 = 48; with overlay it is the full 128.
            int targetTop = !overlay
                    ? (int)(maxDistance - Math.abs(startOffset))
                    : (int) maxDistance;

            // This is the interpolated position minus the current top. From startTop -80 toward 48
            // at time 0.5, that is -80 + 64 = -16, minus spinner.getTop().
            int distance = startTop + (int) ((targetTop - startTop) * interpolatedTime) - spinner.getTop();

            moveSpinner(distance, false);
        }
    };

    public final DecelerateInterpolator interpolator = new DecelerateInterpolator(2.0f);

    public final void findTargetView() {
        // The result is cached, so the search runs only while target is still null. The content
        // view is added before the spinner, so it is normally found first.
        if (target == null) {
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (!child.equals(spinner)) {
                    target = child;
                    break;
                }
            }
        }
    }

    public final void createSpinner(Context context) {
        spinner = new CircleImageView(context, 0xFFFAFAFA, 20.0F);
        spinnerDrawable = new SpinnerDrawable(context, container);
        spinnerDrawable.setBackgroundColor(0xFFFAFAFA);
        spinner.setImageDrawable(spinnerDrawable);
        spinner.setVisibility(View.GONE);
        container.addView(spinner, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The cast holds because a RelativeLayout creates RelativeLayout.LayoutParams for children
        // added with a width and height.
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) spinner.getLayoutParams();
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        spinner.setLayoutParams(layoutParams);
    }

    public final void moveSpinner(int distance, boolean requiresUpdate) {
        spinner.bringToFront();
        // Brings the spinner above the content and records its current layout top in spinnerTop.
        // Only before Honeycomb, and only when requiresUpdate is set, is the container also
        // invalidated.
        spinnerTop = spinner.getTop();
        if (requiresUpdate && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            container.invalidate();
        }
    }

    public final void setSpinnerAlpha(int alpha) {
        // Both the circle's background and the drawable are set, so they fade together.
        spinner.getBackground().setAlpha(alpha);
        spinnerDrawable.setAlpha(alpha);
    }
    public final void setSpinnerAlphaFraction(float alpha) {
        if (isPreHoneycomb()) {
            // On older versions the fraction becomes an alpha value, e.g. 0.5 gives 127. Later
            // versions scale the spinner instead of fading it.
            setSpinnerAlpha((int) (255 * alpha));
        } else {
            ViewCompat.setScaleX(spinner, alpha);
            ViewCompat.setScaleY(spinner, alpha);
        }
    }


}
