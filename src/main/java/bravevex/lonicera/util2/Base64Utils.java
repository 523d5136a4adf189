/*
 * Thin wrappers over Android's Base64 in DEFAULT mode, whose encoded output contains line breaks.
 */
package bravevex.lonicera.util2;

import android.util.Base64;

public class Base64Utils {

    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.DEFAULT);
    }

    public static byte[] decode(String base64) {
        return Base64.decode(base64, Base64.DEFAULT);
    }
}
