/*
 * Stand-in for the SDK's native map renderer (an OpenGL ES library reached through JNI), which
 * can't be had. It keeps what the Java side hands it (the map image, the markers with their
 * textures, the location dot, the route, the camera), answers hit tests with the id of the marker
 * under a map point, and draws all of it plainly on the view's canvas. A marker's anchor is a
 * fraction of its texture from the left and from the bottom.
 */
package com.valrorio.meridian.maprender;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.Transaction;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapJNILib {

    public static final long HIT_LOCATION = -2;
    public static final long HIT_NOTHING = -1;

    static GLTextureMapView.RenderSurface surface;
    static String mapPath;
    static Bitmap map;
    static final RectF mapRect = new RectF();
    static int backgroundColor;
    static float mapScale;
    static int width;
    static int height;
    static final Matrix camera = new Matrix();
    static final Map<Long, Marker> markers = new LinkedHashMap<>();
    static final Map<Long, Bitmap> textures = new LinkedHashMap<>();
    static float[][] directionPath;
    static int directionStep;
    static float[] locationDot;
    static Bitmap locationTexture;
    static Bitmap accuracyTexture;

    /**
     * A new surface: the renderer starts empty and calls this one back.
     */
    public static synchronized void init(GLTextureMapView.RenderSurface renderSurface) {
        surface = renderSurface;
        mapPath = null;
        map = null;
        camera.reset();
        markers.clear();
        textures.clear();
        directionPath = null;
        locationDot = null;
        locationTexture = null;
        accuracyTexture = null;
    }

    public static synchronized void setBackgroundColor(int argb) {
        backgroundColor = argb;
    }

    public static synchronized void setMapScale(float unitsPerMeter) {
        mapScale = unitsPerMeter;
    }

    public static synchronized void onSurfaceChanged(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * The map's size in map units, which its image fills.
     */
    public static synchronized void setMapSize(float mapWidth, float mapHeight) {
        mapRect.set(0, 0, mapWidth, mapHeight);
    }

    public static synchronized void setTransform(float[] values) {
        camera.setValues(values);
    }

    public static void onPause() {
    }

    /**
     * Reads the map file when it is a new one, and tells the surface whether it could.
     */
    public static void onResume(String statePath) {
        if (statePath == null || statePath.equals(mapPath)) return;
        Bitmap image = BitmapFactory.decodeFile(statePath);
        synchronized (MapJNILib.class) {
            mapPath = statePath;
            map = image;
        }
        if (image == null) {
            surface.onMapParsingError();
        } else {
            surface.onMapFinishedLoading();
        }
    }

    public static synchronized void clearMarkers() {
        markers.clear();
        textures.clear();
    }

    /**
     * Adds, replaces or removes the markers (an invalidated marker gets a new texture), then tells
     * the transaction's listener.
     */
    public static void commitTransaction(Transaction transaction) {
        Marker[] list = transaction.getMarkers();
        if (list != null) {
            for (Marker marker : list) {
                Bitmap texture = transaction.getType() == Transaction.Type.REMOVE ? null : marker.getNativeBitmap();
                synchronized (MapJNILib.class) {
                    if (texture == null) {
                        markers.remove(marker.getId());
                        textures.remove(marker.getId());
                    } else {
                        markers.put(marker.getId(), marker);
                        textures.put(marker.getId(), texture);
                    }
                }
            }
        }
        if (transaction.getListener() != null) {
            transaction.getListener().onTransactionComplete();
            if (transaction.isAnimated()) transaction.getListener().onTransactionAnimationComplete();
        }
    }

    public static synchronized void setDirectionPath(float[][] path) {
        directionPath = path;
    }

    public static synchronized void clearDirectionPath() {
        directionPath = null;
    }

    public static synchronized void setDirectionStep(int step) {
        directionStep = step;
    }

    public static synchronized void setLocationDot(float x, float y, float heading, float accuracy, int style, int mode) {
        locationDot = new float[]{x, y, heading, accuracy};
    }

    public static synchronized void clearLocationDot() {
        locationDot = null;
    }

    public static void setLocationTexture(Marker marker) {
        Bitmap texture = marker.getNativeBitmap();
        synchronized (MapJNILib.class) {
            locationTexture = texture;
        }
    }

    public static void setAccuracyTexture(TextureProvider provider) {
        Bitmap texture = provider.getNativeBitmap();
        synchronized (MapJNILib.class) {
            accuracyTexture = texture;
        }
    }

    /**
     * The id of the topmost visible marker whose texture covers the map point, -2 for the
     * location dot, -1 for none.
     */
    public static synchronized long hitTest(float x, float y) {
        float[] point = {x, y};
        camera.mapPoints(point);
        if (locationDot != null && locationTexture != null && covers(point, locationDot[0], locationDot[1], locationTexture, 0.5f, 0.5f)) {
            return HIT_LOCATION;
        }
        long hit = HIT_NOTHING;
        for (Marker marker : markers.values()) {
            Bitmap texture = textures.get(marker.getId());
            if (marker.getAlpha() > 0 && covers(point, marker.getPosition()[0], marker.getPosition()[1], texture, marker.getAnchor()[0], marker.getAnchor()[1])) {
                hit = marker.getId();
            }
        }
        return hit;
    }

    static boolean covers(float[] screenPoint, float x, float y, Bitmap texture, float anchorX, float anchorY) {
        float[] rect = textureRect(x, y, texture, anchorX, anchorY);
        return screenPoint[0] >= rect[0] && screenPoint[0] <= rect[2] && screenPoint[1] >= rect[1] && screenPoint[1] <= rect[3];
    }

    /**
     * Left, top, right and bottom on the screen of a texture anchored at a map point.
     */
    static float[] textureRect(float x, float y, Bitmap texture, float anchorX, float anchorY) {
        float[] point = {x, y};
        camera.mapPoints(point);
        float left = point[0] - anchorX * texture.getWidth();
        float bottom = point[1] + anchorY * texture.getHeight();
        return new float[]{left, bottom - texture.getHeight(), left + texture.getWidth(), bottom};
    }

    /**
     * One frame: background, map and route under the camera, then markers and location dot at
     * their screen points.
     */
    public static synchronized void onDrawFrame(Canvas canvas) {
        canvas.drawColor(backgroundColor);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.save();
        canvas.concat(camera);
        if (map != null) canvas.drawBitmap(map, null, mapRect, paint);
        if (directionPath != null) {
            paint.setColor(0xFF1976D2);
            paint.setStrokeWidth(8);
            for (float[] segment : directionPath) {
                for (int i = 0; i + 3 < segment.length; i += 2) {
                    canvas.drawLine(segment[i], segment[i + 1], segment[i + 2], segment[i + 3], paint);
                }
            }
        }
        canvas.restore();
        for (Marker marker : markers.values()) {
            Bitmap texture = textures.get(marker.getId());
            float[] rect = textureRect(marker.getPosition()[0], marker.getPosition()[1], texture, marker.getAnchor()[0], marker.getAnchor()[1]);
            paint.setAlpha((int) (255 * marker.getAlpha()));
            canvas.drawBitmap(texture, rect[0], rect[1], paint);
        }
        paint.setAlpha(255);
        if (locationDot != null && locationTexture != null) {
            if (accuracyTexture != null) {
                float[] radius = {locationDot[3] * mapScale, 0};
                camera.mapVectors(radius);
                float r = (float) Math.hypot(radius[0], radius[1]);
                float[] center = {locationDot[0], locationDot[1]};
                camera.mapPoints(center);
                paint.setAlpha(64);
                canvas.drawBitmap(accuracyTexture, null, new RectF(center[0] - r, center[1] - r, center[0] + r, center[1] + r), paint);
                paint.setAlpha(255);
            }
            float[] rect = textureRect(locationDot[0], locationDot[1], locationTexture, 0.5f, 0.5f);
            canvas.drawBitmap(locationTexture, rect[0], rect[1], paint);
        }
    }
}
