package com.valrorio.meridian.maps;

public class TransactionCompletionListener implements Transaction.Listener {

    public final PlacemarkMarkerManager manager;

    /**
     * Creates TransactionCompletionListener.  A Listener can be added to transaction objects, this
     * allows observation of transaction progress and outcome.  When the transaction ends, the
     * PlacemarkMarkerManager drops its pending transactions that carry this listener.
     *
     * @param manager the PlacemarkMarkerManager to update when a transaction has been completed.
     */
    public TransactionCompletionListener(PlacemarkMarkerManager manager) {
        this.manager = manager;
    }

    /**
     * Called when the transaction has completed.
     */
    @Override
    public void onTransactionComplete() {
        // Drops the pending transactions that carry this listener; once none remain and all pages
        // are done, the load is reported finished.
        PlacemarkMarkerManager.removeTransactionsFor(manager, this);
    }

    /**
     * Called when the transaction has been canceled.
     */
    @Override
    public void onTransactionCanceled() {
        // A cancelled transaction is removed exactly like a completed one.
        PlacemarkMarkerManager.removeTransactionsFor(manager, this);
    }

    /**
     * Called when the transaction has failed.
     */
    @Override
    public void onTransactionFailed() {
        // A failed transaction is also removed, so it cannot keep the load from finishing.
        PlacemarkMarkerManager.removeTransactionsFor(manager, this);
    }

    /**
     * Called when the transaction's animation is complete.
     */
    @Override
    public void onTransactionAnimationComplete() {

    }
}
