package app.guide.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.valrorio.meridian.maps.PlacemarkMarker;

import es.midetec.culturemapp.core.util.HttpRequest;

/**
 * Marcador del placemark (como CirclePhotoMarker) en forma de bocadillo con la imagen dada, cuya
 * punta señala el placemark: en el juego con el color de las islas, en las visitas con el de las
 * obras.
 */
public class BubbleMarker extends CirclePhotoMarker {
    public static final int SIZE = 170;
    public static final int BORDER = 6;
    public static final int TAIL = 30;
    public boolean game;

    public BubbleMarker(float X, float Y) {
        super(X, Y);
    }

    public static BubbleMarker create(Context context, PlacemarkMarker marker, String imageUrl, boolean game) {

        BubbleMarker bubbleMarker = new BubbleMarker(marker.getPosition()[0], marker.getPosition()[1]);
        bubbleMarker.setName(marker.getName());
        // la punta del bocadillo, abajo en el centro, sobre el placemark
        bubbleMarker.setAnchor(0.5f, 0f);
        bubbleMarker.setMarker(marker);
        bubbleMarker.game = game;
        bubbleMarker.loadBubble(imageUrl);

        return bubbleMarker;
    }

    public final void loadBubble(String imageUrl) {
        Bitmap bitmap = HttpRequest.loadBitmap(imageUrl, HttpRequest.CacheSizes.ORIGINAL);
        // sin la imagen en la cache el bocadillo va vacío, pero se ve y se puede pulsar
        Bitmap image = bitmap != null ? ImageUtils.scaleBitmap(bitmap, SIZE, SIZE) : Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        this.bitmap = drawBubble(image, game ? 0xFF00897B : 0xFFEF6C00);
    }

    // Dibuja la imagen dentro de un bocadillo del color dado, con la punta hacia abajo.
    public static Bitmap drawBubble(Bitmap image, int color) {
        int width = image.getWidth() + 2 * BORDER;
        int height = image.getHeight() + 2 * BORDER;
        Bitmap output = Bitmap.createBitmap(width, height + TAIL, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        canvas.drawRoundRect(new RectF(0, 0, width, height), 16, 16, paint);
        Path tail = new Path();
        tail.moveTo(width / 2f - TAIL / 2f, height);
        tail.lineTo(width / 2f + TAIL / 2f, height);
        tail.lineTo(width / 2f, height + TAIL);
        tail.close();
        canvas.drawPath(tail, paint);
        canvas.drawBitmap(image, BORDER, BORDER, null);
        return output;
    }
}
