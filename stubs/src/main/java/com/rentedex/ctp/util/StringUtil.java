/* Stand-in for the platform's string helpers: only the members this module calls. */
package com.rentedex.ctp.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.commons.lang3.StringUtils;

public final class StringUtil {

    private StringUtil() {
    }

    /** True for null, blank text and the text "null" (what String.valueOf / "" + null make of a null). */
    public static boolean checkNull(String s) {
        return s == null || s.trim().isEmpty() || "null".equals(s.trim());
    }

    /** Splits on the separator text (not a regular expression); null gives an empty array. */
    public static String[] split(String s, String separator) {
        if (s == null) {
            return new String[0];
        }
        return StringUtils.splitByWholeSeparatorPreserveAllTokens(s, separator);
    }

    /** The elements joined with ","; null gives "". */
    public static String arrayToString(String[] array) {
        if (array == null) {
            return "";
        }
        return StringUtils.join(array, ",");
    }

    /** The throwable with its stack trace, as printed. */
    public static String toString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
