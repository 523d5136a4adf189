/*
 * Creates and checks a 16-byte prefix in which each even-indexed byte from index 2 to 14 equals
 * the XOR of the two bytes before it.
 */
package bravevex.android.sdk.net;

import java.security.SecureRandom;

/**
 * 用于验证包的校验
 */
public class PacketChecksum {
    private static SecureRandom random = new SecureRandom();

    /**
     * 验证校验数据
     */
    public static boolean verify(byte[] data, int start, int length) {
        if (start < 0 || length < 0 || length > data.length - start) {
            return false;
        }

        // A datagram must carry at least one byte after the 16-byte prefix.
        if (length <= 16) {
            return false;
        }

        // For example, 0x0F and 0x03 at indexes 0 and 1 require 0x0C at index 2; the odd-indexed
        // bytes stay random and are not checked.
        for (int i = start + 2; i < start + 16; i += 2) {
            byte odd = data[i - 1];
            byte even = data[i - 2];
            if (data[i] != (byte) (odd ^ even)) {
                return false;
            }
        }

        return true;
    }

    public static byte[] sign() {
        byte[] salt = randomBytes(16);
        for (int i = 2; i < salt.length; i += 2) {
            salt[i] = (byte) (salt[i - 1] ^ salt[i - 2]);
        }
        return salt;
    }

    private static byte[] randomBytes(int length) {
        byte[] result = new byte[length];
        random.nextBytes(result);
        return result;
    }

}
