/*
 * Loads the placemarks of one map, or a single placemark by key, turns each page into markers on a
 * background task, and hands the markers to the callback as transactions. Four statuses track the
 * stages: the request, the marker building, map readiness and applying updates. Loaded-marker
 * transactions wait in pendingTransactions until onMapLoaded, while outside markers wait in
 * deferredTransactions. TransactionCompletionListener clears finished transactions so that the
 * load can be reported finished, and MarkerStateChangeListener turns marker invalidations into new
 * transactions.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.os.AsyncTask;

import com.valrorio.meridian.editor.EditorKey;
import com.valrorio.meridian.editor.Placemark;
import com.valrorio.meridian.internal.util.RunningStatus;
import com.valrorio.meridian.internal.util.Strings;
import com.valrorio.meridian.requests.MeridianJSONRequest;
import com.valrorio.meridian.requests.MeridianRequest;
import com.valrorio.meridian.requests.PlacemarkRequest;
import com.valrorio.meridian.requests.PlacemarksRequest;
import com.valrorio.meridian.views.MeridianIconDrawable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PlacemarkMarkerManager implements MeridianRequest.PageListener<List<Placemark>>, MeridianRequest.ErrorListener {

    /**
     * The map view side: it supplies custom markers and map options, and receives progress and
     * transactions. markerForPlacemark and getMapOptions are called from the background task.
     */
    public interface MapManagerCallback {

        Marker markerForPlacemark(Placemark placemark);

        void onCleared();

        void onLoadStarted(EditorKey key);

        void onLoadFinished(EditorKey key);

        void onLoadCancelled(EditorKey key);

        void onLoadError(EditorKey key, Throwable e);

        void onMarkersAdded(EditorKey key, List<Marker> markers);

        void onMarkersLoaded(EditorKey key, List<Marker> markers);

        void onTransactionReady(Transaction transaction);

        MapOptions getMapOptions();
    }

    /**
     * Builds markers for one page of placemarks on an AsyncTask worker thread, then reports them
     * on the main thread in onPostExecute.
     */
    public class PlacemarkMarkerTask extends AsyncTask<Placemark, Void, ArrayList<Marker>> {

        public float scale = 1f;

        @Override
        public final ArrayList<Marker> doInBackground(Placemark... placemarks) {
            ArrayList<Marker> list = new ArrayList<>(placemarks.length);
            for (final Placemark pm : placemarks) {
                // Checked for each placemark so that a cancelled task stops early; the partial
                // list is then discarded at the end.
                if (isCancelled())
                    break;
                final PlacemarkMarkerOptions md = PlacemarkMarkerOptions.fromPlacemark(pm);
                md.setTextSizeInDP(callback.getMapOptions().PLACEMARK_FONT_SIZE);
                // A non-null marker from the callback replaces the default one. For a custom
                // PlacemarkMarker, missing options are filled in, and a default text size is
                // replaced by the configured one.
                Marker marker = callback.markerForPlacemark(pm);
                if (marker != null) {
                    if (marker instanceof PlacemarkMarker) {
                        PlacemarkMarker pmm = (PlacemarkMarker) marker;
                        if (pmm.getPlacemarkMarkerOptions() == null) {
                            pmm.setPlacemarkMarkerOptions(md);
                        } else if (pmm.getPlacemarkMarkerOptions().getTextSize() == PlacemarkMarkerOptions.DEFAULT_TEXT_SIZE) {
                            pmm.getPlacemarkMarkerOptions().setTextSizeInDP(md.getTextSize());
                        }
                    }
                    list.add(marker);
                } else if (!pm.isHideOnMap() &&
                        (!Strings.isNullOrEmpty(pm.getName()) || MeridianIconDrawable.TypeHandler.getStringForType(pm.getType()) != null)) {
                    // This branch is reached only with no custom marker, for placemarks not hidden
                    // on the map that have a name or a type with an icon string; other placemarks
                    // get no marker.
                    marker = new FlatPlacemarkMarker.Builder(context)
                            .setPlacemark(pm)
                            .build();
                    // Later pages get lighter weights, because scale comes from the shrinking
                    // batchScale.
                    marker.setWeight(scale);
                    list.add(marker);
                }
                if (marker != null) {
                    placemarksByMarker.put(marker, pm);
                }
            }
            // A null result tells onPostExecute that the task was cancelled, so no markers are
            // published.
            if (isCancelled())
                return null;
            return list;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        @Override
        public void onPostExecute(ArrayList<Marker> markers) {
            // task was canceled
            if (markers == null) return;
            onMarkerTaskComplete(this, markers);
        }
    }

    /**
     * Receives all progress and transactions. Only cancelAll checks it for null.
     */
    public MapManagerCallback callback;

    /**
     * Started once; it finishes on the last page or an empty page, or is set to error.
     */
    public RunningStatus requestStatus = new RunningStatus();
    /**
     * Finished by onMapLoaded. Until then, transactions are held in the pending or deferred list.
     */
    public RunningStatus mapReadyStatus = new RunningStatus(true);
    /**
     * Started by the first response, and finished once the request is done and no marker task
     * remains.
     */
    public RunningStatus pagesStatus = new RunningStatus();
    /**
     * The stage of applying loaded markers, finished once no pending transaction is left.
     */
    public RunningStatus updateStatus = new RunningStatus();

    /**
     * When false, transactions for loaded markers are not sent, and setAutoUpdate can send all of
     * them later.
     */
    public boolean live;

    public final CopyOnWriteArrayList<Placemark> placemarks = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<Marker> markers = new CopyOnWriteArrayList<>();

    /**
     * Loaded-marker transactions queued before the map was ready; an entry leaves when its
     * completion listener reports back.
     */
    public final CopyOnWriteArrayList<Transaction> pendingTransactions = new CopyOnWriteArrayList<>();
    public final CopyOnWriteArrayList<PlacemarkMarkerTask> markerTasks = new CopyOnWriteArrayList<>();

    /**
     * Markers added from outside through addMarkers or applyTransaction, kept apart from loaded
     * markers.
     */
    public final CopyOnWriteArrayList<Marker> addedMarkers = new CopyOnWriteArrayList<>();
    /**
     * Outside-marker transactions held until onMapLoaded sends them and clears the list.
     */
    public final CopyOnWriteArrayList<Transaction> deferredTransactions = new CopyOnWriteArrayList<>();

    public final MeridianJSONRequest request;
    public final EditorKey mapKey;

    public final Context context;

    /**
     * The starting value for the per-page marker weight, lowered in onResponse.
     */
    public float batchScale = 2;

    /**
     * A single listener attached to each tracked marker and detached when the marker leaves.
     */
    public Marker.InvalidationListener markerListener = new MarkerStateChangeListener(this);
    /**
     * Written from the marker tasks' worker threads and read by getPlacemark.
     */
    public final ConcurrentHashMap<Marker, Placemark> placemarksByMarker = new ConcurrentHashMap<>();

    /**
     * Creates new PlacemarkMarkerManager.  PlacemarkMarkerManager manages the state of a placemark
     * and its map marker.
     *
     * @param context the context used to build placemark markers.
     * @param mapKey the EditorKey of the map which the manager loads placemarks from.
     * @param callback the callback used to communicate status and information with MapView.
     * @param autoUpdate whether the manager starts loading and showing placemarks right away.
     * @param key the EditorKey of a single placemark to load instead of the whole map, or null.
     */
    public PlacemarkMarkerManager(Context context, EditorKey mapKey, MapManagerCallback callback, boolean autoUpdate, EditorKey key) {
        this.callback = callback;
        this.mapKey = mapKey;
        this.context = context;
        this.live = autoUpdate;
        // A non-null key selects a single-placemark request whose app key is the key's
        // grandparent; otherwise every placemark of mapKey is requested page by page.
        request = key != null ? new PlacemarkRequest.Builder()
                                    .setPlacemarkID(key.getId())
                                    .setAppKey(key.getParent().getParent())
                                    .setErrorListener(this)
                                    .setListener(new PlacemarkResponseListener(this))
                                    .build() :
                                    new PlacemarksRequest.Builder()
                                    .setMapKey(mapKey)
                                    .setListener(this)
                                    .setErrorListener(this)
                                    .build();
        // Without auto-update, nothing loads until setAutoUpdate(true) is called.
        if (live)
            startPlacemarkRequest();
    }

    public static void removeTransactionsFor(PlacemarkMarkerManager manager, Transaction.Listener listener) {
        manager.removeListenerTransactions(listener);
    }

    private void removeListenerTransactions(Transaction.Listener listener) {
        // CopyOnWriteArrayList iterates over a snapshot, so removing entries inside the loop is
        // allowed.
        for (Transaction t : pendingTransactions) {

            if (t.getListener().equals(listener))
                pendingTransactions.remove(t);
        }
        // Once every page is built and the last pending transaction is gone, the update stage ends
        // and the load is reported finished.
        if (pagesStatus.isDone() && updateStatus.isRunning() && pendingTransactions.size() <= 0) {
            updateStatus.finish();
            callback.onLoadFinished(mapKey);
        }
    }

    private void queueDeferredTransaction(Transaction transaction) {
        // Unlike queueTransaction, this sends the transaction whatever the live flag; transactions
        // with no markers are ignored.
        if (transaction.getMarkers() != null && transaction.getMarkers().length > 0) {
            if (mapReadyStatus.isDone()) {
                callback.onTransactionReady(transaction);
            } else {
                deferredTransactions.add(transaction);
            }
        }
    }

    private void queueTransaction(Transaction transaction) {
        if (transaction.getMarkers() != null && transaction.getMarkers().length > 0) {
            // With the map ready, the update stage starts even when live is false, and then the
            // transaction is neither sent nor kept.
            if (mapReadyStatus.isDone()) {
                if(!updateStatus.isStarted())
                    updateStatus.start();
                if (live)
                    callback.onTransactionReady(transaction);
            } else {
                pendingTransactions.add(transaction);
            }
        }
    }

    private void startPlacemarkRequest() {
        // Makes the request one-shot, so later calls, including those from setAutoUpdate, do
        // nothing.
        if (!requestStatus.isStarted()) {
            requestStatus.start();
            request.sendRequest();
            callback.onLoadStarted(mapKey);
        }
    }

    private void onMarkerTaskComplete(PlacemarkMarkerTask task, ArrayList<Marker> markers) {
        markerTasks.remove(task);
        if (markers.size() > 0) {
            callback.onMarkersAdded(mapKey, markers);
            this.markers.addAll(markers);
            for(Marker m : markers) {
                m.addInvalidationListener(markerListener);
            }
            // The completion listener removes this transaction from pending if it was queued
            // there.
            queueTransaction(new Transaction.Builder()
                    .addMarkers(markers)
                    .setListener(new TransactionCompletionListener(this))
                    .build());
        }

        // When the final page's last task is done, the pages stage finishes and the callback gets
        // a snapshot of all loaded markers.
        if (requestStatus.isDone() && markerTasks.size() <= 0) {
            pagesStatus.finish();
            callback.onMarkersLoaded(mapKey, new ArrayList<>(this.markers));
            // With no pending work and no update started, for example when no markers were made,
            // the load is reported finished at once.
            if (pendingTransactions.size() <= 0 && !updateStatus.isStarted()) {
                updateStatus.start();
                updateStatus.finish();
                callback.onLoadFinished(mapKey);
            }
            // An empty final batch after earlier transactions started the update also ends the
            // load.
            if (markers.size() <= 0 && updateStatus.isRunning()) {
                updateStatus.finish();
                callback.onLoadFinished(mapKey);
            }
        }
    }

    /**
     * Marks the map ready and flushes the deferred transactions; when live, it also replays the
     * pending ones once.
     */
    public void onMapLoaded() {
        mapReadyStatus.finish();

        for (Transaction t : deferredTransactions)
            callback.onTransactionReady(t);
        deferredTransactions.clear();
        if (live) {
            if (!updateStatus.isStarted()) {

                // Pending transactions are sent but kept, so their completion listeners can remove
                // them and end the update stage.
                for(Transaction t : pendingTransactions)
                    callback.onTransactionReady(t);
                updateStatus.start();
            }
            // While live, the finish is reported here only if the update already completed, and
            // otherwise later by removeListenerTransactions. When not live, it is reported at
            // once.
            if (!updateStatus.isDone()) return;
        }
        callback.onLoadFinished(mapKey);
    }

    public Placemark getPlacemark(Marker marker) {
        return placemarksByMarker == null ? null : placemarksByMarker.get(marker);
    }

    /**
     * Cancels whichever stages are still running and sends a single onLoadCancelled if any stage
     * was cancelled.
     */
    public void cancelAll() {
        boolean canceled = false;
        if (requestStatus.isRunning()) {
            request.cancel();
            requestStatus.cancel();
            canceled = true;
        }

        if (pagesStatus.isRunning()) {
            for (PlacemarkMarkerTask task : markerTasks)
                task.cancel(true);

            markerTasks.clear();
            pagesStatus.cancel();
            canceled = true;
        }

        if (updateStatus.isRunning()) {
            updateStatus.cancel();
            pendingTransactions.clear();
            canceled = true;
        }

        if (canceled && callback != null)
            callback.onLoadCancelled(mapKey);
    }

    /**
     * The status flags are left unchanged, so the request is not started again after clearing.
     */
    public void clear() {

        for (PlacemarkMarkerTask task : markerTasks)
            task.cancel(true);

        markerTasks.clear();
        placemarks.clear();
        for(Marker m : markers)
            m.removeInvalidationListener(markerListener);
        markers.clear();
        for(Marker m : addedMarkers)
            m.removeInvalidationListener(markerListener);
        addedMarkers.clear();
        placemarksByMarker.clear();
        callback.onCleared();
        pendingTransactions.clear();
    }

    /**
     * Each call sends every added marker so far, not only the new ones, as one UPDATE; empty input
     * does nothing.
     */
    public void addMarkers(Collection<Marker> markers) {
        if (markers.size() > 0) {
            addedMarkers.addAll(markers);
            for(Marker m : markers)
                m.addInvalidationListener(markerListener);
            queueDeferredTransaction(new Transaction.Builder()
                    .setType(Transaction.Type.UPDATE)
                    .addMarkers(addedMarkers)
                    .build());
        }

    }

    /**
     * REMOVE detaches each marker and removes it from both lists and the placemark map, while
     * other types adopt unknown markers as added ones. The transaction is then forwarded as given.
     */
    public void applyTransaction(Transaction t) {
        if (t.getMarkers() != null && t.getMarkers().length > 0) {

            for(Marker m : t.getMarkers()) {
                if (t.getType() == Transaction.Type.REMOVE) {
                    if (addedMarkers.contains(m)) {
                        m.removeInvalidationListener(markerListener);
                        addedMarkers.remove(m);
                    }
                    if (markers.contains(m)) {
                        m.removeInvalidationListener(markerListener);
                        markers.remove(m);
                    }

                    if (placemarksByMarker.containsKey(m))
                        placemarksByMarker.remove(m);
                } else {

                    if (!addedMarkers.contains(m) && !markers.contains(m)) {
                        addedMarkers.add(m);
                        m.addInvalidationListener(markerListener);
                    }
                }
            }

            queueDeferredTransaction(t);
        }

    }

    public void removeAddedMarkers() {
        if (addedMarkers.size() > 0) {
            // Sent straight to the callback, even before the map is ready.
            callback.onTransactionReady(new Transaction.Builder()
                    .setType(Transaction.Type.REMOVE)
                    .addMarkers(addedMarkers)
                    .build());
            for(Marker m : addedMarkers)
                m.removeInvalidationListener(markerListener);
            addedMarkers.clear();
        }
    }

    /**
     * Turning it on starts the request if it never started. Once pages are done, all loaded
     * markers are shown with UPDATE or hidden with REMOVE.
     */
    public void setAutoUpdate(boolean autoUpdate) {
        live = autoUpdate;
        if (autoUpdate)
            startPlacemarkRequest();

        if (pagesStatus.isDone() && markers.size() > 0) {
            callback.onTransactionReady(new Transaction.Builder()
                    .addMarkers(markers)
                    .setType(autoUpdate ? Transaction.Type.UPDATE : Transaction.Type.REMOVE)
                    .build());
        }
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Placemark> getPlacemarks() {
        return new ArrayList<>(placemarks);
    }

    public List<Marker> getAddedMarkers() {
        return new ArrayList<>(addedMarkers);
    }

    @Override
    public void onResponse(List<Placemark> placemarks) {
        if (!pagesStatus.isStarted())
            pagesStatus.start();
        if (placemarks != null && placemarks.size() > 0) {
            this.placemarks.addAll(placemarks);
            PlacemarkMarkerTask task = new PlacemarkMarkerTask();
            // Decrements, then assigns: with batchScale at 2 the task gets 1.9, the next page gets
            // 1.8, and once batchScale is not above 1 each page gets 1.
            task.setScale(batchScale > 1 ? batchScale -= .1f : 1f);
            markerTasks.add(task);
            task.execute(placemarks.toArray(new Placemark[placemarks.size()]));
            if (request.isLastPage())
                requestStatus.finish();
        } else {
            // A null or empty page ends the request, as when the single-placemark request gets no
            // placemark.
            requestStatus.finish();
            // If tasks are still running, onMarkerTaskComplete does this finishing instead.
            if (markerTasks.size() <= 0) {
                pagesStatus.finish();
                callback.onMarkersLoaded(mapKey, new ArrayList<>(markers));
                if (!updateStatus.isStarted()) {
                    updateStatus.start();
                    updateStatus.finish();
                }
                // Before the map is ready, onMapLoaded reports the finish instead.
                if (mapReadyStatus.isDone() && updateStatus.isDone())
                    callback.onLoadFinished(mapKey);
            }
        }
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onError(Throwable error) {
        // Only the request stage is marked as failed.
        requestStatus.error(error);
        callback.onLoadError(mapKey, error);
    }
}
