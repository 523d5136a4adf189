/*
 * Encodes byte ranges by XORing each byte with the low 8 bits of checksum + position + blockCount,
 * and keeps that state on the instance. checksum adds each encoded byte, position counts bytes,
 * and blockCount goes up every 10 bytes. Output can only be decoded by a RollingXorDecoder that
 * starts fresh and is given all of this encoder's output in order. Methods are synchronized, so
 * concurrent callers share one interleaved stream.
 */
package bravevex.lonicera.util2;

/**
 * 滚动异或加密
 * 同一个实例连续加密时状态会延续，因此相同的明文每次加密得到的密文都不一样。
 */
public class RollingXorEncoder {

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

    /**
     * 加密数据段
     *
     * @param rawData 原数据
     * @param offset  数据的偏移位置
     * @param length  数据的长度
     */
    public synchronized byte[] encode(byte[] rawData, int offset, int length) {
        if (rawData == null) {
            return null;
        }
        if (rawData.length <= 0) {
            return new byte[rawData.length];
        }
        // The offset must be 0 or more, and offset + length must not run past the array.
        if (offset < 0 || length > (rawData.length - offset) || length < 0) {
            throw new IllegalArgumentException("Bad arguments");
        }
        byte[] encodedData = new byte[length];
        int out = 0;
        for (int in = offset; in < (offset + length) && out < encodedData.length; in++, out++) {
            // Only the low 8 bits of the long sum survive the cast. On a fresh instance the key is
            // 0, so the first byte is left unchanged; the second key is that byte plus 1.
            encodedData[out] = (byte) (rawData[in] ^ (this.checksum + this.position + this.blockCount));
            // Adds the encoded (signed) byte, not the raw one, because the encoded byte is the
            // only value the decoder can see.
            this.checksum += encodedData[out];
            this.position += 1L;
            if (this.position % 10 == 0) {
                this.blockCount += 1L;
            }
        }
        return encodedData;

    }

}
