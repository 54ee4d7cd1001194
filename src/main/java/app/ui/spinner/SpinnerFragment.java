package app.ui.spinner;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import androidx.core.view.ViewCompat;

import es.midetec.culturemapp.App;

/**
 * Base fragment that wraps the subclass's layout in a RelativeLayout and lays a centred circular
 * spinner over it. The refreshing flag drives the show, position and fade-out animations.
 */
public abstract class SpinnerFragment extends Fragment {

    public boolean refreshing = false;

    /**
     * The first child of the container that is not the spinnerView
     */
    public View targetView;

    /**
     *  The Spinner target view container
     */
    public ViewGroup container;

    /**
     * The spinnerView is the loading animation view to be shown while loading data
     */
    public CircleImageView spinnerView;

    /**
     * The progress drawable to be shown in the center of the spinnerView
     */
    public SpinnerDrawable progressDrawable;

    /**
     * The Y offset through the animation of showing/hiding the spinner
     */
    public int currentTop;

    /**
     * Defines whether the SpinnerView is draggable
     */
    public boolean isDraggable;

    /**
     *  Set once the spinnerView has been moved to its hidden position on the first layout
     */
    public boolean isAnimating = false;

    /**
     * Defines how far down the spinnerView is placed when shown (64dp)
     */
    public float maxDragDistance;

    /**
     * Describe how much time needs for an animation
     */
    public int animationDuration;

    /**
     * Defines where the spinnerView starts animating from
     */
    public int fromOffset;

    /**
     * Defines where the spinnerView stops, while hiding.
     */
    public int hiddenOffset;

    /**
     * The resetToTop defines whether, when the hide animation ends, the spinner progress
     * is set to zero instead of moving it back to its hidden offset
     */
    public boolean resetToTop;

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * The animation object to be used to fade out and hide the spinnerView
     */
    public Animation fadeOutAnimation;

    /**
     * The animation object to be used to fade in the spinnerView
     */
    public Animation alphaAnimation;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public SpinnerFragment() {
        App.getLogger().log(SpinnerFragment.class, "SpinnerFragmentActivity creado");
    }

