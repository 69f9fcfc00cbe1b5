/*
 * Static helpers that read one value from a request parameter map and convert it to a String,
 * number, boolean, list or map. Missing keys and values that cannot be converted give null, or
 * false or 0 for the primitive getters. The typed getters build on each other: getInteger and
 * getIntValue go through getLong, which goes through getString, and convertParamListStringToLong
 * goes through getParamsListByKey.
 */
package com.rentedex.cap4.template.util;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Title       : 请求参数（Map）取值工具</p>
 * <p>Description : 取不到或转换失败时返回null（基本类型的方法返回默认值）</p>
 */
public class CAPParamUtil {

    private static final Log LOGGER = LogFactory.getLog(CAPParamUtil.class);

    private CAPParamUtil() {
    }

    /**
     * 取字符串，值为null时返回null，其他值取String.valueOf
     */
    public static String getString(Map<String, ?> params, String key) {
        if (params == null || key == null) {
            return null;
        }
        Object value = params.get(key);
        // Non-String values are turned into text, so a Long 5 gives "5" and Boolean.TRUE gives
        // "true".
        return value == null ? null : String.valueOf(value);
    }

    /**
     * 取Long，值为空或不是数字时返回null
     */
    public static Long getLong(Map<String, ?> params, String key) {
        String value = getString(params, key);
        // The literal text "null" is treated as missing, as happens when a null has already been
        // turned into a string.
        if (StringUtils.isBlank(value) || "null".equals(value)) {
            return null;
        }
        try {
            return Long.valueOf(value.trim());
        } catch (NumberFormatException e) {
            // Falls back to decimal parsing, which truncates toward zero: "12.0" gives 12 and
            // "12.7" also gives 12.
            try {
                // 如"12.0"
                return Double.valueOf(value.trim()).longValue();
            } catch (NumberFormatException e1) {
                LOGGER.warn("param " + key + " is not a number: " + value);
                return null;
            }
        }
    }

    /**
     * 取Integer，值为空或不是数字时返回null
     */
    public static Integer getInteger(Map<String, ?> params, String key) {
        Long value = getLong(params, key);
        // intValue keeps the low 32 bits, so a Long outside the int range does not keep its value.
        return value == null ? null : Integer.valueOf(value.intValue());
    }

    /**
     * 取int，取不到时返回0
     */
    public static int getIntValue(Map<String, ?> params, String key) {
        Integer value = getInteger(params, key);
        return value == null ? 0 : value.intValue();
    }

    /**
     * 取boolean："true"（忽略大小写）或"1"为true，其他为false
     */
    public static boolean getBoolean(Map<String, ?> params, String key) {
        String value = getString(params, key);
        if (value == null) {
            return false;
        }
        value = value.trim();
        // Besides "true" in any case, "1" also counts as true, after trimming; "yes" or "0" give
        // false.
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * 取boolean：Boolean.parseBoolean，取不到时为false
     */
    public static boolean getBooleanValue(Map<String, ?> params, String key) {
        String value = getString(params, key);
        // Unlike getBoolean, only "true" in any case gives true here; "1" gives false.
        return value != null && Boolean.parseBoolean(value.trim());
    }

    /**
     * 取列表：值可以是集合、数组或JSON数组字符串，取不到时返回null
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> getParamsListByKey(Map<String, ?> params, String key) {
        if (params == null || key == null) {
            return null;
        }
        Object value = params.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof List) {
            // The caller gets the same List instance held in the map, not a copy.
            return (List<T>) value;
        }
        if (value instanceof Collection) {
            return new ArrayList<T>((Collection<T>) value);
        }
        // Works for primitive arrays too, because Array.get boxes each element; for example
        // int[]{1,2} gives [1, 2].
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<T> result = new ArrayList<T>(length);
            for (int i = 0; i < length; i++) {
                result.add((T) Array.get(value, i));
            }
            return result;
        }
        if (value instanceof String) {
            String str = ((String) value).trim();
            if (str.length() == 0) {
                return null;
            }
            // Only text starting with "[" is parsed as JSON. Other text, such as "5" or "1,2",
            // falls through and becomes a one-element list holding that string.
            if (str.startsWith("[")) {
                return (List<T>) JSON.parseArray(str);
            }
        }
        // Any other single value, such as a Long, is wrapped in a one-element list.
        List<T> result = new ArrayList<T>(1);
        result.add((T) value);
        return result;
    }

    /**
     * 取Map：值可以是Map或JSON对象字符串，取不到时返回null
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> getParamsMapByKey(Map<String, ?> params, String key) {
        if (params == null || key == null) {
            return null;
        }
        Object value = params.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Map) {
            return (Map<K, V>) value;
        }
        if (value instanceof String) {
            String str = ((String) value).trim();
            if (str.startsWith("{")) {
                return (Map<K, V>) JSON.parseObject(str);
            }
        }
        // A String that does not start with "{" and any other non-Map type both give null.
        return null;
    }

    /**
     * 取Id列表（字符串或数字）并转为Long，空值和非数字被忽略；取不到时返回空列表
     */
    public static List<Long> convertParamListStringToLong(Map<String, ?> params, String key) {
        // For example, the JSON text ["3", 4, "x", ""] gives [3, 4]: the blank entry is skipped
        // and "x" is logged and dropped. A plain "1,2" string becomes one entry that fails to
        // parse, so the result is empty.
        List<Object> values = getParamsListByKey(params, key);
        List<Long> result = new ArrayList<Long>();
        if (values == null) {
            return result;
        }
        for (Object value : values) {
            if (value == null) {
                continue;
            }
            String str = String.valueOf(value).trim();
            if (str.length() == 0) {
                continue;
            }
            try {
                result.add(Long.valueOf(str));
            } catch (NumberFormatException e) {
                LOGGER.warn("param " + key + " has a value that is not a number: " + str);
            }
        }
        return result;
    }
}
