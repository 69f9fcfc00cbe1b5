/* Stand-in for the platform's location-service date helper: only the members this module calls. */
package com.rentedex.ctp.common.lbs.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class DateFormatterUtils {

    private DateFormatterUtils() {
    }

    /** The date the text holds in that pattern (leniency off); null for a blank text or one that does not parse. */
    public static Date strToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return f.parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
