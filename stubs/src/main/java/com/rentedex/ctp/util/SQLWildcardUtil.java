/* Stand-in for the platform's LIKE wildcard helpers: only the members this module calls. */
package com.rentedex.ctp.util;

/**
 * LIKE patterns for the database (MariaDB/MySQL): the escape character is the backslash, MySQL's default, so a LIKE
 * needs no ESCAPE clause.
 */
public final class SQLWildcardUtil {

    private SQLWildcardUtil() {
    }

    /** The text with the backslash and the LIKE wildcards % and _ escaped, to match literally; null stays null. */
    public static String escape(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder b = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' || c == '%' || c == '_') {
                b.append('\\');
            }
            b.append(c);
        }
        return b.toString();
    }

    /** The ESCAPE clause to put after a LIKE: none, the backslash being the default. */
    public static String setEscapeCharacter() {
        return " ";
    }

    /** The column in lower case, for a case-insensitive LIKE. */
    public static String likeLowerCase(String column) {
        return "lower(" + column + ")";
    }
}
