/*
 * Describes one batch operation on a set of markers: its type (UPDATE by default), an animation
 * duration, an optional listener and a process-wide id. A Builder fills a new Transaction through
 * the static accessors and returns that same instance from build. Builder calls made after build
 * therefore still change the transaction that was handed out.
 */
package com.valrorio.meridian.maps;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Transaction
{
  /**
   * Shared by all instances and incremented atomically, so ids start at 1 and stay distinct even
   * when transactions are created concurrently.
   */
  public static AtomicLong idCounter = new AtomicLong(0);


  // Types //

  public interface Listener
  {
    void onTransactionComplete();

    void onTransactionAnimationComplete();

    void onTransactionCanceled();

    void onTransactionFailed();
  }

  public enum Type
  {
    UPDATE,
    REMOVE,
    INVALIDATE
  }


  // Builder //

  public static class Builder
  {
    public final Transaction transaction;

    public Builder()
    {
      transaction = new Transaction();
    }

    public Builder addMarker(Marker marker)
    {
      markersOf(transaction).add(marker);
      return this;
    }

    public Builder addMarkers(Collection<Marker> markers)
    {
      markersOf(transaction).addAll(markers);
      return this;
    }

    public Transaction build()
    {
      return transaction;
    }

    public long getSize()
    {
      return markersOf(transaction).size();
    }

    public Builder setAnimated(boolean animated)
    {
      // Enabling animation keeps a positive duration and otherwise restores 500, while disabling
      // sets 0; e.g. setAnimationDuration(-1) followed by setAnimated(true) gives 500.
      setDurationOf(transaction, animated
        ? (durationOf(transaction) <= 0 ? 500L : durationOf(transaction))
        : 0L);
      return this;
    }

    public Builder setAnimationDuration(long duration)
    {
      setDurationOf(transaction, duration);
      return this;
    }

    public Builder setListener(Listener listener)
    {
      setListenerOf(transaction, listener);
      return this;
    }

    public Builder setType(Type type)
    {
      setTypeOf(transaction, type);
      return this;
    }
  }


  // Fields //

  // default animation duration
  public long animationDuration = 500L;

  public final List<Marker> markers = new ArrayList<>();

  public Type type = Type.UPDATE;

  public final long transactionId = idCounter.incrementAndGet();

  public Listener listener;


  // Constructor //

  public Transaction() {}


  // Properties //

  public static long durationOf(Transaction transaction)
  {
    return transaction.animationDuration;
  }

  public static long setDurationOf(Transaction transaction, long duration)
  {
    return transaction.animationDuration = duration;
  }

  /**
   * Returns the transaction's own list, so the builder's adds go straight into it.
   */
  public static List markersOf(Transaction transaction) { return transaction.markers; }

  public static Listener setListenerOf(Transaction transaction, Listener listener) { return transaction.listener = listener; }

  public static Type setTypeOf(Transaction transaction, Type type) { return transaction.type = type; }


  // Methods //

  public long getAnimationDuration()
  {
    return animationDuration;
  }

  public long getId()
  {
    return transactionId;
  }

  public Listener getListener()
  {
    return listener;
  }

  public Marker[] getMarkers() {
    // An empty transaction returns null rather than an empty array; otherwise the result is a new
    // array, separate from the list.
    if (markers.size() <= 0) {
      return null;
    }

    Marker[] markerArray = new Marker[markers.size()];
    markers.toArray(markerArray);
    return markerArray;
  }

  public Type getType()
  {
    return type;
  }

  public boolean isAnimated()
  {
    // Only a duration above zero counts as animated; zero or a negative value set through
    // setAnimationDuration does not.
    return animationDuration > 0;
  }
}
