/*
 * Copies a float array into a new array of the given length, truncating or zero-padding it.
 */
package com.yalantis.ucrop.util;

public class ArrayUtils {
    public ArrayUtils() {
    }

    public static float[] copyOf(float[] original, int newLength) {
        float[] copy = new float[newLength];
        System.arraycopy(original, 0, copy, 0, Math.min(original.length, newLength));
        return copy;
    }
}
