/*
 * Inclusive range of code points that can be decoded from two int fields and printed as one
 * character or as "start-end". The constructor orders the bounds, so start never exceeds end.
 */
package bravevex.parser.util;

import java.io.Serializable;

/**
 * 字符范围
 */
public class CharRange implements Serializable, Codec {

    /**
     * Reads start then end; reversed input is still accepted because the constructor sorts the
     * two.
     */
    public static Decoder<CharRange> CODEC = new Decoder<CharRange>() {
        @Override
        public CharRange decode(FieldReader reader) {
            int start = reader.readInt();
            int end = reader.readInt();
            return new CharRange(start, end);
        }
    };

    public int start;
    public int end;

    public CharRange(int start, int end) {
        // For example (9,3) becomes start 3, end 9.
        this.start = Math.min(start, end);
        this.end = Math.max(start, end);
    }

    /**
     * Printable code points appear as themselves, supplementary ones included; others appear as
     * their number between percent signs, for example a tab becomes "%9%".
     */
    private String formatChar(int c) {
        if (isPrintable(c)) {
            return String.valueOf(Character.toChars(c));
        }
        return "%" + String.valueOf(c) + "%";
    }

    /**
     * Control, format, surrogate, unassigned and separator types count as unprintable, so even a
     * space prints as "%32%".
     */
    private boolean isPrintable(int c) {
        int type = Character.getType(c);
        return !(type == Character.CONTROL || type == Character.FORMAT
            || type == Character.SURROGATE || type == Character.UNASSIGNED
            || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR
            || type == Character.SPACE_SEPARATOR);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        CharRange other = (CharRange) obj;
        if (end != other.end) {
            return false;
        }
        if (start != other.start) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Uses the same two fields as equals.
        result = prime * result + end;
        result = prime * result + start;
        return result;
    }

    @Override
    public String toString() {
        // A one-character range prints just that character.
        if (start == end) {
            return formatChar(start);
        }
        return formatChar(start) + "-" + formatChar(end);
    }
}
