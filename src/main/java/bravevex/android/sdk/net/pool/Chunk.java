/*
 * Fixed-length byte block, at least one byte long, that a buffer pool chains into a singly linked
 * free list through next.
 */
package bravevex.android.sdk.net.pool;

/**
 * A simple data block.
 */
public class Chunk {
    Chunk next = null;
    private byte[] data;

    public Chunk(int length) {
        if (length <= 0) {
            throw new IllegalArgumentException("length must >0");
        }
        data = new byte[length];
    }

    public byte[] getData() {
        return data;
    }

    public int getLength() {
        return data.length;
    }
}
