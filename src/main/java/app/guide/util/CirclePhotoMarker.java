/*
 * Creates a map marker from a PlacemarkMarker whose image is the placemark's downloaded photo,
 * scaled to 170 by 170, masked to rounded corners, outlined in white and labelled with the
 * placemark name. create copies name, anchor and position from the source marker, stores it and
 * the application context, and only then loads the photo, because rendering needs that context for
 * resources and screen density. getBitmap hands the rendered image to the map and returns null
 * when no photo could be fetched.
 */
package app.guide.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.TypedValue;

import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.PlacemarkMarker;

import es.midetec.culturemapp.core.util.HttpRequest;

public class CirclePhotoMarker extends Marker {
    /**
     * Must be non-null before getName is called; create assigns it.
     */
    public PlacemarkMarker marker;
    /**
     * Stays null until loadPhoto gets a bitmap from HttpRequest.
     */
    public Bitmap bitmap;
    public Context appContext;

    public CirclePhotoMarker(float X, float Y) {
        super(X, Y);
    }


    public static CirclePhotoMarker create(Context context, PlacemarkMarker marker, String photoUrl) {

        CirclePhotoMarker circlePhotoMarker = new CirclePhotoMarker(marker.getPosition()[0], marker.getPosition()[1]);
        circlePhotoMarker.setName(marker.getName());
        circlePhotoMarker.setAnchor(marker.getAnchor()[0], marker.getAnchor()[1]);
        circlePhotoMarker.setPosition(marker.getPosition()[0], marker.getPosition()[1]);
        // Same 170 by 170 box that loadPhoto scales the photo into.
        circlePhotoMarker.setSize(170, 170);
        circlePhotoMarker.setMarker(marker);
        circlePhotoMarker.storeContext(context);
        circlePhotoMarker.loadPhoto(photoUrl, marker.getName());

        return circlePhotoMarker;
    }

    public final void storeContext(Context context) {
        // Stores the application-wide context, so the marker does not keep a shorter-lived caller
        // context alive.
        appContext = context.getApplicationContext();
    }

    @Override
    public Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public String getName(){
        return marker.getName();
    }

    public Placemark getPlacemark() {
        // Without a source marker there is no placemark, so null is returned.
        if (marker != null) {
            return marker.getPlacemark();
        }
        return null;
    }

    public final void loadPhoto(String photoUrl, String placemarkName) {
        Bitmap bitmap = HttpRequest.loadBitmap(photoUrl, HttpRequest.CacheSizes.ORIGINAL);
        // A failed download leaves the field unchanged instead of overwriting it.
        if (bitmap != null) {
            this.bitmap = drawCircularMarker(ImageUtils.scaleBitmap(bitmap, 170, 170), appContext.getResources().getColor(android.R.color.white), 6, 5, appContext, placemarkName);
        }
    }


    // Clips the photo to a rounded rectangle, draws a border around it and the name on top.
    public static Bitmap drawCircularMarker(Bitmap input, int color, int radius, int thickness, Context context, String placemarkName) {

        Bitmap output = Bitmap.createBitmap(input.getWidth(), input.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // dp values become pixels scaled by screen density; at density 3.0 a thickness of 5 gives
        // 15 px and a radius of 6 gives 18 px.
        int borderWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thickness, context.getResources().getDisplayMetrics());
        int roundPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, context.getResources().getDisplayMetrics());

        final int paddingOffest = 0;
        final Paint paint = new Paint();

        final Rect src = new Rect(-paddingOffest, -paddingOffest, input.getWidth() + (paddingOffest * 2), input.getHeight() + (paddingOffest * 2));
        final RectF dst = new RectF(src);

        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);

        canvas.drawARGB(0, 0, 0, 0);

        // This white rounded rectangle is the mask: the SRC_IN draw below keeps photo pixels only
        // inside it.
        canvas.drawRoundRect(dst, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, src, src, paint);

        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(borderWidthPx);

        // Half of the stroke width falls outside the bitmap, since strokes are centred on the
        // edge.
        canvas.drawRoundRect(dst, roundPx, roundPx, paint);


        Paint myPaint = new Paint();

        int x = canvas.getWidth() / 3;
        // Subtracting the average of ascent (negative) and descent (positive) from half the height
        // places the text's middle on the bitmap's middle, using the default text size.
        int y = (int) ((canvas.getHeight() / 2) - ((myPaint.descent() + myPaint.ascent()) / 2));

        myPaint.setColor(color);
        myPaint.setStrokeWidth(22);
        myPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        canvas.drawBitmap(output, 0, 0, myPaint);
        canvas.drawText(placemarkName, x, y, myPaint);


        return output;
    }

    public final void setMarker(PlacemarkMarker marker) {
        this.marker = marker;
    }


}
