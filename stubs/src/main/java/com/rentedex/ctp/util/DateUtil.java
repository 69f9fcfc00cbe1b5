/* Stand-in for the platform's date helpers: only the members this module calls. */
package com.rentedex.ctp.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/** Dates in the server's own time zone. Patterns are SimpleDateFormat patterns. */
public final class DateUtil {

    public static final String YMDHMS_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String YMDHM_PATTERN = "yyyy-MM-dd HH:mm";
    public static final String YMD_PATTERN = "yyyy-MM-dd";

    /** The patterns toDate and parse(String) try, longest first. */
    private static final String[] PARSE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.SSS", YMDHMS_PATTERN, YMDHM_PATTERN,
            YMD_PATTERN, "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd HH:mm", "yyyy/MM/dd", "yyyyMMdd"};

    private DateUtil() {
    }

    public static Date currentDate() {
        return new Date();
    }

    public static Timestamp currentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static String currentDateString(String pattern) {
        return format(new Date(), pattern);
    }

    /** The date as "yyyy-MM-dd HH:mm:ss"; null gives "". */
    public static String format(Date date) {
        return format(date, YMDHMS_PATTERN);
    }

    /** The date in the pattern; null gives "". */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /** The date as "yyyy-MM-dd HH:mm:ss"; null gives "". */
    public static String formatDateTime(Date date) {
        return format(date, YMDHMS_PATTERN);
    }

    /** The date in the pattern; null gives "". */
    public static String getDate(Date date, String pattern) {
        return format(date, pattern);
    }

    /** Now in the pattern. */
    public static String getDate(String pattern) {
        return format(new Date(), pattern);
    }

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    public static String getDateAndTime() {
        return format(new Date(), YMDHMS_PATTERN);
    }

    /** Now as the 19 characters "yyyy-MM-dd HH:mm:ss". */
    public static String get19DateAndTime() {
        return format(new Date(), YMDHMS_PATTERN);
    }

    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    /** The month of now, 1 to 12. */
    public static int getMonth() {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    /** The day of the month of now. */
    public static int getDay() {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    /** The day of the month of the date. */
    public static int getDay(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    /** Parses the text in the pattern (strict). */
    public static Date parse(String text, String pattern) throws ParseException {
        if (text == null) {
            throw new ParseException("null date text", 0);
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        return f.parse(text.trim());
    }

    /** Parses the text in the first of the usual patterns that fits. */
    public static Date parse(String text) throws ParseException {
        if (text == null || text.trim().isEmpty()) {
            throw new ParseException("empty date text", 0);
        }
        String t = text.trim();
        for (String p : PARSE_PATTERNS) {
            if (p.length() == t.length() || (p.endsWith(".SSS") && t.length() > 19 && t.length() <= 23)) {
                try {
                    return parse(t, p);
                } catch (ParseException e) {
                    // the next pattern
                }
            }
        }
        if (t.matches("\\d{10,}")) {
            return new Date(Long.parseLong(t));
        }
        // Date.toString() text (callers hand on a Date's string, e.g. a createTime range of Dates)
        if (t.matches("[A-Z][a-z]{2} [A-Z][a-z]{2} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}")) {
            SimpleDateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US);
            f.setLenient(false);
            return f.parse(t);
        }
        throw new ParseException("not a date: " + text, 0);
    }

    /** As parse(text); blank text gives null, text that is no date an IllegalArgumentException. */
    public static Date toDate(String text) {
        if (text == null || text.trim().isEmpty() || "null".equals(text.trim())) {
            return null;
        }
        try {
            return parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** As parse(text, pattern); blank text gives null, text that does not fit an IllegalArgumentException. */
    public static Date toDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return parse(text, pattern);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
