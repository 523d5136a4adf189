package bravevex.parser.util;

/**
 * Pads text with spaces to a fixed width, for the text drawings of trees and tables.
 */
public class Padding {

    /**
     * Centers text in width columns; an odd leftover space goes to the right. Text as wide as or
     * wider than width comes back unchanged.
     */
    public static String center(String text, int width) {
        int space = width - text.length();
        if (space <= 0) {
            return text;
        }
        int left = space / 2;
        return repeat(" ", left) + text + repeat(" ", space - left);
    }

    /**
     * Left-aligns text in width columns.
     */
    public static String pad(String text, int width) {
        return text + repeat(" ", width - text.length());
    }

    /**
     * text repeated count times; no times for a count below one.
     */
    public static String repeat(String text, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
        return builder.toString();
    }
}
