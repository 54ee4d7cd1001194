package com.valrorio.meridian.maps;

import com.valrorio.meridian.maprender.TextureProvider;
import com.valrorio.meridian.maps.MapInfo.ZoomLevel;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for markers placed on the map. Position is in Meridian pixel coordinates and anchor is a
 * fraction of the image size. Subclasses supply the image through getBitmap().
 */
public abstract class Marker extends TextureProvider {

    /**
     * An object conforming to this interface is notified when a {@code Marker} has been invalidated.
     */
    public interface InvalidationListener {
        /**
         * needsQuadRevalidation is passed through unchanged from invalidate(boolean); invalidate()
         * always sends false.
         */
        public void onMarkerInvalidated(Marker marker, boolean needsQuadRevalidation);
    }

    public enum CollisionType
    {
        DEFAULT(0),
        MATCHING_WEIGHT(1);

        public int value;
        private CollisionType(int value) {
            this.value = value;
        }
        public int getValue() {
            return this.value;
        }
    }

    /**
     * tap listener for {@link Marker} objects added to a {@link MapView}.
     */
    public interface MarkerListener {
        /**
         * Indicates that a {@link Marker} has been tapped
         *
         * @param marker the Marker that was tapped
         */
        void onMarkerTapped(Marker marker);
    }

    /**
     * The anchor and position arrays are final and their setters write in place, so arrays
     * returned by the getters stay live. Writing into them moves the marker without any setter
     * running.
     */
    public final float[] anchor = new float[2]; // {x,y} in [0,1] coords - for instance, {0.5,1.0} means a pin with the image centered horizontally and the bottom anchored to position.
    public final float[] position = new float[2]; // {x,y} in meridian px coords
    public String name; // also used as the callout title.
    public String details; // used as callout details.
    public boolean showCallout = true;
    public boolean collision = true;
    public CollisionType collisionCondition = CollisionType.DEFAULT;
    /**
     * The defaults span the whole range from WORLD to ATOM, so a new marker is not limited by
     * zoom.
     */
    public ZoomLevel minZoomLevel = ZoomLevel.ZOOM_LEVEL_WORLD; // min zoom level at which this marker becomes visible
    public ZoomLevel maxZoomLevel = ZoomLevel.ZOOM_LEVEL_ATOM;
    public boolean scaleFixedToMap = false;
    public boolean rotationFixedToMap = false;
    
    public MarkerListener listener = null;
    /**
     * Duplicates are allowed, so a listener added twice is notified twice per invalidate() call.
     */
    public List<InvalidationListener> invalidationListeners;

    /**
     * Set the weight of this {@code Marker}.
     *
     * @param newWeight the new weight value
     */
    public void setWeight(float newWeight)
    {
        weight = newWeight;
    }

    /**
     * Get the weight of this marker.
     */
    public float getWeight()
    {
        return weight;
    }
    
    /**
     * The constructors always overwrite this with their weight argument; the shorter constructors
     * pass 1.0.
     */
    public float weight = 1.0f;
    public float xScale = 1.0f;
    public float yScale = 1.0f;
    public float alpha = 1.0f;
    
    /**
     * create a default marker anchored in the center at position (x, y) on the map
     */
    public Marker(float x, float y) {
        // The anchor 0.5, 0.5 centres the image on the position.
        this(x, y, 0.5f, 0.5f);
    }

    /**
     * create a marker anchored at (ax, ay) relative to the image size (0,0 is the top-left of the image, 0.5,0.5 is the center, 1,1 is the bottom/right) at position (x, y) on the map
     */
    public Marker(float x, float y, float ax, float ay) {
        this(x, y, ax, ay, 1.0f);
    }

    /**
     * create a marker anchored at (ax, ay) relative to the image size (0,0 is the top-left of the image, 0.5,0.5 is the center, 1,1 is the bottom/right) at position (x, y) on the map
     * and with the given weight.
     */
    public Marker(float x, float y, float ax, float ay, float weight) {
        // None of the setters called below notify listeners, so no invalidation fires during
        // construction.
        invalidationListeners = new ArrayList<InvalidationListener>();
        setPosition(x, y);
        setAnchor(ax, ay);
        setWeight(weight);
    }
    
    public void addInvalidationListener(InvalidationListener listener){
    	invalidationListeners.add(listener);
    }
    
    public void removeInvalidationListener(InvalidationListener listener){
    	// This removes only the first matching registration.
    	invalidationListeners.remove(listener);
    }

    /**
     * This returns true for every marker unless a subclass overrides it.
     */
    public boolean canBeSelected() {
        return true;
    }
    
    /**
     * Get the alpha
     * @return alpha
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * Get the marker's anchor, which specifies an anchor point with respect to the image.
     *
     * The first value is the horizontal distance from the left of the image in the range [0,1], with 0 being the left edge, 1 being the right edge, and 0.5 being horizontally centered.
     * The second value is the vertical distance from the top of the image in the range [0,1], with 0 being the top edge, 1 being the bottom edge, and 0.5 being vertically centered.
     * 
     * @return Return a two element array containing the values [horizontal, vertical].
     */
    public float[] getAnchor() {
        return anchor;
    }

