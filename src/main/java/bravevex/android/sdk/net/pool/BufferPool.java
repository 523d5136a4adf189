package bravevex.android.sdk.net.pool;

/**
 * Buffer pool API.
 */
public interface BufferPool {
    /**
     * Release the chunk into the pool. The chunk must have been previously
     * acquired from this pool. The caller should ensure that no references
     * to the chunk that has been released are still held.
     * If the buffer pool includes more than max value, the chunk is discarded.
     *
     * @param chunk To be released
     */
    void release(Chunk chunk);

    /**
     * Retrieves the next available buffer, allocating a new one if necessary.
     *
     * @return A chunk from the pool
     */
    Chunk acquire();

    /**
     * Discards all held data
     */
    void clear();
}
