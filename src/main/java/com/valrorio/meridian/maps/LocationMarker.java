/*
 * Draws the current-location marker as a filled circle inside a white, shadowed ring, sized from
 * the screen's horizontal density. The fill colour depends on the location source. Per-state
 * colours can be overridden or reset to their defaults. setState recolours the fill, and getBitmap
 * renders with the current paints. setHeading stores heading and pitch and then invalidates.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import androidx.annotation.ColorInt;

import com.valrorio.meridian.R;

@SuppressWarnings( "WeakerAccess" )
public class LocationMarker extends Marker {
	
	/**
	 * The paints are static and shared by every instance. Constructing a marker or calling
	 * setState on any one changes the fill colour and stroke width for all of them.
	 */
	public static final Paint strokePaint = new Paint();
	public static final Paint fillPaint = new Paint();
	public static final int WHITE = Color.parseColor("#FFFFFFFF");

	public enum State {
		BLUETOOTH,
		WIFI,
		SIMULATED,
		OLD
	}

	public final int defaultBluetoothColor = Color.parseColor("#FF157dfb");
	public final int defaultWifiColor = Color.argb(255, 0, 255, 0);
	public final int defaultSimulatedColor = Color.argb(255, 255, 0, 255);
	public final int defaultOldColor = Color.argb(255, 175, 175, 175);

	public int bluetoothColor = defaultBluetoothColor;
	public int wifiColor = defaultWifiColor;
	public int simulatedColor = defaultSimulatedColor;
	public int oldColor = defaultOldColor;

	/**
	 * In radians, as the orientation sensor gives them.
	 */
	public float heading;
	public float pitch;
	
	public LocationMarker(Context context, State initialState) {
		super(0f, 0f);

		setName(context.getString(R.string.mr_location_current_location));

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(WHITE);
		strokePaint.setShadowLayer(4f, 0f, 0f, Color.DKGRAY);

		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(colorForState(initialState));

		final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// The side length is xdpi / 8.5 rounded up and then made even. For example, xdpi 380 gives
		// 44.7, which becomes 45 and then 46.
		int size = (int) Math.ceil(metrics.xdpi / 8.5);

		if (size % 2 != 0) {
			size += 1;
		}

		setSize(size, size);

		// The ring width is size / 9.5 rounded up, at least 2, and then made even. For example,
		// size 46 gives 4.84, which becomes 5 and then 6.
		float width = (int) Math.max(Math.ceil(getSize()[0] / 9.5), 2d);

		if (width % 2 != 0) {
			width += 1;
		}

		strokePaint.setStrokeWidth(width);
	}

	@Override
	public boolean canBeSelected() {
		return false;
	}

	public void clearCustomColor(State state) {
		switch (state) {
			case BLUETOOTH:
				bluetoothColor = defaultBluetoothColor;
				break;
			case WIFI:
				wifiColor = defaultWifiColor;
				break;
			case SIMULATED:
				simulatedColor = defaultSimulatedColor;
				break;
			case OLD:
				oldColor = defaultOldColor;
				break;
		}
	}
	
	public int colorForState(State state) {
		switch (state) {
            case BLUETOOTH:
                return bluetoothColor;
            case WIFI:
                return wifiColor;
            case SIMULATED:
                return simulatedColor;
            case OLD:
                return oldColor;
            default:
                // Returns the default old colour for any state outside the four cases above.
                return defaultOldColor;
        }
	}

	@Override
	public Bitmap getBitmap() {
		int[] size = getSize();

		Bitmap bitmap = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
		// Centre and radii use the size less 2 px, while the bitmap keeps its full size. For
		// example, size 46 with stroke 6 gives centre 22, ring radius 18.5 and fill radius 15.5.
		size[0] -= 2;
		size[1] -= 2;

		Canvas canvas = new Canvas(bitmap);

		float centerX = size[0] / 2f;
		float centerY = size[1] / 2f;
		float innerRadius = size[0] / 2f - strokePaint.getStrokeWidth() - 0.5f;
		// A stroke is drawn on its midline, so the ring's outer edge sits 0.5 px inside half the
		// reduced size, and the fill circle ends at the ring's inner edge.
		float outerRadius = size[0] / 2f - strokePaint.getStrokeWidth() / 2f - 0.5f;

		canvas.drawCircle(centerX, centerY, outerRadius, strokePaint);
		canvas.drawCircle(centerX, centerY, innerRadius, fillPaint);

		return bitmap;
	}

	/**
	 * Changing a colour does not recolour the fill until setState is called again for that state.
	 */
	public void setCustomColor(State state, @ColorInt int color) {
		switch (state) {
			case BLUETOOTH:
				bluetoothColor = color;
				break;
			case WIFI:
				wifiColor = color;
				break;
			case SIMULATED:
				simulatedColor = color;
				break;
			case OLD:
				oldColor = color;
				break;
		}
	}

	/**
	 * Listeners hear of the new heading through an invalidation.
	 */
	public void setHeading(float heading, float pitch) {
		this.heading = heading;
		this.pitch = pitch;
		invalidate();
	}

	/**
	 * Only the shared fill paint changes here, and unlike setHeading this method does not call
	 * invalidate.
	 */
	public void setState(State state) {
		fillPaint.setColor(colorForState(state));
	}
}
