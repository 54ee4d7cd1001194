/*
 * Hands one stored marker transaction to the native map library when run, then requests a redraw
 * so the committed change appears.
 */
package com.valrorio.meridian.maprender;

import com.valrorio.meridian.maps.Transaction;

public class CommitTransactionTask implements Runnable {
    public final Transaction transaction;
    public final GLTextureMapView view;

    public CommitTransactionTask(GLTextureMapView view, Transaction transaction) {
        this.view = view;
        this.transaction = transaction;
    }

    @Override
    public void run() {
        MapJNILib.commitTransaction(transaction);
        view.requestRender();
    }
}
