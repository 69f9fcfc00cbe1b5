/* Stand-in for the licence and package library (www.* packages): its request-parameter helper.
 * Only the members this module calls. */
package www.seeyon.com.utils;

import javax.servlet.http.HttpServletRequest;

public final class ReqUtil {

    private ReqUtil() {
    }

    /** The parameter's value, trimmed; null when absent. */
    public static String getString(HttpServletRequest request, String name) {
        String value = request.getParameter(name);
        return value == null ? null : value.trim();
    }

    /** The parameter as a Long; null when absent, blank or not a number. */
    public static Long getLong(HttpServletRequest request, String name) {
        String value = getString(request, name);
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The parameter as a Long; the default when absent, blank or not a number. */
    public static Long getLong(HttpServletRequest request, String name, long defaultValue) {
        Long value = getLong(request, name);
        return value == null ? Long.valueOf(defaultValue) : value;
    }

    /** The parameter as an int; the default when absent, blank or not a number. */
    public static int getInt(HttpServletRequest request, String name, int defaultValue) {
        String value = getString(request, name);
        if (value == null || value.isEmpty()) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
