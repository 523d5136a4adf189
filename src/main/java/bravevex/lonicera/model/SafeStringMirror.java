/*
 * Reverses a string and reflects each char within its own range: c becomes max + min − c. max and
 * min are the highest and lowest chars outside surrogate pairs. Surrogate pairs are moved as a
 * unit in high-then-low order and are not reflected. When a reflected value would fall in the
 * surrogate range, the original char is written instead, so the reflection never creates a
 * surrogate. Null and empty input are returned as they are.
 */
package bravevex.lonicera.model;

public class SafeStringMirror {
    public String mirror(String origString) {
        if (origString == null || "".equals(origString)) {
            return origString;
        }

        int max = 0;
        int min = 65535;
        for (int i = 0; i <= origString.length() - 1; i++) {
            char c = origString.charAt(i);
            if (Character.isHighSurrogate(c) && i + 1 < origString.length() && Character.isLowSurrogate(origString.charAt(i + 1))) {
                i++;
                continue;
            }

            // Example: in "aab", min is 'a' and max is 'b'. Reversed it is "baa", and the
            // reflection swaps a and b, giving "abb".
            max = Math.max(max, c);
            min = Math.min(min, c);
        }

        char[] result = new char[origString.length()];
        int rIndex = 0;
        // A pair fills two slots and uses up two input chars, so i and rIndex stay in step and the
        // array is filled exactly.
        for (int i = origString.length() - 1; i >= 0 && rIndex < result.length; i--, rIndex++) {
            char c = origString.charAt(i);
            // The high surrogate is written before the low one, so the reversed pair is still a
            // valid code point.
            if (Character.isLowSurrogate(c) && i - 1 >= 0 && Character.isHighSurrogate(origString.charAt(i - 1))) {
                result[rIndex] = origString.charAt(i - 1);
                rIndex++;
                result[rIndex] = c;
                i--;
            } else {
                char mirror = (char) (max + min - c);
                if (Character.isHighSurrogate(mirror) || Character.isLowSurrogate(mirror)) {
                    result[rIndex] = c;
                } else {
                    result[rIndex] = mirror;
                }
            }
        }
        return new String(result);
    }
}
