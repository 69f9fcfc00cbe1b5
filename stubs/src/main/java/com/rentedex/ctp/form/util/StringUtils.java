/* Stand-in for the platform's older form engine string helper: only the members this module calls. */
package com.rentedex.ctp.form.util;

public class StringUtils {

    /** Replaces the last occurrence of target in text; the text as it was when there is none. */
    public static String replaceLast(String text, String target, String replacement) {
        if (text == null || target == null || target.isEmpty()) {
            return text;
        }
        int i = text.lastIndexOf(target);
        if (i < 0) {
            return text;
        }
        return text.substring(0, i) + (replacement == null ? "" : replacement) + text.substring(i + target.length());
    }
}
