/*
 * Helpers for comparing, hashing and defaulting values where null is an allowed input.
 */
package bravevex.lonicera.util2;

import java.util.Arrays;

/**
 * 对象比较与哈希
 */
public class ObjectUtils {

    /**
     * 两者都为null或equals时相等
     */
    public static boolean isEqual(Object a, Object b) {
        // a == b covers both arguments being null, and equals runs only on a non-null a, so null
        // never throws here.
        return a == b || (a != null && a.equals(b));
    }

    public static int hash(Object... values) {
        // Arrays.hashCode depends on element order, and a null element counts as 0.
        return Arrays.hashCode(values);
    }

    public static String valueOrDefault(String value, String defaultValue) {
        // Only null is replaced by the default; an empty string is returned as it is.
        return value != null ? value : defaultValue;
    }
}
