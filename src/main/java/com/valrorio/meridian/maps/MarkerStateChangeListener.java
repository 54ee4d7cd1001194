package com.valrorio.meridian.maps;

public class MarkerStateChangeListener implements Marker.InvalidationListener {

    public final PlacemarkMarkerManager manager;

    /**
     * Marker listener that turns marker invalidations into transactions.
     * @param manager the PlacemarkMarkerManager to apply transactions to.
     */
    public MarkerStateChangeListener(PlacemarkMarkerManager manager) { this.manager = manager; }

    @Override
    public void onMarkerInvalidated(Marker marker, boolean recycled) {
        // Recycled markers give INVALIDATE, others UPDATE; never animated.
        Transaction t = new Transaction.Builder()
                .addMarker(marker)
                .setType(recycled ? Transaction.Type.INVALIDATE : Transaction.Type.UPDATE)
                .setAnimated(false)
                .build();
        // Sent straight to the callback, bypassing the pending and deferred queues.
        manager.callback.onTransactionReady(t);
    }
}
