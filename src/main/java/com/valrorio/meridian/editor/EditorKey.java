package com.valrorio.meridian.editor;

import java.io.Serializable;

/**
 * Identifies an object of the Meridian editor: an app (location), a map of that app, or a
 * placemark of that map. Each key holds its parent, so a placemark key leads to its map and app.
 */
public class EditorKey implements Serializable {

    public final String id;
    public final EditorKey parent;

    /**
     * Creates an app key.
     */
    public EditorKey(String id) {
        this(id, null);
    }

    public EditorKey(String id, EditorKey parent) {
        this.id = id;
        this.parent = parent;
    }

    public static EditorKey forApp(String appId) {
        return new EditorKey(appId);
    }

    public static EditorKey forMap(String mapId, String appId) {
        return new EditorKey(mapId, forApp(appId));
    }

    public static EditorKey forPlacemark(String placemarkId, EditorKey mapKey) {
        return new EditorKey(placemarkId, mapKey);
    }

    public String getId() {
        return id;
    }

    public EditorKey getParent() {
        return parent;
    }

    /**
     * Two keys are equal when their ids and their parents are.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EditorKey)) return false;
        EditorKey other = (EditorKey) o;
        return (id == null ? other.id == null : id.equals(other.id))
                && (parent == null ? other.parent == null : parent.equals(other.parent));
    }

    @Override
    public int hashCode() {
        return 31 * (id == null ? 0 : id.hashCode()) + (parent == null ? 0 : parent.hashCode());
    }

    @Override
    public String toString() {
        return parent == null ? id : parent + "/" + id;
    }
}
