package com.rentedex.cap4.form.util;

/**
 * String helpers of the form module: padded numbers of table names, indentation, joins.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /** The number left-padded with zeros to {@code width} digits (e.g. 12, 4 -> "0012"). */
    public static String getFieldNumByCount(long num, int width) {
        // A number longer than width is returned whole, not cut: 12345 with width 4 gives "12345".
        StringBuilder sb = new StringBuilder(String.valueOf(num));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        return sb.toString();
    }

    /** {@code count} full-width spaces (indentation of tree names in lists). */
    public static String space(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // U+3000 is the ideographic (full-width) space; each counts as one char, so count 3
            // gives a string of length 3.
            sb.append('\u3000');
        }
        return sb.toString();
    }

    /** The numbers comma separated (e.g. for an SQL IN list). */
    public static String arrayToString(int[] values) {
        StringBuilder sb = new StringBuilder();
        // A null array gives "", the same as an empty one.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(values[i]);
            }
        }
        return sb.toString();
    }

    /** The strings joined with the separator (null entries left out). */
    public static String arrayToString(String[] values, String separator) {
        StringBuilder sb = new StringBuilder();
        if (values != null) {
            for (String v : values) {
                if (v == null) {
                    continue;
                }
                // The separator goes only between kept entries, so {"a", null, "b"} with "," gives
                // "a,b" and never starts with a separator.
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(v);
            }
        }
        return sb.toString();
    }

    /** The text with the last occurrence of {@code target} replaced. */
    public static String replaceLast(String text, String target, String replacement) {
        // An empty target would match at the end of the text, so the text is returned unchanged
        // instead.
        if (text == null || target == null || target.isEmpty()) {
            return text;
        }
        int i = text.lastIndexOf(target);
        if (i < 0) {
            return text;
        }
        // A null replacement deletes the match: ("a.b.c", ".", null) gives "a.bc".
        return text.substring(0, i) + (replacement == null ? "" : replacement) + text.substring(i + target.length());
    }

    /** The strings comma separated. */
    public static String arrayToString(String[] values) {
        return arrayToString(values, ",");
    }
}
