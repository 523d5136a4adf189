/*
 * Scrambles bytes in place. It splits a range into halves recursively, and each piece no longer
 * than a threshold is reflected between its own minimum and maximum and then reversed. Both steps
 * undo themselves, so scrambling the same range a second time restores it. Packet relies on this
 * for both encoding and decoding.
 */
package bravevex.android.sdk.net;

/**
 * 字节置乱器
 */
public class ByteScrambler {
    /**
     * 把字节数组进行置乱操作
     *
     * @param bytes 被置乱对象
     */
    public void scramble(byte[] bytes) {
        if (bytes == null) {
            return;
        }
        scrambleRange(bytes, 0, bytes.length);
    }

    /**
     * 把字节数组指定的一部分进行置乱操作
     *
     * @param bytes  被置乱对象
     * @param offset 置乱的偏移量
     * @param length 置乱的长度
     */
    public void scrambleRange(byte[] bytes, int offset, int length) {
        if (bytes == null) {
            return;
        }
        if (bytes.length <= 0) {
            return;
        }

        if (offset < 0 || length < 0 || length > bytes.length - offset) {
            throw new IllegalArgumentException("bytes index out of bounds.");
        }

        // The threshold is derived from the length: 300 bytes gives 300 % 127 = 46, while 254
        // bytes gives 0, which is raised to 3.
        int threshold = length % 127;
        threshold = threshold < 3 ? 3 : threshold;
        splitFlip(bytes, offset, length, threshold);
    }

    private void splitFlip(byte[] bytes, int offset, int length, int threshold) {
        if (length <= threshold) {
            flipRange(bytes, offset, length);
            return;
        }

        int right = length / 2;
        int left = length - right;

        splitFlip(bytes, offset, right, threshold);
        splitFlip(bytes, offset + left, right, threshold);
    }

    private void flipRange(byte[] bytes, int offset, int length) {
        int max = Byte.MIN_VALUE;
        int min = Byte.MAX_VALUE;
        for (int i = length - 1; i >= 0; i--) {
            max = Math.max(max, bytes[offset + i]);
            min = Math.min(min, bytes[offset + i]);
        }
        for (int i = length - 1; i >= 0; i--) {
            // Reflection keeps the piece's minimum and maximum: {1, 5, 3} becomes {5, 1, 3}, and
            // reversal then gives {3, 1, 5}.
            bytes[offset + i] = (byte) (max + min - bytes[offset + i]);
        }
        int mid = length % 2 == 0 ? length / 2 - 1 : length / 2;
        for (int i = mid; i >= 0; i--) {
            byte tmp = bytes[offset + i];
            bytes[offset + i] = bytes[offset + length - i - 1];
            bytes[offset + length - i - 1] = tmp;
        }
    }
}
