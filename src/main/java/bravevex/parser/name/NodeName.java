/*
 * Checks that nonterminal names follow Java identifier rules and gives a name value semantics over
 * two parts, an optional text name and an optional RangeSet. equals and hashCode both use the
 * pair, and toString prints the text name if there is one and the range set otherwise.
 */
package bravevex.parser.name;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import bravevex.parser.util.RangeSet;

public class NodeName {

    /**
     * Filled once in the static block and wrapped unmodifiable, so no caller can add to it.
     */
    private static final Set<String> RESERVED;

    private RangeSet ranges;

    private String name;

    static {
        Set<String> set = new HashSet<String>();
        set.add("_start");
        RESERVED = Collections.unmodifiableSet(set);
    }

    /**
     * 检查非终结符的命名
     */
    public static boolean isValidName(String name) {
        // An empty name is rejected before codePointAt(0), which would otherwise throw; a null
        // name throws NullPointerException here.
        if (name.length() == 0) {
            return false;
        }
        int codePoint = name.codePointAt(0);
        if (!Character.isJavaIdentifierStart(codePoint)) {
            return false;
        }
        // Steps by code point width so a surrogate pair counts as one character; for example
        // "expr_1" passes, "1expr" fails the start check and "a-b" fails at '-'.
        for (int i = Character.charCount(codePoint); i < name.length(); i += Character
            .charCount(codePoint)) {
            codePoint = name.codePointAt(i);
            if (!Character.isJavaIdentifierPart(codePoint)) {
                return false;
            }
        }
        return true;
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
        NodeName other = (NodeName) obj;
        // Two names are equal only when both the range sets and the text names match, with null
        // matching only null.
        if (ranges == null) {
            if (other.ranges != null) {
                return false;
            }
        } else if (!ranges.equals(other.ranges)) {
            return false;
        }
        if (name == null) {
            if (other.name != null) {
                return false;
            }
        } else if (!name.equals(other.name)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Mixes the same two fields that equals compares, so equal names always hash alike.
        result = prime * result + ((ranges == null) ? 0 : ranges.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /**
     * 非终结符转字符串
     */
    @Override
    public String toString() {
        // The text name wins when set; otherwise the range set's text is used, and with both null
        // this throws NullPointerException.
        if (name != null) {
            return name;
        }
        return ranges.toString();
    }

}
