/*
 * A swipeable panel of route steps with previous and next arrows. Each step page shows a distance,
 * the instruction text and a turn icon. setRoute and refresh rebuild the pages through the
 * adapter. Page changes update the arrows, announce the step for accessibility and tell the
 * listener the step index. In right-to-left layouts, pager positions are mirrored against step
 * indices, so the first step sits at the last page. Callers must set a route before pages are
 * selected, because the arrow and page-change code read its steps.
 */
package com.valrorio.meridian.maps.directions;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.valrorio.meridian.R;
import com.valrorio.meridian.internal.util.UnitLocale;

public class DirectionsControl extends FrameLayout implements ViewPager.OnPageChangeListener {

    public interface DirectionsControlListener {
        void onDirectionsStepChanged(int position);
    }

    public ImageButton nextButton;
    public ImageButton previousButton;
    public DirectionsStepPager stepPager;
    public Route route;
    public DirectionsControlListener listener;

    public DirectionsControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.mr_directions_control, this);
    }

    //RTL support -- may need to change indices if in rtl mode
    private int toDisplayIndex(int position){
        // Mirroring needs a route for the step count. Without one, the position passes through
        // unchanged.
        if (route != null && (DirectionsControl.this.getLayoutDirection() == LAYOUT_DIRECTION_RTL)) {
            // For example, with 5 steps, position 0 maps to 4 and 4 maps to 0. The mapping is its
            // own inverse, so it converts both ways.
            return route.getSteps().size() - position - 1;
        }
        return position;
    }

    public static int toDisplayIndex(DirectionsControl control, int position) {
        return control.toDisplayIndex(position);
    }

    public static DirectionsStepPager getStepPager(DirectionsControl control) {
        return control.stepPager;
    }

    /**
     * This works on raw pager positions, so the arrows match what is on screen, whatever the
     * layout direction.
     */
    private void updateNavigationButtons() {
        int position = stepPager.getCurrentItem();

        previousButton.setVisibility((position == 0) ? INVISIBLE : VISIBLE);
        // route must be non-null here. A one-step route hides both arrows.
        nextButton.setVisibility((position == route.getSteps().size() - 1) ? INVISIBLE : VISIBLE);
    }

    public static ImageButton getPreviousButton(DirectionsControl control) {
        return control.previousButton;
    }

    public static ImageButton getNextButton(DirectionsControl control) {
        return control.nextButton;
    }

    public static Route getRoute(DirectionsControl control) {
        return control.route;
    }

    public String getDisplayDistanceInFeet(double distanceInFeet) {
        // The plural form uses the truncated count while the text gets the full value. For
        // example, 2.7 selects the form for 2 and formats 2.7.
        int distanceToDisplay = (int) distanceInFeet;
        double displayedDistance = distanceInFeet;
        final int ONE_FOOT = 1;
        // Anything under one foot, including zero or negative values, is shown as 1.
        if (Double.compare(distanceInFeet,ONE_FOOT) < 0) {
            distanceToDisplay = ONE_FOOT;
            displayedDistance = ONE_FOOT;
        }
        return getResources().getQuantityString(R.plurals.mr_distance_display_feet, distanceToDisplay, displayedDistance);
    }

    public String getDisplayDistanceInMeters(float distanceInMeters) {
        int distanceToDisplay = (int) distanceInMeters;
        // Held as Object so the format argument can be the boxed float or, for sub-meter
        // distances, the double 1.0.
        Object displayedDistance = distanceInMeters;
        final int ONE_METER = 1;
        if (Float.compare(distanceInMeters,ONE_METER) < 0) {
            distanceToDisplay = ONE_METER;
            displayedDistance = 1.0;
        }
        return getResources().getQuantityString(R.plurals.mr_distance_display_meter, distanceToDisplay, displayedDistance);
    }

    public String getDistanceText(RouteStep step){
        String distanceText;
        UnitLocale unitLocale = UnitLocale.getDefault();
        // The distance comes from the step's updating distance, in meters, so the text changes as
        // it does. Pages pick up the new value when refresh() rebuilds them.
        float distanceToNextStep = step.getUpdatingDistance();

        if (unitLocale == UnitLocale.Metric) {
            distanceText = getDisplayDistanceInMeters(distanceToNextStep);
        } else {
            // Non-metric locales convert from meters and format the result with the feet plural.
            double defaultDistanceMeasure = UnitLocale.metersToDefaultDistanceMeasure(distanceToNextStep);
            distanceText = getDisplayDistanceInFeet(defaultDistanceMeasure);
        }
        return distanceText;
    }

    public DirectionsControlListener getListener() {
        return listener;
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // setRoute, refresh and setStepIndex use stepPager, so they must not run before this
        // binding.
        stepPager = (DirectionsStepPager) findViewById(R.id.mr_view_pager);
        stepPager.setAdapter(new StepPagerAdapter());
        stepPager.addOnPageChangeListener(this);

        previousButton = (ImageButton) findViewById(R.id.mr_previous_step);
        nextButton = (ImageButton) findViewById(R.id.mr_next_step);

        // A single handler instance serves both arrows and receives this control.
        PagerArrowClickListener arrowClickListener = new PagerArrowClickListener(this);
        previousButton.setOnClickListener(arrowClickListener);
        nextButton.setOnClickListener(arrowClickListener);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        if (listener != null) {
            // The listener gets the step index, not the pager position. In RTL, page 0 of 5 is
            // reported as step 4.
            listener.onDirectionsStepChanged(toDisplayIndex(position));
        }

        updateNavigationButtons();

        // The same mirrored index selects the step whose distance and instructions are announced.
        RouteStep step = route.getSteps().get(toDisplayIndex(position));
        String accessibilityText = getDistanceText(step) + " " + step.getInstructions();
        stepPager.announceForAccessibility(accessibilityText);
    }

    public void refresh() {
        stepPager.getAdapter().notifyDataSetChanged();
    }

    public void setListener(DirectionsControlListener listener) {
        this.listener = listener;
    }

    public void setRoute(Route route) {
        // Passing the current route again does nothing. Use refresh() to redraw updated distances
        // on the same route.
        if (route == this.route) return;
        this.route = route;
        stepPager.getAdapter().notifyDataSetChanged();
        // A null route clears the pages, but the arrows keep their last visibility.
        if (route != null) updateNavigationButtons();
    }

    public void setStepIndex(int position) {
        // The step index is mirrored into a pager position, the reverse of what onPageSelected
        // reports.
        stepPager.setCurrentItem(toDisplayIndex(position));
    }

    public class StepPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            if (route != null) {
                return route.getSteps().size();
            }
            return 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all
            // pages. That is how refresh() and setRoute() redraw content.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final ViewGroup layout = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.mr_directions_slide, null, false);
            // The tag gives each page a findable name by pager position, such as "step0".
            layout.setTag("step" + position);

            // Page content follows the mirrored index, so RTL pages list the steps in reverse
            // order.
            RouteStep step = route.getSteps().get(toDisplayIndex(position));

            TextView distance = (TextView) layout.findViewById(R.id.mr_step_distance);
            distance.setText(getDistanceText(step));

            TextView instructions = (TextView) layout.findViewById(R.id.mr_step_instructions);
            instructions.setText(step.getInstructions());

            int drawableId;
            String icon = step.getIcon();

            String instructionsStr = step.getInstructions();

            // Without an icon, the arrow is chosen from the instruction text.
            if (icon != null) {
                // Any icon name not listed below, such as an unknown value, falls back to the
                // straight arrow.
                switch (icon) {
                    case "DirectionArrowRightSoft":
                        drawableId = R.drawable.mr_ic_directions_right_soft;
                        break;
                    case "DirectionArrowRight":
                        drawableId = R.drawable.mr_ic_directions_right;
                        break;
                    case "DirectionArrowRightHard":
                        drawableId = R.drawable.mr_ic_directions_right_hard;
                        break;
                    case "DirectionArrowLeftHard":
                        drawableId = R.drawable.mr_ic_directions_left_hard;
                        break;
                    case "DirectionArrowLeftSoft":
                        drawableId = R.drawable.mr_ic_directions_left_soft;
                        break;
                    case "DirectionArrowLeft":
                        drawableId = R.drawable.mr_ic_directions_left;
                        break;
                    case "DirectionsArrived":
                        drawableId = R.drawable.mr_ic_directions_arrived;
                        break;
                    case "DirectionArrowStraight":
                    default:
                        drawableId = R.drawable.mr_ic_directions_straight;
                        break;
                }
            } else {
                // This fallback matches the whole instruction text exactly. Any other wording gets
                // the straight arrow.
                switch (instructionsStr) {
                    case "Turn Left":
                        drawableId = R.drawable.mr_ic_directions_left;
                        break;
                    case "Sharp Left":
                        drawableId = R.drawable.mr_ic_directions_left_hard;
                        break;
                    case "Slight Left":
                        drawableId = R.drawable.mr_ic_directions_left_soft;
                        break;
                    case "Turn Right":
                        drawableId = R.drawable.mr_ic_directions_right;
                        break;
                    case "Sharp Right":
                        drawableId = R.drawable.mr_ic_directions_right_hard;
                        break;
                    case "Slight Right":
                        drawableId = R.drawable.mr_ic_directions_right_soft;
                        break;
                    case "Arrive at Your Destination":
                        drawableId = R.drawable.mr_ic_directions_arrived;
                        break;
                    default:
                        drawableId = R.drawable.mr_ic_directions_straight;
                        break;
                }
            }

            ImageView stepIcon = (ImageView) layout.findViewById(R.id.mr_step_icon);
            stepIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableId));
            // The drawable is tinted white whatever its own colors.
            stepIcon.setColorFilter(Color.WHITE);

            container.addView(layout);
            return layout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the inflated layouts themselves, so identity comparison links a view to
            // its page.
            return view == object;
        }
    }
}
