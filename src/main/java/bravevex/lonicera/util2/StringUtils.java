/*
 * Static string helpers for zero-padding numbers, escaping values for SQL literals and LIKE
 * patterns, joining lists, null-tolerant comparison and small checks on emails, file names and hex
 * text.
 */
package bravevex.lonicera.util2;

import android.text.TextUtils;

import java.util.List;

public class StringUtils {

    /**
     * Prepends zeros until the string is at least j characters long: padNumber(7, 3) gives "007",
     * and a longer number is returned as is.
     */
    public static String padNumber(int i, int j) {
        String s;
        for (s = String.valueOf(i); s.length() < j; s = (new StringBuilder()).append("0").append(s).toString()) {
        }
        return s;
    }

    public static String padNumber(long l, int i) {
        String s;
        for (s = String.valueOf(l); s.length() < i; s = (new StringBuilder()).append("0").append(s).toString()) {
        }
        return s;
    }

    public static String escapeSql(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        } else {
            // Doubling single quotes lets the value sit inside a quoted SQL literal: it's becomes
            // it''s.
            return s.replace("'", "''");
        }
    }

    public static String truncate(String s, int i) {
        if (isEmpty(s)) return s;
        if (s.length() <= i) return s;

        return s.substring(0, i);
    }

    public static <T> String join(List<T> list, String s) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            // Elements are joined by their toString, so none may be null; the separator goes only
            // between elements.
            builder.append(list.get(i).toString());
            if (!TextUtils.isEmpty(s) && i < list.size() - 1) {
                builder.append(s);
            }
        }

        return builder.toString();
    }

    /**
     * Null and the empty string count as equal here, so equalsIgnoreNull(null, "") is true.
     */
    public static boolean equalsIgnoreNull(String s, String s1) {
        if (s == s1) {
            return true;
        }
        if (s == null) {
            return "".equals(s1);
        }
        if (s1 == null) {
            return "".equals(s);
        } else {
            return s.equals(s1);
        }
    }

    public static String lastDigits(long l, int i) {
        String s = String.valueOf(l);
        if (s.length() <= i) {
            return s;
        } else {
            // Keeps the last i characters: lastDigits(123456, 4) gives "3456".
            return s.substring(-i + s.length());
        }
    }

    public static String escapeLike(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        } else {
            // "/" is doubled first so the escapes added after it aren't escaped again; each
            // wildcard, bracket and the rest then get a "/" prefix, which matches literally only
            // where the query declares "/" as its escape character.
            return s.replace("/", "//").replace("'", "''").replace("[", "/[").replace("]", "/]").replace("%", "/%").replace("&", "/&").replace("_", "/_").replace("(", "/(").replace(")", "/)");
        }
    }

    public static <T> String joinQuoted(List<T> list, String s) {
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            builder.append((new StringBuilder()).append("'").append(list.get(i).toString()).append("'").toString());
            if (!TextUtils.isEmpty(s) && i < list.size() - 1) {
                builder.append(s);
            }
        }

        return builder.toString();
    }

    public static boolean containsIgnoreCase(String s, String s1) {
        if (s == null) s = "";
        if (s1 == null) s1 = "";
        // Null on either side becomes empty, and an empty needle always matches.
        return s.toLowerCase().contains(s1.toLowerCase());
    }

    public static boolean isEmpty(String s) {
        return s == null || "".equals(s);
    }

    public static String getEmailAccount(String email) {
        if (TextUtils.isEmpty(email)) {
            return "";

        }

        int index = email.indexOf('@');
        // No "@", or one at position 0, returns the whole input; "user@host" gives "user".
        if (index <= 0) {
            return email;
        }

        return email.substring(0, index);
    }

    public static String toBoldHtml(String s) {
        return (new StringBuilder()).append("<b>").append(s).append("</b>").toString();
    }

    public static String getFileExtension(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return null;
        }
        int index = fileName.lastIndexOf('.');
        if (index < 0) {
            return null;
        }

        // Uses the last dot: "a.tar.gz" gives "gz", "name." gives an empty string, and no dot
        // gives null.
        return fileName.substring(index + 1);
    }

    public static boolean isHexString(String text) {
        if (isEmpty(text)) {
            return false;
        }

        // Only strings of at least 10 characters, all hex digits in either case, qualify.
        if (text.length() < 10) {
            return false;
        }

        final String hex = "0123456789abcdef";
        text = text.toLowerCase();
        for (int i = 0; i < text.length(); i++) {
            char itm = text.charAt(i);
            if (hex.indexOf(itm) < 0)
                return false;
        }

        return true;
    }
}
