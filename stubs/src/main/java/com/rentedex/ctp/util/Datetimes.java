/* Stand-in for the platform's date arithmetic helpers: only the members this module calls. */
package com.rentedex.ctp.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic and formatting in the server's own time zone ("NoTimeZone": no conversion to a user's zone).
 * Weeks run from Monday to Sunday; seasons are the quarters January-March, April-June, July-September and
 * October-December.
 */
public final class Datetimes {

    public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
    public static final String DATE_PATTERN = "yyyy-MM-dd";

    private Datetimes() {
    }

    private static Calendar cal(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    public static Date addDate(Date date, int days) {
        Calendar c = cal(date);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date addMonth(Date date, int months) {
        Calendar c = cal(date);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static Date addYear(Date date, int years) {
        Calendar c = cal(date);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    /** The date in the pattern; null gives "". */
    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    /** The date in the pattern, in the server's zone; null gives "". */
    public static String formatNoTimeZone(Date date, String pattern) {
        return format(date, pattern);
    }

    /** The date as "yyyy-MM-dd HH:mm:ss". */
    public static String formatDatetime(Date date) {
        return format(date, DATETIME_PATTERN);
    }

    /** Parses the text in the pattern (strict). */
    public static Date parseNoTimeZone(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return f.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date in " + pattern + ": " + text, e);
        }
    }

    /** "yyyy-MM-dd HH:mm:ss" text. */
    public static Date parseDatetime(String text) {
        return parseNoTimeZone(text, DATETIME_PATTERN);
    }

    /** Date text in one of the usual patterns ("yyyy-MM-dd", "yyyy-MM-dd HH:mm", "yyyy-MM-dd HH:mm:ss" ...). */
    public static Date parse(String text) {
        return DateUtil.toDate(text);
    }

    /** 00:00:00.000 of the date's day. */
    public static Date getTodayFirstTime(Date date) {
        Calendar c = cal(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /** 23:59:59.999 of the date's day. */
    public static Date getTodayLastTime(Date date) {
        Calendar c = cal(date);
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);
        return c.getTime();
    }

    /** 00:00:00 of the day that the date text names; blank text gives null. */
    public static Date getTodayFirstTime(String text) {
        Date d = parse(text);
        return d == null ? null : getTodayFirstTime(d);
    }

    /** 23:59:59.999 of the day that the date text names; blank text gives null. */
    public static Date getTodayLastTime(String text) {
        Date d = parse(text);
        return d == null ? null : getTodayLastTime(d);
    }

    /** Monday of the date's week, 00:00. */
    public static Date getFirstDayInWeek(Date date) {
        Calendar c = cal(getTodayFirstTime(date));
        int dow = c.get(Calendar.DAY_OF_WEEK);
        int back = dow == Calendar.SUNDAY ? 6 : dow - Calendar.MONDAY;
        c.add(Calendar.DAY_OF_MONTH, -back);
        return c.getTime();
    }

    /** Sunday of the date's week, 23:59:59.999. */
    public static Date getLastDayInWeek(Date date) {
        return getTodayLastTime(addDate(getFirstDayInWeek(date), 6));
    }

    /** The first day of the date's quarter, 00:00. */
    public static Date getFirstDayInSeason(Date date) {
        Calendar c = cal(getTodayFirstTime(date));
        int m = c.get(Calendar.MONTH);
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, m - m % 3);
        return c.getTime();
    }

    /** The last day of the date's quarter, 23:59:59.999. */
    public static Date getLastDayInSeason(Date date) {
        Calendar c = cal(getFirstDayInSeason(date));
        c.add(Calendar.MONTH, 3);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return getTodayLastTime(c.getTime());
    }

    /** 1 January of the date's year, 00:00. */
    public static Date getFirstDayInYear(Date date) {
        Calendar c = cal(getTodayFirstTime(date));
        c.set(Calendar.DAY_OF_YEAR, 1);
        return c.getTime();
    }

    /** 31 December of the date's year, 23:59:59.999. */
    public static Date getLastDayInYear(Date date) {
        Calendar c = cal(getFirstDayInYear(date));
        c.set(Calendar.MONTH, Calendar.DECEMBER);
        c.set(Calendar.DAY_OF_MONTH, 31);
        return getTodayLastTime(c.getTime());
    }
}
