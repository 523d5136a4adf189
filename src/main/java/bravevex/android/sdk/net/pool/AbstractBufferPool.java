package bravevex.android.sdk.net.pool;

/**
 * Abstract pool of fixed-size buffers.
 */
public abstract class AbstractBufferPool implements BufferPool {
    private final int chunkSize;
    private final int maxPoolSize;

    /**
     * Both limits must be positive. chunkSize is the size of every chunk the pool allocates.
     * maxPoolSize caps only how many released chunks are kept, not how many can be out at once.
     */
    public AbstractBufferPool(int chunkSize, int maxPoolSize) {
        if (chunkSize <= 0) {
            throw new IllegalArgumentException("chunkSize must >0");
        }
        if (maxPoolSize <= 0) {
            throw new IllegalArgumentException("maxPoolSize must >0");
        }
        this.chunkSize = chunkSize;
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * Get the fixed size of these buffer chunks.
     *
     * @return The chunk size.
     */
    public int getChunkSize() {
        return chunkSize;
    }

    /**
     * Get the maximum number of chunks the pool will maintain.
     *
     * @return The maximum number of chunks kept in the pool.
     */
    public int getMaxPoolSize() {
        return maxPoolSize;
    }
}
