package bravevex.android.sdk.net.pool;

/**
 * A simple buffer pool.
 */
public class SimpleBufferPool extends AbstractBufferPool {

    /**
     * Buffer pool length.
     */
    private int count = 0;

    /**
     * Head of single chain list.
     */
    private Chunk head = null;

    public SimpleBufferPool(int chunkSize, int maxPoolSize) {
        super(chunkSize, maxPoolSize);
    }

    /**
     * Release the chunk to the buffer.
     * If the buffer pool includes more than max value, the chunk is discarded.
     *
     * @param chunk release the chunk.
     */
    @Override
    public void release(Chunk chunk) {
        // Released chunks are pushed at the head. Once count reaches getMaxPoolSize(), no more are
        // kept.
        synchronized (this) {
            if (count < getMaxPoolSize()) {
                chunk.next = head;
                head = chunk;
                count++;
            } //else discard it
        }
    }

    /**
     * Acquire a buffer from the pool.
     * If not available, then allocates a chunk.
     *
     * @return a chunk from the pool or a newly allocated one
     */
    @Override
    public Chunk acquire() {
        // Chunks come back in LIFO order. next is cleared so a handed-out chunk keeps no reference
        // into the list.
        synchronized (this) {
            if (head != null) {
                Chunk buffer = head;
                head = head.next;
                buffer.next = null;
                count--;
                return buffer;
            }
        }

        // Allocation happens outside the lock, and a new chunk does not change count.
        return new Chunk(getChunkSize());
    }

    /**
     * Discards all held data.
     */
    @Override
    public void clear() {
        // Only retained chunks are dropped. Chunks already handed out can still be released
        // afterwards.
        synchronized (this) {
            head = null;
            count = 0;
        }
    }
}
