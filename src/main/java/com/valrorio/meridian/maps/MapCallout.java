/*
 * A callout view built from an inflated layout, showing a title, optional details and an optional
 * directions button. Child views are looked up in onFinishInflate, so the setters that touch them
 * expect that step to have run. Clicks on the whole callout go to a CalloutClickListener, which
 * reaches the listener set here through the static getListener.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrorio.meridian.R;

@SuppressWarnings( "WeakerAccess" )
public class MapCallout extends RelativeLayout {
	
	public TextView titleView;
	public TextView detailsView;
	public ImageView buttonView;
	public String title;
	public MapCalloutListener listener;
	public ViewGroup directionsButtonContainer;

	public MapCallout(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated with this view as parent, so its views become this view's
		// children.
		inflater.inflate(R.layout.mr_map_callout, this);
	}

	public boolean getDirectionsButtonEnabled() {
		return directionsButtonContainer.getVisibility() == View.VISIBLE;
	}

	public static MapCalloutListener getListener(MapCallout callout) {
		return callout.listener;
	}

	public String getTitle() {
		return this.title;
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		titleView = findViewById(R.id.mr_callout_title);
		detailsView = findViewById(R.id.mr_callout_details);
		buttonView = findViewById(R.id.mr_callout_button);
		directionsButtonContainer = findViewById(R.id.mr_callout_button_container);

		setOnClickListener(new CalloutClickListener(this));
	}

	public void setDetails(String details) {
		// Null details hide the details line with GONE, so it takes no space instead of showing as
		// an empty line.
		if (details != null) {
			detailsView.setText(details);
			detailsView.setVisibility(View.VISIBLE);
		} else {
			detailsView.setText("");
			detailsView.setVisibility(View.GONE);
		}
	}

	public void setDirectionsButtonEnabled(boolean enabled) {
		directionsButtonContainer.setVisibility(enabled ? View.VISIBLE : View.GONE);
	}

	public void setListener(MapCalloutListener listener) {
		this.listener = listener;
	}

	public void setPlacemarkTextMaxLines(int numLines) {
		// Unlike the other setters, this one checks for a null title view, so it does nothing
		// before the child lookup has run.
		if (titleView != null) {
			titleView.setMaxLines(numLines);
		}
	}

	public void setTitle(String title) {
		// The stored title keeps null while the view shows an empty string, so getTitle can tell
		// an unset title from an empty one.
		this.title = title;

		if (title != null) {
			titleView.setText(title);
		} else {
			titleView.setText("");
		}
	}


	public interface MapCalloutListener {
		void onCalloutClicked();
	}
}
