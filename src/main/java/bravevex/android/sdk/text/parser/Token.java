/*
 * A node of the parser's doubly linked token list, holding its type, matched text and offsets,
 * plus helpers that walk the links to find nearby tokens of a given kind. The walkers differ in
 * what they may skip. Divider searches pass over spaces and modifiers but stop at a symbol.
 * Modifier searches pass over spaces only. Symbol searches pass over everything. Each returns null
 * when the list ends first.
 */
package bravevex.android.sdk.text.parser;

/**
 * 字符序列标记
 *
 */
public class Token {

    // 前一个Token
    public Token prev = null;
    // 后一个Token
    public Token next = null;
    public final TokenType type;
    public final String text;
    /**
     * start and end are offsets into the parsed text; end is exclusive.
     */
    public final int start;
    public final int end;

    public Token(TokenType type, String text, int start, int end) {
        this.type = type;
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public boolean hasPrev() {
        return this.prev != null;
    }

    public boolean hasNext() {
        return this.next != null;
    }

    /**
     * Finds the nearest divider to the left with no symbol in between. For MM in "yyyy- 'x'MM" it
     * returns "-", but for MM in "yyyyMM" it returns null.
     */
    public Token findPrevDivider() {
        Token cursor = this;
        while (cursor != null) {
            if (cursor.prev == null) {
                return null;
            } else if (cursor.prev.isDivider()) {
                return cursor.prev;
            } else if (cursor.prev.isSymbol()) {
                return null;
            }
            cursor = cursor.prev;
        }
        return null;
    }

    public Token findNextDivider() {
        Token cursor = this;
        while (cursor != null) {
            if (cursor.next == null) {
                return null;
            } else if (cursor.next.isDivider()) {
                return cursor.next;
            } else if (cursor.next.isSymbol()) {
                return null;
            }
            cursor = cursor.next;
        }
        return null;
    }

    public boolean hasLeftModifier() {
        return findLeftModifier() == null ? false : true;
    }

    /**
     * Only spaces may lie in between; reaching a divider or symbol first gives null. So in "'x'
     * MM", MM finds 'x', but in "'x'-MM" it does not.
     */
    public Token findLeftModifier() {
        Token cursor = this;
        while (cursor != null) {
            if (cursor.prev == null) {
                return null;
            } else if (cursor.prev.isModifier()) {
                return cursor.prev;
            } else if (!cursor.prev.isSpace()) {
                return null;
            }
            cursor = cursor.prev;
        }
        return null;
    }

    public boolean hasRightModifier() {
        return findRightModifier() == null ? false : true;
    }

    public Token findRightModifier() {
        Token cursor = this;
        while (cursor != null) {
            if (cursor.next == null) {
                return null;
            } else if (cursor.next.isModifier()) {
                return cursor.next;
            } else if (!cursor.next.isSpace()) {
                return null;
            }
            cursor = cursor.next;
        }
        return null;
    }

    public boolean hasLeftSymbol() {
        return findLeftSymbol() == null ? false : true;
    }

    /**
     * Skips every non-symbol token, so it tells whether any symbol exists anywhere to the left.
     */
    public Token findLeftSymbol() {
        Token cursor = this;
        while (cursor != null) {
            if (cursor.prev == null) {
                return null;
            } else if (cursor.prev.isSymbol()) {
                return cursor.prev;
            }
            cursor = cursor.prev;
        }
        return null;
    }

    public boolean hasRightSymbol() {
        return findRightSymbol() == null ? false : true;
    }

    /**
     * hasMoreSymbols uses this to step from one symbol to the next.
     */
    public Token findRightSymbol() {
        Token cursor = this;
        while (cursor != null) {
            if (cursor.next == null) {
                return null;
            } else if (cursor.next.isSymbol()) {
                return cursor.next;
            }
            cursor = cursor.next;
        }
        return null;
    }

    public boolean isSymbol() {
        return type == TokenType.SYMBOL;
    }

    public boolean isDivider() {
        return type == TokenType.DIVIDER;
    }

    public boolean isModifier() {
        return type == TokenType.MODIFIER;
    }

    public boolean isSpace() {
        return type == TokenType.SPACE;
    }

    /**
     * True for a symbol made only of lowercase 'y', such as "yy" or "yyyy"; an uppercase "Y" does
     * not qualify.
     */
    public boolean isYSymbol() {
        if (type != TokenType.SYMBOL) {
            return false;
        }
        if (text == null) {
            return false;
        }
        if ("".equalsIgnoreCase(text)) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != 'y') {
                return false;
            }
        }
        return true;
    }

    /**
     * The same test with lowercase 'd', so "dd" matches but "DD" does not.
     */
    public boolean isDSymbol() {
        if (type != TokenType.SYMBOL) {
            return false;
        }
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != 'd') {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        return "[" + text + "]";
    }

    /**
     * TextParser assigns SYMBOL to letter runs, SPACE to space runs, DIVIDER to single other ASCII
     * characters, and MODIFIER to quoted or non-ASCII text.
     */
    public enum TokenType {
        SYMBOL, SPACE, DIVIDER, MODIFIER
    }

}
