/*
 * Treats both null and the empty string as empty.
 */
package bravevex.android.sdk.net;

public class StringUtils {
    public static boolean isEmpty(final String value) {
        return value == null || "".equals(value);
    }
}
