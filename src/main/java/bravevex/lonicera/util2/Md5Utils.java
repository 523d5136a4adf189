/*
 * Computes the MD5 of a byte array as 32 uppercase hex characters. It uses one MessageDigest
 * created in the static initializer and holds that object's lock for each use, because a single
 * digest object cannot serve two threads at once.
 */
package bravevex.lonicera.util2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5
 */
public class Md5Utils {
    private static MessageDigest digest;

    private static String toHex(byte[] bytes) {
        final String HEX_DIGITS = "0123456789ABCDEF";
        StringBuilder ret = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble is written first; the mask after the shift removes sign extension
            // for negative bytes, so 0xAB gives "AB".
            ret.append(HEX_DIGITS.charAt((bytes[i] >> 4) & 0x0f));
            ret.append(HEX_DIGITS.charAt(bytes[i] & 0x0f));
        }

        return ret.toString();
    }

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public static String md5(byte[] data) {
        byte[] intBytes;
        synchronized (digest) {
            // Reset clears any partial input before hashing, so the result depends only on `data`.
            digest.reset();
            intBytes = digest.digest(data);
        }
        String md5 = toHex(intBytes);
        return md5;
    }

}
