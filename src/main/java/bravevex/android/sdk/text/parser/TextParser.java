/*
 * Splits a format-like string into a doubly linked list of tokens, can then cut out every run of
 * 'y' or 'd' symbols together with the nearby dividers, spaces and modifiers, and rebuilds the
 * text. The constructor classifies each starting character and reads one token with a regex.
 * removeToken picks the first and last tokens of the span to drop with findPrevCandidate and
 * findNextCandidate, and joinNeighbors unlinks everything in between. For example, collapsing Y
 * turns "yyyy-MM-dd" into "MM-dd", and collapsing D turns it into "yyyy-MM".
 */
package bravevex.android.sdk.text.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 文本解析器
 *
 */
public class TextParser {

    /**
     * head and tail are null together when the list is empty, which getText reports as null.
     */
    private Token head = null;
    private Token tail = null;

    public TextParser(String text) {
        StringCursor cursor = new StringCursor(text);
        while (cursor.hasMore()) {
            char ch = (char) cursor.current();
            Token.TokenType type = null;
            String pattern = "";
            // Every branch's pattern matches at least the current character, so each pass appends
            // one token and advances the cursor, which ends the loop. A letter token is a run of
            // one repeated letter, so "yyyyMM" gives [yyyy][MM].
            if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z') {
                //标识符，包括 a-z,A-Z
                type = Token.TokenType.SYMBOL;
                pattern = "^([a-zA-Z])\\1*";
            } else if (ch == ' ') {
                //空格
                type = Token.TokenType.SPACE;
                pattern = "^ +";
            } else if (ch == '\'') {
                //修饰符
                type = Token.TokenType.MODIFIER;
                // A quoted run up to and including the closing quote, or to the end of the text if
                // the quote is never closed.
                pattern = "^'[^']*'?";
            } else if (ch < 0x80) {
                //分割符
                type = Token.TokenType.DIVIDER;
                // (?s) lets the dot match line breaks too, so any other ASCII character becomes a
                // one-character divider.
                pattern = "(?s)^.";
            } else {
                // A run of non-ASCII characters, such as CJK text between fields, is treated the
                // same way as quoted text.
                type = Token.TokenType.MODIFIER;
                pattern = "^[^\\x00-\\x7f]+";
            }
            readToken(cursor, type, pattern);
        }
    }

    /**
     * @param token 待删除标记
     */
    private void removeToken(Token token) {
        // The span from prev to next always contains token, so each call shrinks the list and the
        // collapse loops end.
        Token prev = findPrevCandidate(token);
        Token next = findNextCandidate(token);
        joinNeighbors(prev, next);
    }

    /**
     * 链接 left 和 right 相邻的元素
     */
    private void joinNeighbors(Token left, Token right) {
        // Unlinks left through right inclusive and requires that left is not after right. head and
        // tail move when the span touches an end of the list. The removed tokens keep their own
        // links.
        Token prev = left.prev;
        Token next = right.next;
        if (prev == null) {
            head = next;
            if (head != null) {
                head.prev = null;
            }
            if (next == null) {
                tail = null;
            }
        } else {
            prev.next = next;
            if (next != null) {
                next.prev = prev;
            } else {
                tail = prev;
            }
        }
    }

    /**
     * 利用正则，从cursor中读入一个token添加链表
     * 注意：cursor的游标不一定会前进，如果regex没有匹配的字符段
     *
     * @param cursor 待预读字符
     */
    private void readToken(StringCursor cursor, Token.TokenType type, String regex) {
        // Matches against the rest of the text, and the ^ in each pattern anchors the match at the
        // cursor. The token's start and end are offsets into the original text, with end
        // exclusive.
        Pattern pattern = Pattern.compile(regex);
        Matcher m = pattern.matcher(cursor.remaining());
        if (m.find()) {
            String matchedText = m.group(0);
            if (matchedText == null) {
                return;
            }
            Token token = new Token(type, matchedText, cursor.getPosition(),
                    cursor.getPosition() + matchedText.length());
            appendToken(token);
            cursor.advance(matchedText.length());
        }
    }

    /**
     * 找到待移除区间的起始元素
     * 1.如果该元素的左边没有Symbol了，那么前面的多余格式字符直接移除
     * 2.如果该元素的左边有divider，那么移除它剩余的格式字符
     */
    private Token findPrevCandidate(Token token) {
        if (!token.hasPrev()) {
            //没有前面的元素
            return token;
        }

        //左边没有Symbol了，删掉前面全部的格式字符
        if (!token.hasLeftSymbol()) {
            return head;
        }

        //自己是一个Symbol
        //找到第一个左divider
        Token divider = token.findPrevDivider();
        // Here a divider has only spaces or modifiers between it and token. If token is the last
        // symbol, the divider goes too: removing dd from "yyyy-MM-dd" drops "-dd".
        if (divider != null) {
            if (!token.hasRightSymbol()) {
                return divider;
            }
            //token.hasSymbol
            // hasLeftSymbol and hasRightSymbol are both true
            // divider in the middle
            //divider      token
            //|  left modifier  |
            Token leftModifier = token.findLeftModifier();
            if (leftModifier != null) {
                return leftModifier;
            }
            return token;
        }

        // 左边没有divider
        Token neighborModifier = token.findLeftModifier();

        // When fewer symbols carry a modifier on the right than on the left, token takes its left
        // modifier with it. If token is the last symbol, one space before that modifier goes as
        // well.
        if (neighborModifier != null && !this.hasMoreSymbols()) {
            if (token.hasRightSymbol() || neighborModifier.prev == null || !neighborModifier.prev.isSpace()) {
                return neighborModifier;
            }
            // 移除左边一个空格和modifier
            return neighborModifier.prev;
        }

        // remove one space
        if (!token.hasRightSymbol() && token.prev != null && token.prev.isSpace()) {
            return token.prev;
        }
        return token;
    }

    /**
     * 找到待移除区间的结束元素
     */
    private Token findNextCandidate(Token token) {
        if (!token.hasNext()) {
            return token;
        }
        // It have confuse symbols at the end of string
        if (!token.hasRightSymbol()) {
            // Only non-symbol tokens follow, so all of them, down to tail, are removed.
            return this.tail;
        }

        // If have a next divider, collapse all neighbor tokens
        Token divider = token.findNextDivider();
        if (divider != null) {
            // One space after the divider is removed too, so collapsing Y in "yyyy- MM" leaves
            // "MM" rather than " MM".
            if (divider.next != null && divider.next.isSpace()) {
                return divider.next;
            }
            return divider;
        }

        // hasRightSymbol is true
        //divider      token
        //|-------------|
        Token neighborModifier = token.findRightModifier();
        // This mirrors the left side: when right modifiers are at least as common as left ones,
        // token takes the modifier after it and one space beyond. For "yyyy年MM月dd日", removing yyyy
        // also drops 年.
        if (neighborModifier != null && this.hasMoreSymbols()) {
            if (neighborModifier.next != null && neighborModifier.next.isSpace()) {
                return neighborModifier.next;
            }
            return neighborModifier;
        }
        if (token.next != null && token.next.isSpace()) {
            return token.next;
        }

        return token;
    }

    private void appendToken(Token token) {
        if (head == null) {
            head = token;
            head.prev = null;
            head.next = null;
            token = head;
        } else {
            tail.next = token;
            token.prev = tail;
        }
        tail = token;
    }

    /**
     * 判断右侧有modifier的Symbol数是否不少于左侧有modifier的Symbol数
     */
    private boolean hasMoreSymbols() {
        // Visits only symbols, stepping with findRightSymbol; a modifier counts even with spaces
        // between it and the symbol. For "yyyy年MM月dd日" the right count is 3 and the left count is
        // 2, so the result is true.
        Token cursor = head;
        int leftModifyCount = 0, rightModifyCount = 0;
        while (cursor != null) {
            if (cursor.isSymbol()) {
                if (cursor.hasLeftModifier()) {
                    leftModifyCount++;
                }
                if (cursor.hasRightModifier()) {
                    rightModifyCount++;
                }
            }
            cursor = cursor.findRightSymbol();
        }
        return rightModifyCount >= leftModifyCount;
    }

    private Token findFirstYSymbol() {
        Token cursor = head;
        while (cursor != null) {
            if (cursor.isYSymbol()) {
                return cursor;
            }
            cursor = cursor.next;
        }
        return null;
    }

    private Token findFirstDSymbol() {
        Token cursor = head;
        while (cursor != null) {
            if (cursor.isDSymbol()) {
                return cursor;
            }
            cursor = cursor.next;
        }
        return null;
    }

    /**
     * Removes Y symbols one at a time and rescans from head after each removal, because a removal
     * can unlink neighbouring tokens. "yyyy年MM月dd日" becomes "MM月dd日".
     */
    public void collapseYTokens() {
        while (true) {
            Token token = findFirstYSymbol();
            if (token == null) {
                break;
            }
            removeToken(token);
        }
    }

    public void collapseDTokens() {
        while (true) {
            Token token = findFirstDSymbol();
            if (token == null) {
                break;
            }
            removeToken(token);
        }
    }

    /**
     * Returns null rather than an empty string when every token was removed or the input was empty
     * or null.
     */
    public String getText() {
        if (head == null) {
            return null;
        }
        StringBuilder buff = new StringBuilder();
        Token cursor = head;
        while (cursor != null) {
            buff.append(cursor.text);
            cursor = cursor.next;
        }
        return buff.toString();
    }

    /**
     * Debug form that shows each token in brackets, followed by a space.
     */
    public String toString() {
        if (head == null) {
            return null;
        }
        StringBuilder buff = new StringBuilder();
        Token cursor = head;
        while (cursor != null) {
            buff.append(cursor.toString() + " ");
            cursor = cursor.next;
        }
        return buff.toString();
    }

}
