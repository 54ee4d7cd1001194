/*
 * Wraps a set of markers in one marker that draws nothing, cannot be selected and shows no
 * callout, and turns a server collision response into map transactions. Each wrapped marker is
 * paired with a highlight marker that replaceMarker sets later. buildTransactions parses collision
 * sets of highlight ids and keeps cluster groups whose id lists still match. It removes the others
 * and builds a clustered marker at the average position of each new set's found highlights.
 * buildResetTransactions removes every cluster and highlight and restores each wrapped marker's
 * alpha as recorded when it was paired.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HighlightedMarkers extends Marker {
	/**
	 * Holds one entry per marker given to the constructor, in that order. Each highlight starts as
	 * null until replaceMarker sets it.
	 */
	public ArrayList<HighlightedMarker> highlights;
	/**
	 * Holds the clusters now shown, each with the collision id list it was built from.
	 * buildTransactions iterates this list and removes from it in the same loop, which a
	 * copy-on-write list allows.
	 */
	public CopyOnWriteArrayList<ClusterGroup> clusterGroups;
	/**
	 * Holds the uptime in milliseconds at construction. buildTransactions reads it to choose an
	 * animation length but does not reset it.
	 */
	public long lastUpdateTime;

	@Override
	public Bitmap getBitmap() {
		return null;
	}

	@Override
	public boolean canBeSelected() {
		return false;
	}

	public static class Builder {
		public ArrayList<Marker> markers;

		public Builder(ArrayList<Marker> markersToHighlight) {
			if (markersToHighlight == null) {
				throw new UnsupportedOperationException("Must pass a non-null markersToHighlight object to HighlightMarkersBuilder()");
			}

			markers = markersToHighlight;
		}

		public Builder setHighlightedMarkers(ArrayList<Marker> markers) {
			this.markers = markers;
			return this;
		}

		public HighlightedMarkers build() {
			return new HighlightedMarkers(this.markers);
		}
	}

	public HighlightedMarkers(ArrayList<Marker> markers) {
		this(markers, null);
	}

	public HighlightedMarkers(ArrayList<Marker> markers, MarkerListener listener) {
		super(-1f, -1f, 0f, 0f, 1f);

		highlights = new ArrayList<>();
		clusterGroups = new CopyOnWriteArrayList<>();

		for (Marker marker : markers) {
			highlights.add(new HighlightedMarker(marker, null));
		}

		setListener(listener);
		setShowsCallout(false);
		setCollisionCondition(CollisionType.MATCHING_WEIGHT);

		lastUpdateTime = SystemClock.uptimeMillis();
	}

	public ArrayList<HighlightedMarker> getHighlights() {
		return highlights;
	}

	public ArrayList<Transaction> buildTransactions(Context context, String responseString) {
		long animationDuration;
		// Calls made more than 125 ms after construction animate updates over 400 ms, and earlier
		// calls apply them at once. For example, a call 90 ms after creation uses a duration of 0.
		if (SystemClock.uptimeMillis() - lastUpdateTime > 125) {
			animationDuration = 400;
		} else {
			animationDuration = 0;
		}

		Transaction.Builder updateBuilder = new Transaction.Builder().setAnimationDuration(animationDuration).setType(Transaction.Type.UPDATE);
		// Removals always animate over 200 ms, whatever the update duration is.
		Transaction.Builder removeBuilder = new Transaction.Builder().setAnimationDuration(200).setType(Transaction.Type.REMOVE);
		ArrayList<Marker> shouldKeepMarkers = new ArrayList<Marker>();
		ArrayList<Transaction> out = new ArrayList<Transaction>();
		// The list is copy-on-write, so removing a matched set inside the loop below leaves that
		// loop's iterator on an unchanged snapshot.
		CopyOnWriteArrayList<ArrayList<Integer>> collisionSets = new CopyOnWriteArrayList<>();

		// A JSON error stops parsing but keeps the sets read so far, and the method carries on
		// with them. A partial or empty result therefore removes every existing cluster it does
		// not match.
		try {
			// The expected shape is an object with a log array, where each entry has a
			// collisionSets array and each set has an ids array of ints.
			JSONObject serverResponse = new JSONObject(responseString);
			JSONArray log = serverResponse.getJSONArray("log");
			for (int i = 0; i < log.length(); i++) {
				JSONArray newCollisionSets = log.getJSONObject(i).getJSONArray("collisionSets");
				for (int j = 0; j < newCollisionSets.length(); j++) {
					ArrayList<Integer> collisionSetIds = new ArrayList<>();
					JSONArray ids = newCollisionSets.getJSONObject(j).getJSONArray("ids");

					for (int k = 0; k < ids.length(); k++) {
						collisionSetIds.add(ids.getInt(k));
					}

					collisionSets.add(collisionSetIds);
				}
			}
		} catch (JSONException e) {
		}

		Iterator<ArrayList<Integer>> collisionSetIterator;
		Iterator<ClusterGroup> existingSetIterator;

		existingSetIterator = clusterGroups.iterator();
		while (existingSetIterator.hasNext()) {
			ClusterGroup cg = existingSetIterator.next();
			boolean preserve = false;

			collisionSetIterator = collisionSets.iterator();
			while (collisionSetIterator.hasNext()) {
				ArrayList<Integer> c = collisionSetIterator.next();
				// Matching uses list equality, so the same ids in a different order count as a
				// different set. A matched set is taken out of collisionSets so it is not rebuilt
				// below.
				if (cg.getIds().equals(c)) {
					collisionSets.remove(c);
					preserve = true;
					break;
				}
			}

			// An unmatched cluster is queued for removal, and its clustered markers are queued to
			// be shown again at full alpha unless a new set below claims them.
			if (!preserve) {
				removeBuilder.addMarker(cg.getMarker());
				shouldKeepMarkers.addAll(cg.getMarker().getClusteredMarkers());
				clusterGroups.remove(cg);
			}
		}


		// Only sets with no surviving cluster remain at this point, and each becomes a new
		// clustered marker.
		for (ArrayList<Integer> collisionSetIds : collisionSets) {
			ArrayList<Marker> clusterMarkers = new ArrayList<>();
			float[] centerPosition = new float[]{0f, 0f};
			int markersNotFound = 0;

			ids_loop:
			for (int id : collisionSetIds) {
				// Ids are matched against highlight markers, not wrapped markers. A found
				// highlight is hidden with alpha 0 and dropped from the list of markers to show
				// again.
				for (HighlightedMarker m : highlights) {
					Marker highlight = m.getHighlight();
					if (highlight.getId() == id) {
						highlight.setAlpha(0f);
						updateBuilder.addMarker(highlight);

						centerPosition[0] += highlight.getPosition()[0];
						centerPosition[1] += highlight.getPosition()[1];

						clusterMarkers.add(highlight);
						shouldKeepMarkers.remove(highlight);

						continue ids_loop;
					}
				}

				// Ids with no matching highlight are counted so the average below divides only by
				// the markers actually found.
				markersNotFound++;
			}

			// A set none of whose ids is found gets no cluster.
			if (clusterMarkers.isEmpty()) {
				continue;
			}

			// The centre is the mean of the found highlights only. For ids [4, 7, 9] with 9
			// missing and highlights at x 10 and 30, x is 40 / (3 - 1) = 20. Empty sets were
			// skipped above, so the divisor is at least 1.
			centerPosition[0] = centerPosition[0] / (collisionSetIds.size() - markersNotFound);
			centerPosition[1] = centerPosition[1] / (collisionSetIds.size() - markersNotFound);

			ClusteredMarker cm = new ClusteredMarker.Builder(context, this, clusterMarkers)
					.setPosition(centerPosition[0], centerPosition[1])
					.build();

			updateBuilder.addMarker(cm);
			// The id list is stored with the cluster so the next call can tell whether this
			// cluster survives.
			clusterGroups.add(new ClusterGroup(cm, collisionSetIds));
		}


		// These markers came from removed clusters and were not claimed by a new set, so they
		// become visible again.
		for (Marker marker : shouldKeepMarkers) {
			marker.setAlpha(1f);
			updateBuilder.addMarker(marker);
		}

		// The method always returns two transactions, update first and then remove, even when
		// either one has no markers.
		out.add(updateBuilder.build());
		out.add(removeBuilder.build());

		return out;
	}

	/**
	 * Sets the highlight on every entry whose wrapped marker is this exact instance, compared by
	 * identity and not by equals.
	 */
	public void replaceMarker(Marker newHighlight, Marker marker) {
		for (HighlightedMarker m : highlights) {
			if (m.getMarker() == marker) {
				m.setHighlight(newHighlight);
			}
		}
	}

	/**
	 * Both transactions run with no animation. The update restores each wrapped marker's alpha as
	 * captured at pairing, and the remove takes away every cluster and every highlight.
	 */
	public ArrayList<Transaction> buildResetTransactions() {
		Transaction.Builder updateBuilder = new Transaction.Builder().setAnimationDuration(0).setType(Transaction.Type.UPDATE);
		Transaction.Builder removeBuilder = new Transaction.Builder().setAnimationDuration(0).setType(Transaction.Type.REMOVE);
		ArrayList<Transaction> out = new ArrayList<Transaction>();

		for (ClusterGroup cg : clusterGroups) {
			removeBuilder.addMarker(cg.getMarker());
		}

		for (HighlightedMarker m : highlights) {
			removeBuilder.addMarker(m.getHighlight());

			Marker marker = m.getMarker();
			marker.setAlpha(m.getAlpha());
			updateBuilder.addMarker(marker);
		}

		out.add(updateBuilder.build());
		out.add(removeBuilder.build());

		return out;
	}

	public boolean containsHighlightedMarker(Marker m) {
		for (HighlightedMarker hm : highlights) {
			if (hm.getHighlight() == m) {
				return true;
			}
		}

		return false;
	}

	public boolean containsMarker(Marker m) {
		for (HighlightedMarker hm : highlights) {
			if (hm.getMarker() == m) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Maps a highlight back to its wrapped marker by identity, and returns null when no entry
	 * holds that highlight.
	 */
	public Marker markerForHighlightedMarker(Marker m) {
		for (HighlightedMarker hm : highlights) {
			if (hm.getHighlight() == m) {
				return hm.getMarker();
			}
		}

		return null;
	}

	/**
	 * Pairs a wrapped marker with its highlight. The wrapped marker's alpha is kept as it was at
	 * pairing so buildResetTransactions can set it back.
	 */
	public class HighlightedMarker {
		public Marker marker;
		public Marker highlight;
		public float alpha;

		public HighlightedMarker(Marker marker, Marker highlight) {
			this.marker = marker;
			this.highlight = highlight;
			this.alpha = marker.getAlpha();
		}

		public Marker getMarker() {
			return marker;
		}

		public Marker setHighlight(Marker highlight) {
			this.highlight = highlight;
			return this.highlight;
		}

		public Marker getHighlight() {
			return highlight;
		}

		public float getAlpha () { return alpha; }
	}

	/**
	 * Pairs a clustered marker with the collision id list that produced it. buildTransactions
	 * compares that list with new sets to decide whether the cluster stays.
	 */
	public class ClusterGroup {
		public ClusteredMarker marker;
		public ArrayList<Integer> ids;

		public ClusterGroup(ClusteredMarker marker, ArrayList<Integer> ids) {
			this.marker = marker;
			this.ids = ids;
		}

		public ArrayList<Integer> getIds() {
			return ids;
		}

		public ClusteredMarker getMarker() {
			return marker;
		}
	}
}
