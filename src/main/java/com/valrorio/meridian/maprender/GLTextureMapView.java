package com.valrorio.meridian.maprender;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;

import com.valrorio.meridian.location.MeridianLocation;
import com.valrorio.meridian.maps.Marker;
import com.valrorio.meridian.maps.Transaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The surface the native renderer (MapJNILib) draws the map on. Everything it is handed (the map
 * file, markers, location dot, route, camera) reaches the renderer as a task on the render queue,
 * in order; the renderer's answers (hits, map loaded) and the gestures come back to the listener on
 * the UI thread.
 */
public class GLTextureMapView extends View {

    /**
     * Told of the gestures on the map (at map points) and of the renderer's events.
     */
    public interface Listener {
        void onDoubleTap(float x, float y);

        void onTwoFingerTap(float x, float y);

        void onOneFingerLongPress(float x, float y);

        void onTwoFingerLongPress();

        void onThreeFingerLongPress();

        void onMarkerClick(Marker marker);

        void onMapClick();

        void onMapFinishedLoading();

        void onMapParsingError();

        void onTransformChange(Matrix transform);
    }

    /**
     * The renderer's side of the view: it hears of the surface's size, and the renderer calls it
     * back when it has read the map file.
     */
    public static class RenderSurface {
        public final GLTextureMapView view;
        public boolean created;

        public RenderSurface(GLTextureMapView view) {
            this.view = view;
        }

        /**
         * The first size makes the renderer build everything anew; later ones only resize.
         */
        public void onSurfaceChanged(int width, int height) {
            view.queueEvent(created ? new SurfaceChangedTask(this, width, height) : new SurfaceChangedFullTask(this, width, height));
            created = true;
        }

        public void onMapFinishedLoading() {
            view.post(new MapFinishedLoadingTask(view));
        }

        public void onMapParsingError() {
            view.post(new MapParsingErrorTask(view));
        }
    }

    /**
     * Keeps the camera while the surface changes.
     */
    public static class StateManager {
        public final GLTextureMapView view;
        public final Matrix savedTransform = new Matrix();

        public StateManager(GLTextureMapView view) {
            this.view = view;
        }

        public void saveState() {
            savedTransform.set(view.detector.transformMatrix);
        }

        public void restoreState() {
            MapJNILib.setTransform(matrixValues(savedTransform));
        }
    }

    public final RenderSurface renderSurface = new RenderSurface(this);
    public final StateManager stateManager = new StateManager(this);
    public final TransformGestureDetector detector = new TransformGestureDetector(this);
    public final Map<Long, Marker> markers = new LinkedHashMap<>();
    public final Collection<Transaction> pendingTransactions = new ArrayList<>();
    public Listener listener;
    public int mapBackgroundColor = 0xFFEEEEEE;
    public float mapScale = 1f;
    public File stateFile;
    public MeridianLocation location;
    public float locationHeading;
    public int locationDotStyle;
    public int locationDotMode;
    public Marker locationMarker;
    public TextureProvider accuracyProvider;
    public float mapWidth;
    public float mapHeight;

    public GLTextureMapView(Context context) {
        super(context);
        MapJNILib.init(renderSurface);
        queueEvent(new BackgroundColorTask(this));
    }

    public static int getMapBackgroundColor(GLTextureMapView view) {
        return view.mapBackgroundColor;
    }

    public static Map<Long, Marker> getMarkers(GLTextureMapView view) {
        return view.markers;
    }

    public static Collection<Transaction> getPendingTransactions(GLTextureMapView view) {
        return view.pendingTransactions;
    }

    public static Listener getListener(GLTextureMapView view) {
        return view.listener;
    }

    public static Context getViewContext(GLTextureMapView view) {
        return view.getContext();
    }

    public static MeridianLocation getLocation(GLTextureMapView view) {
        return view.location;
    }

    public static float getLocationHeading(GLTextureMapView view) {
        return view.locationHeading;
    }

    public static int getLocationDotStyle(GLTextureMapView view) {
        return view.locationDotStyle;
    }

    public static int getLocationDotMode(GLTextureMapView view) {
        return view.locationDotMode;
    }

    public static Marker getLocationMarker(GLTextureMapView view) {
        return view.locationMarker;
    }

    public static void setLocationMarker(GLTextureMapView view, Marker marker) {
        view.locationMarker = marker;
    }

    public static TextureProvider getAccuracyProvider(GLTextureMapView view) {
        return view.accuracyProvider;
    }

    public static void setAccuracyProvider(GLTextureMapView view, TextureProvider provider) {
        view.accuracyProvider = provider;
    }

