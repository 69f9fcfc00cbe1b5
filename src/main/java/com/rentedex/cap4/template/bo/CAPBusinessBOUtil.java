/*
 * Static converters between the string-typed BO fields and the typed PO values. Numbers are parsed
 * from trimmed strings. Dates are formatted and parsed with the shared pattern, and maps go to and
 * from JSON through fastjson. Blank input and the literal text "null" both map to null.
 */
package com.rentedex.cap4.template.bo;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 业务模板BO与PO之间的转换：BO中的Id、数字和日期都用字符串保存，日期格式为yyyy-MM-dd HH:mm:ss
 */
final class CAPBusinessBOUtil {

    static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private CAPBusinessBOUtil() {
    }

    static String toStr(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    static Long toLong(String value) {
        if (StringUtils.isBlank(value) || "null".equals(value)) {
            return null;
        }
        // Non-numeric text throws NumberFormatException; there is no fallback.
        return Long.valueOf(value.trim());
    }

    static Integer toInteger(String value) {
        if (StringUtils.isBlank(value) || "null".equals(value)) {
            return null;
        }
        return Integer.valueOf(value.trim());
    }

    static String formatDate(Date date) {
        // Builds a new SimpleDateFormat on each call because that class is not thread-safe.
        return date == null ? null : new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /**
     * 解析日期，为空时返回null；也接受毫秒数
     */
    static Timestamp toTimestamp(String value) throws ParseException {
        if (StringUtils.isBlank(value) || "null".equals(value)) {
            return null;
        }
        String text = value.trim();
        // All-digit text is read as epoch milliseconds, so 1000 becomes one second after the
        // epoch, and an unseparated digit string is never tried as a date.
        if (StringUtils.isNumeric(text)) {
            return new Timestamp(Long.parseLong(text));
        }
        // Falls back to a date-only yyyy-MM-dd parse, which gives midnight. If both parses fail,
        // the second ParseException propagates.
        try {
            return new Timestamp(new SimpleDateFormat(DATE_PATTERN).parse(text).getTime());
        } catch (ParseException e) {
            try {
                return new Timestamp(new SimpleDateFormat("yyyy-MM-dd").parse(text).getTime());
            } catch (ParseException e1) {
                throw e1;
            }
        }
    }

    /**
     * 日期为空时取当前时间
     */
    static Timestamp toTimestampOrNow(String value) throws ParseException {
        Timestamp timestamp = toTimestamp(value);
        return timestamp == null ? new Timestamp(System.currentTimeMillis()) : timestamp;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> parseMap(String json) {
        if (StringUtils.isBlank(json)) {
            return null;
        }
        Object value = JSON.parse(json);
        // JSON that parses to an array or a scalar yields null, as does blank input.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    static String toJSON(Map<String, Object> map) {
        return map == null ? null : JSON.toJSONString(map);
    }
}
