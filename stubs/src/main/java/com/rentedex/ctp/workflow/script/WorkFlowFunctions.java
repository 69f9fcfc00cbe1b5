/* Stand-in for the platform's workflow branch functions (public static methods usable in branch conditions): only the
   members this module calls. */
package com.rentedex.ctp.workflow.script;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WorkFlowFunctions {

    /** Compares two dates (Date values or "yyyy-MM-dd[ HH:mm[:ss]]" text) with the operator (==, !=, >, >=, <, <=). */
    public static boolean compareDate(String operator, Object date1, Object date2) {
        Date a = toDate(date1);
        Date b = toDate(date2);
        if (a == null || b == null) {
            return false;
        }
        int c = a.compareTo(b);
        switch (operator == null ? "" : operator.trim()) {
            case "==":
            case "=":
                return c == 0;
            case "!=":
            case "<>":
                return c != 0;
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            case "<=":
                return c <= 0;
            default:
                return false;
        }
    }

    private static Date toDate(Object o) {
        if (o instanceof Date) {
            return (Date) o;
        }
        if (o == null) {
            return null;
        }
        String s = String.valueOf(o).trim();
        String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" };
        for (String p : patterns) {
            if (s.length() == p.length()) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return f.parse(s);
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }
}
