/*
 * Null-safe equality and varargs hashing helpers; equal is true for two nulls.
 */
package bravevex.parser.util;

import java.util.Arrays;

public final class Hashes {

    public static int hash(Object... objects) {
        return Arrays.hashCode(objects);
    }

    public static boolean equal(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }
}
