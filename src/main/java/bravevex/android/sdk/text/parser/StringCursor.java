/*
 * Steps through a string for the parser. It reports the current char as an int, or -1 past the
 * end, and clamps moves to the string's bounds; a null source behaves as an empty one.
 */
package bravevex.android.sdk.text.parser;

/**
 * 字符缓存
 *
 */
public class StringCursor {

    private final String source;

    private int position = 0;

    private final int length;

    public StringCursor(String source) {
        this.source = source;
        if (source == null) {
            length = 0;
        } else {
            length = source.length();
        }
    }

    public int current() {
        if (position >= length) {
            return -1;
        }
        return source.charAt(position);
    }

    /**
     * Moves by the requested amount, clamped to stay inside the string, and returns the actual
     * move. Example: on "abc" at position 1, advance(5) moves 2 to the end and returns 2. Once at
     * the end it returns 0 even for a negative request.
     */
    public long advance(long length) {
        if (position >= this.length) {
            return 0;
        }

        length = Math.min(this.length - position, length);
        length = Math.max(-position, length);
        position += length;
        return length;
    }

    public boolean hasMore() {
        return position < length;
    }

    public int getPosition() {
        return position;
    }

    public String remaining() {
        return source.substring(position);
    }
}