    public static String getStateFilePath(GLTextureMapView view) {
        return view.stateFile == null ? null : view.stateFile.getAbsolutePath();
    }

    public static void setStateFile(GLTextureMapView view, File file) {
        view.stateFile = file;
    }

    public static StateManager getStateManager(GLTextureMapView view) {
        return view.stateManager;
    }

    /**
     * What a new surface has lost besides markers, location and camera: colour, scale and size.
     */
    public static void applySurfaceSettings(GLTextureMapView view) {
        MapJNILib.setBackgroundColor(view.mapBackgroundColor);
        MapJNILib.setMapScale(view.mapScale);
        MapJNILib.setMapSize(view.mapWidth, view.mapHeight);
    }

    public static float[] matrixValues(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * The render queue: tasks run one after another, after what is already queued.
     */
    public void queueEvent(Runnable task) {
        post(task);
    }

    public void requestRender() {
        invalidate();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * The map file to show; the renderer reads it on resume and calls back when it has.
     */
    public void setMap(File file) {
        queueEvent(new SetStateFileTask(this, file));
        queueEvent(new ResumeMapTask(this));
    }

    /**
     * Map units per meter.
     */
    public void setMapScale(float scale) {
        mapScale = scale;
        queueEvent(new MapScaleTask(this, scale));
    }

    /**
     * The largest zoom, in screen pixels per map unit.
     */
    public void setMaxScale(float scale) {
        detector.maxScale = scale;
    }

    /**
     * The size of the map in map units; the camera then shows all of it.
     */
    public void setMapSize(float width, float height) {
        mapWidth = width;
        mapHeight = height;
        MapJNILib.setMapSize(width, height);
        showWholeMap();
    }

    public void showWholeMap() {
        detector.fit(mapWidth, mapHeight, getWidth(), getHeight());
    }

    public void centerOn(float x, float y) {
        detector.centerOn(x, y, getWidth(), getHeight());
    }

    public void zoomAt(float factor, float x, float y) {
        detector.zoomAt(factor, x, y);
    }

    public Matrix getTransform() {
        return detector.transformMatrix;
    }

    /**
     * Keeps the view's markers in step with the transaction; before the surface exists the
     * transaction waits.
     */
    public void addTransaction(Transaction transaction) {
        Marker[] transactionMarkers = transaction.getMarkers();
        if (transactionMarkers != null) {
            for (Marker marker : transactionMarkers) {
                switch (TransactionTypeSwitchMap.$SwitchMap$com$valrorio$meridian$maps$Transaction$Type[transaction.getType().ordinal()]) {
                    case 1:
                        markers.put(marker.getId(), marker);
                        break;
                    case 2:
                        markers.remove(marker.getId());
                        break;
                }
            }
        }
        if (renderSurface.created) {
            queueEvent(new CommitTransactionTask(this, transaction));
        } else {
            pendingTransactions.add(transaction);
        }
    }

    public void clearMarkers() {
        queueEvent(new ClearMarkersTask(this));
    }

    public void setLocation(MeridianLocation location, float heading) {
        this.location = location;
        this.locationHeading = heading;
        queueEvent(new LocationDotTask(this));
        requestRender();
    }

    public void setLocationTextures(Marker marker, TextureProvider accuracy) {
        queueEvent(new LocationTextureTask(this, marker, accuracy));
    }

    public void setDirectionPath(float[][] path) {
        queueEvent(new DirectionPathTask(this, path));
    }

    public void setDirectionStep(int step) {
        queueEvent(new DirectionStepTask(this, step));
    }

    /**
     * A paused surface is lost (and another map view may have drawn meanwhile): the renderer
     * starts anew on this view's surface and gets back what the view keeps.
     */
    public void onResume() {
        MapJNILib.init(renderSurface);
        renderSurface.created = false;
        if (getWidth() > 0 && getHeight() > 0) renderSurface.onSurfaceChanged(getWidth(), getHeight());
        queueEvent(new ResumeMapTask(this));
    }

    public void onPause() {
        queueEvent(new PauseMapTask(this));
    }

    /**
     * The camera moved: the renderer and the listener hear of it.
     */
    public void onTransformChanged(Matrix transform) {
        MapJNILib.setTransform(matrixValues(transform));
        requestRender();
        if (listener != null) listener.onTransformChange(transform);
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        renderSurface.onSurfaceChanged(width, height);
        if (oldWidth == 0 && oldHeight == 0) showWholeMap();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event);
    }

    @Override
    public void onDraw(Canvas canvas) {
        MapJNILib.onDrawFrame(canvas);
    }
}
