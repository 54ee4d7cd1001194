package support.collection;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mapa en orden de acceso que descarta la entrada usada hace mas tiempo al pasar de MAX_SIZE.
 */
public class LruMap<K, V> extends LinkedHashMap<K, V> {

    private static final int MAX_SIZE = 256;

    public LruMap() {
        super(16, 0.75f, true);
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
        return size() > MAX_SIZE;
    }
}
