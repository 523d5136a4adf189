/*
 * Reverses RollingXorEncoder. Each byte is XORed with the low 8 bits of checksum + position +
 * blockCount, and the state then advances exactly as the encoder's does. State carries across
 * calls, so a fresh decoder must receive the encoder's output bytes in the same order; how they
 * are split between calls does not matter.
 */
package bravevex.lonicera.util2;

/**
 * 滚动异或解密
 */
public class RollingXorDecoder {
    /**
     * 校验和
     */
    private volatile long checksum = 0L;

    /**
     * 位置
     */
    private volatile long position = 0L;

    /**
     * 块计数
     */
    private volatile long blockCount = 0L;


    public synchronized byte[] decode(byte[] encodedData, int offset, int length) {
        if (encodedData == null) {
            return null;
        }
        // An empty array returns an empty result and leaves the state unchanged.
        if (encodedData.length <= 0) {
            return new byte[encodedData.length];
        }
        if (offset < 0 || length > (encodedData.length - offset) || length < 0) {
            throw new IllegalArgumentException("Bad arguments");
        }
        byte[] decodedData = new byte[length];
        int out = 0;
        for (int in = offset; in < (offset + length) && out < decodedData.length; in++, out++) {
            decodedData[out] = (byte) (encodedData[in] ^ (this.checksum + this.position + this.blockCount));
            // Adds the encoded input byte, which is the same value the encoder adds from its
            // output, so both states stay equal byte for byte. Bytes are sign-extended when added.
            this.checksum += encodedData[in];
            this.position += 1L;
            // blockCount goes up once every 10 bytes processed, counted over all calls on this
            // instance.
            if (this.position % 10 == 0) {
                this.blockCount += 1L;
            }
        }
        return decodedData;
    }
}