    /**
     * Describes the animation transformations by changing the offset position
     * of the spinnerView
     */
    public final Animation positionAnimation = new Animation() {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            int targetTop = 0;
            if (!isDraggable) {
                // When not draggable, the target is 64dp minus the spinner height. For example,
                // density 2.0 and a 40px spinner give 128 - 40 = 88px.
                targetTop = (int) (getMaxDragDistance() - Math.abs(hiddenOffset));
            } else {
                targetTop = (int) (getMaxDragDistance());
            }
            // Linear step from fromOffset toward targetTop. With fromOffset -40, targetTop 88 and
            // interpolatedTime 0.5, the offset is -40 + 64 = 24.
            int offset = fromOffset + (int) ((targetTop - fromOffset) * interpolatedTime);
            int spinnerTop = getSpinnerView().getTop();
            //Update the new offset
            updateOffset(offset - spinnerTop, false);
        }
    };

    public Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
            // Both the show and hide flows use this listener. The flag's value when the animation
            // ends decides whether the drawable keeps spinning or the spinner is hidden.
            if (refreshing) {
                getProgressDrawable().setAlpha(255);
                getProgressDrawable().start();
            } else {
                getProgressDrawable().stop();
                getSpinnerView().setVisibility(View.GONE);
                //Restores the full SpinnerView alpha
                setSpinnerAlpha(255);
                if (isResetToTop()) {
                    setProgress(0f);
                } else {
                    updateOffset(hiddenOffset - getCurrentTop(), true);
                }
            }
            // currentTop is refreshed after either branch so the next setRefreshing(true) measures
            // its offset from the real position.
            currentTop = getSpinnerView().getTop();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    };

    /**
     * A factor of 2 eases out more strongly than the default factor of 1.
     */
    public final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator(2);

    public boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Set the init view params
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Wrap in a Wrapper container
        this.container = new RelativeLayout(container.getContext());
        this.container.addView(container,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // This duration is used by the show animation only; fade-out and position animations use
        // fixed 150 ms and 200 ms.
        animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);

        // ViewGroups skip their own drawing by default; this turns it back on for the wrapper.
        this.container.setWillNotDraw(false);

        DisplayMetrics metrics = getResources().getDisplayMetrics();

        //Create the views
        createViews(container.getContext());
        ViewCompat.setChildrenDrawingOrderEnabled(this.container, true);
        // 64dp in pixels, for example 128px at density 2.0.
        maxDragDistance = (64 * metrics.density);

        this.layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself first so it runs once only; later layouts leave
                // hiddenOffset and currentTop untouched.
                SpinnerFragment.this.getContainer().getViewTreeObserver().removeGlobalOnLayoutListener(
                        SpinnerFragment.this.getLayoutListener());
                // The measured height is only known after the first layout, so the hidden offset
                // is set here and not during view creation.
                if (!SpinnerFragment.this.isDraggable && !SpinnerFragment.this.isAnimating()) {
                    setAnimating(SpinnerFragment.this, true);
                    //Set the current position to the hidden
                    hiddenOffset = -getSpinnerView().getMeasuredHeight();
                    currentTop = hiddenOffset;
                }
            }
        };

        //On the first global layout the spinnerView is moved to its hidden position
        this.container.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);

        return this.container;
    }

    /**
     * These static setters return the value they assign.
     */
    public static boolean setAnimating(SpinnerFragment spinnerFragment, boolean animating) {
        return spinnerFragment.isAnimating = animating;
    }

    public static int setCurrentTop(SpinnerFragment spinnerFragment, int offset) {
        return spinnerFragment.currentTop = offset;
    }

    public static void setProgress(SpinnerFragment spinnerFragment, float interpolatedTime) {
        spinnerFragment.setProgress(interpolatedTime);
    }

    private ViewTreeObserver.OnGlobalLayoutListener getLayoutListener() {
        return layoutListener;
    }

    private ViewGroup getContainer() {
        return container;
    }

    private SpinnerDrawable getProgressDrawable() {
        return progressDrawable;
    }

    private CircleImageView getSpinnerView() {
        return spinnerView;
    }

    private float getMaxDragDistance() {
        return maxDragDistance;
    }

    private boolean isResetToTop() {
        return resetToTop;
    }

    private int getCurrentTop() {
        return currentTop;
    }

    private boolean isAnimating() {
        return isAnimating;
    }

    /**
     * Find the target view to which this spinner view must follow
     */
    public final void findTargetView() {
        // The search only runs while targetView is null, so the first child other than the spinner
        // is kept for later calls. If the container has no such child, targetView stays null.
        if (targetView == null) {
            for (int index = 0; index < container.getChildCount(); ++index) {
                if (!container.getChildAt(index).equals(spinnerView)) {
                    targetView = container.getChildAt(index);
                    break;
                }
            }
        }
    }

    /**
     * Checks if current API is older than Honeycomb
     *
     * @return true if API is before Honeycomb, false otherwise
     */
    public final boolean isPreHoneycomb() {
        // Honeycomb is API 11, so this matches the SDK_INT checks against 11 elsewhere.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * Initializes the spinnerView and its progress drawable and adds them to the container
     *
     */
    public final void createViews(Context context) {

        //Initilize SpinnerView floating button resource and add to container
        spinnerView = new CircleImageView(context, 0xfffafafa, 20);
        //Initialize the progress drawable
        progressDrawable = new SpinnerDrawable(context, container);
        progressDrawable.setBackgroundColor(0xfffafafa);
        spinnerView.setImageDrawable(progressDrawable);
        // The spinner starts hidden; showSpinner makes it visible.
        spinnerView.setVisibility(View.GONE);
        //Add the floating button to this container
        container.addView(spinnerView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        //Define the RelativeLayout params
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) spinnerView.getLayoutParams();
        // The cast above works only because createViews runs after the container field has become
        // a RelativeLayout in onCreateView.
        params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        spinnerView.setLayoutParams(params);
    }

    public void setRefreshing(boolean refreshing) {
        // Only a change from false to true takes the else branch. Turning off, or passing the
        // current value again, goes through updateRefreshing, which does nothing when the value is
        // unchanged.
        if (!refreshing || this.refreshing == refreshing) {
            updateRefreshing(refreshing, false);
        } else {
            this.refreshing = refreshing;
            // Shown position: for a non-draggable spinner this is 64dp plus the negative
            // hiddenOffset, for example 128 + (-40) = 88px.
            int maxDragDistance = (int) (!isDraggable ? getMaxDragDistance() + hiddenOffset : getMaxDragDistance());
            int offset = maxDragDistance - currentTop;
            updateOffset(offset, true);
            showSpinner(hideListener);
        }
    }

    public final void updateRefreshing(boolean refreshing, boolean notifyListeners) {
        // Repeated calls with the same value are ignored, so a running animation is not restarted.
        if (this.refreshing != refreshing) {
            findTargetView();
            this.refreshing = refreshing;
            if (this.refreshing) {
                animateToPosition(currentTop, hideListener);
            } else {
                fadeOutSpinner(hideListener);
            }
        }
    }

    /**
     * Shows the progress spinnerView animation
     */
    public final void showSpinner(Animation.AnimationListener listener) {
        spinnerView.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            progressDrawable.setAlpha(255);
        }
        alphaAnimation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                // Drives progress from 0 to 1 over animationDuration.
                SpinnerFragment.setProgress(SpinnerFragment.this, interpolatedTime);
            }
        };
        alphaAnimation.setDuration(animationDuration);
        if (listener != null) {
            spinnerView.setAnimationListener(listener);
        }
        // Clearing first stops any animation still running on the spinner, so the new one starts
        // from its beginning.
        spinnerView.clearAnimation();
        spinnerView.startAnimation(alphaAnimation);
    }

    /**
     * Makes the progress SpinnerView dissapearing by fading out
     */
    public final void fadeOutSpinner(Animation.AnimationListener listener) {
        fadeOutAnimation = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                // Runs progress backwards from 1 to 0 over a fixed 150 ms.
                SpinnerFragment.setProgress(SpinnerFragment.this, 1 - interpolatedTime);
            }
        };
        fadeOutAnimation.setDuration(150L);
        spinnerView.setAnimationListener(listener);
        spinnerView.clearAnimation();
        spinnerView.startAnimation(fadeOutAnimation);
    }

    /**
     * Animates the spinnerView from the given start offset to its target position.
     *
     * @param listener Listener to be called when animation is finished
     */
    public final void animateToPosition(int start, Animation.AnimationListener listener) {
        fromOffset = start;
        // The same animation instance is reused, so it must be reset before it is started again.
        positionAnimation.reset();
        positionAnimation.setDuration(200L);
        positionAnimation.setInterpolator(decelerateInterpolator);
        if (listener != null) {
            spinnerView.setAnimationListener(listener);
        }
        spinnerView.clearAnimation();
        spinnerView.startAnimation(positionAnimation);
    }

    /**
     * Brings the spinnerView to front and stores its current top offset
     */
    public final void updateOffset(int top, boolean requiresUpdate) {
        spinnerView.bringToFront();
        currentTop = spinnerView.getTop();
        // The container is invalidated only below API 11, and only when the caller asks for it.
        if (requiresUpdate && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            container.invalidate();
        }
    }

    /**
     * Set the alpha values to both spinnerView and progress drawable
     *
     * @param alpha Value
     */
    public final void setSpinnerAlpha(int alpha) {
        spinnerView.getBackground().setAlpha(alpha);
        progressDrawable.setAlpha(alpha);
    }

    /**
     * Applies the progress factor to the spinnerView
     *
     * @param progress Progress factor
     */
    public final void setProgress(float progress) {
        // Before API 11 fading is done through alpha. For example, progress 0.5 gives (int) 127.5
        // = 127.
        if (isPreHoneycomb()) {
            //Set the alpha factor between the transparence to total opacity
            setSpinnerAlpha((int) (progress * 255.0f));
        } else {
            ViewCompat.setScaleX(spinnerView, progress);
            ViewCompat.setScaleY(spinnerView, progress);
        }
    }

}
