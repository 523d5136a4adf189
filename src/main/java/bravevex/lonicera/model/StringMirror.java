/*
 * Reverses a string and reflects each char as max + min − c, where max and min are the highest and
 * lowest chars outside surrogate pairs. Surrogate pairs are moved as a unit in high-then-low
 * order. Null and empty input are returned as they are. Unlike SafeStringMirror, a reflected value
 * is written even when it falls in the surrogate range.
 */
package bravevex.lonicera.model;

public class StringMirror {
    public String mirror(String origString) {
        if (origString == null || "".equals(origString)) {
            return origString;
        }

        // max starts at 0 and min at 65535, the top char value, so the first counted char sets
        // both. A string made only of surrogate pairs leaves them at those values, but then every
        // char is copied as part of a pair.
        int max = 0;
        int min = 65535;
        for (int i = 0; i <= origString.length() - 1; i++) {
            char c = origString.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < origString.length() && Character.isLowSurrogate(origString.charAt(i + 1))) {
                i++;
                continue;
            }

            max = Math.max(max, c);
            min = Math.min(min, c);
        }

        char[] result = new char[origString.length()];
        int rIndex = 0;
        for (int i = origString.length() - 1; i >= 0 && rIndex < result.length; i--, rIndex++) {
            char c = origString.charAt(i);
            if (Character.isLowSurrogate(c) && i - 1 >= 0 && Character.isHighSurrogate(origString.charAt(i - 1))) {
                result[rIndex] = origString.charAt(i - 1);
                rIndex++;
                result[rIndex] = c;
                i--;
            } else {
                // For example, with min 'a' and max 'c', 'a' becomes 'c', 'b' stays 'b', and 'c'
                // becomes 'a'.
                result[rIndex] = (char) (max + min - c);
            }
        }
        return new String(result);
    }
}
