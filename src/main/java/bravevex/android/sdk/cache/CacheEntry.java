package bravevex.android.sdk.cache;

/**
 * One value of a {@link DiskCache}: the bytes stored under a key.
 */
public class CacheEntry {

    private final String key;

    private final byte[] data;

    public CacheEntry(String key, byte[] data) {
        this.key = key;
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
