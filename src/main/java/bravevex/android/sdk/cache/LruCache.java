package bravevex.android.sdk.cache;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A memory cache holding at most maxSize units, as measured by sizeOf. When a put goes over
 * that, the entries used least recently are dropped first.
 */
public class LruCache<K, V> {

    private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true);

    private final long maxSize;

    private long size;

    public LruCache(long maxSize) {
        if (maxSize <= 0) {
            throw new IllegalArgumentException("maxSize must>0.");
        }
        this.maxSize = maxSize;
    }

    /**
     * Size of one entry in the units of maxSize; one per entry unless a subclass measures it.
     */
    protected long sizeOf(K key, V value) {
        return 1;
    }

    /**
     * A hit makes the entry the most recently used one.
     */
    public synchronized V get(K key) {
        return map.get(key);
    }

    /**
     * Returns the value the key had before, then trims the cache to maxSize.
     */
    public synchronized V put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException("key or value is null.");
        }
        size += sizeOf(key, value);
        V previous = map.put(key, value);
        if (previous != null) {
            size -= sizeOf(key, previous);
        }
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<K, V> eldest = it.next();
            size -= sizeOf(eldest.getKey(), eldest.getValue());
            it.remove();
        }
        return previous;
    }
}
