/* Stand-in for the platform's request parameter helpers: only the members this module calls. */
package com.rentedex.ctp.util;

import javax.servlet.http.HttpServletRequest;

/** Typed reads of request parameters; a missing or blank parameter gives the default (or null). */
public final class ReqUtil {

    private ReqUtil() {
    }

    private static String raw(HttpServletRequest request, String name) {
        if (request == null) {
            return null;
        }
        String v = request.getParameter(name);
        if (v == null || v.trim().isEmpty() || "null".equals(v.trim()) || "undefined".equals(v.trim())) {
            return null;
        }
        return v.trim();
    }

    /** The parameter's text; null when missing. */
    public static String getString(HttpServletRequest request, String name) {
        return request == null ? null : request.getParameter(name);
    }

    /** The parameter's text; the default when missing or blank. */
    public static String getString(HttpServletRequest request, String name, String defaultValue) {
        String v = getString(request, name);
        return v == null || v.trim().isEmpty() ? defaultValue : v;
    }

    /** The parameter as a number; null when missing, blank or no number. */
    public static Long getLong(HttpServletRequest request, String name) {
        String v = raw(request, name);
        try {
            return v == null ? null : Long.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static Long getLong(HttpServletRequest request, String name, long defaultValue) {
        Long v = getLong(request, name);
        return v == null ? Long.valueOf(defaultValue) : v;
    }

    public static Long getLong(HttpServletRequest request, String name, Long defaultValue) {
        Long v = getLong(request, name);
        return v == null ? defaultValue : v;
    }

    /** The parameter as a number; 0 when missing, blank or no number (the callers compare it unboxed). */
    public static Integer getInt(HttpServletRequest request, String name) {
        return getInt(request, name, 0);
    }

    /** The parameter as a number; defaultValue when missing, blank or no number. */
    public static Integer getInt(HttpServletRequest request, String name, int defaultValue) {
        String v = raw(request, name);
        try {
            return v == null ? Integer.valueOf(defaultValue) : Integer.valueOf(v);
        } catch (NumberFormatException e) {
            return Integer.valueOf(defaultValue);
        }
    }

    /** "true", "1", "on" and "yes" are true. */
    public static boolean getBoolean(HttpServletRequest request, String name, boolean defaultValue) {
        String v = raw(request, name);
        if (v == null) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(v) || "1".equals(v) || "on".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v);
    }
}