    /**
     * Get the title (name) to display for the marker in the callout.
     * @return Title of the marker.
     */
    public String getCalloutTitle() {
        // The callout title comes from getName(), so overriding getName() changes both.
        return getName();
    }

    /**
     * Get the detail data (subtitle) to display for the marker in the callout.
     * @return Detail data of the marker.
     */
    public String getCalloutDetails() {
        return getDetails();
    }

    public boolean getCollision() {
        return collision;
    }

    public CollisionType getCollisionCondition() {
        return collisionCondition;
    }

    public String getDetails() {
        return details;
    }

    /**
     * Get the max zoom level.
     * @return Max zoom level for marker to be visible.
     */
    public ZoomLevel getMaxZoomLevel() {
        return maxZoomLevel;
    }

    /**
     * Get the min zoom level.
     * @return Min zoom level for marker to be visible.
     */
    public ZoomLevel getMinZoomLevel() {
        return minZoomLevel;
    }

    /**
     * Get name of the marker.
     * @return Name of the marker.
     */
    public String getName() {
        return name;
    }

    /**
     * Get the unanchored coordinates in Meridian pixel space of the marker.
     *
     * The first value is the horizontal position of the marker (0 is left edge of the map).
     * The second value is the vertical position of the marker (0 is top edge of the map).
     * 
     * @return Return a two element array containing the values [x, y].
     */
    public float[] getPosition() {
        return position;
    }

    public boolean getRotationFixedToMap() {
        return rotationFixedToMap;
    }

    public boolean getScaleFixedToMap() {
        return scaleFixedToMap;
    }

    /**
     * Get the horizontal scale of the marker
     * @return X scale of the marker
     */
    public float getXScale() {
        return xScale;
    }

    /**
     * Get the vertical scale of the marker
     * @return Y scale of the marker
     */
    public float getYScale() {
        return yScale;
    }

    /**
     * This is the common case, with no quad revalidation requested.
     */
    public void invalidate() {
        invalidate(false);
    }
    
    // Notifies every registered invalidation listener.
    public void invalidate(boolean needsQuadRevalidation) {
    	// This iterates the live ArrayList. A listener that adds or removes listeners inside its
    	// callback makes the iterator throw ConcurrentModificationException.
    	for(InvalidationListener listener : invalidationListeners){
    		listener.onMarkerInvalidated(this, needsQuadRevalidation);
    	}
    }

    /**
     * told that the marker has been tapped
     */
    public void onTapped() {
        // Without a listener, a tap has no effect here.
        if (listener != null)
            listener.onMarkerTapped(this);
    }

    /**
     * Set alpha (use this for animation)
     * @param a 0.0f is transparent, 1.0f is opaque
     */
    public void setAlpha(float a) {
        // Like the other setters, this only stores the value. No invalidation listener is
        // notified.
        alpha = a;
    }

    /**
     * Set the anchor for the marker.
     * 
     * @param ax Horizontal anchor relative to the image width.
     * @param ay Vertical anchor relative to the image height.
     */
    public void setAnchor(float ax, float ay) {
        // Values are stored as given, with no clamping to [0,1].
        anchor[0] = ax;
        anchor[1] = ay;
    }

    public void setCollision(boolean b) {
        collision = b;
    }

    public void setCollisionCondition(CollisionType c) {
        collisionCondition = c;
    }

    public void setDetails(String newDetails) {
        details = newDetails;
    }

    public void setListener(MarkerListener l) {
        listener = l;
    }

    public void setMaxZoomLevel(ZoomLevel maxZoomLevel) {
        this.maxZoomLevel = maxZoomLevel;
    }

    public void setMinZoomLevel(ZoomLevel minZoomLevel) {
        this.minZoomLevel = minZoomLevel;
    }

    public void setName(String newName) {
        name = newName;
    }

    /**
     * Set the position of the marker.
     * 
     * @param px X position in Meridian pixel coordinates.
     * @param py Y position in Meridian pixel coordinates.
     */
    public void setPosition(float px, float py) {
        position[0] = px;
        position[1] = py;
    }

    public void setRotationFixedToMap(boolean rotationFixedToMap) {
        this.rotationFixedToMap = rotationFixedToMap;
    }

    public void setScaleFixedToMap(boolean scaleFixedToMap) {
        this.scaleFixedToMap = scaleFixedToMap;
    }

    /**
     * Register whether or not the info window should appear when the marker is tapped.
     * @param showsCallout True to show window
     */
    public void setShowsCallout(boolean showsCallout) {
        showCallout = showsCallout;
    }

    public boolean showsCallout() {
        return showCallout;
    }

    /**
     * Return if a pin marker should be displayed for the Marker.
     */
    public boolean showsPinMarker() {
        return true;
    }

    // scale values should be > 0, 1 is unscaled
    // values less than 1 are shrinks, values greater than 1 are enlargements.
    public void setXScale(float scale) {
        // The value is not validated here.
        xScale = scale;
    }

    public void setYScale(float scale) {
        yScale = scale;
    }
}
