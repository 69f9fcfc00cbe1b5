/* Stand-in for the platform's parameter helpers: only the members this module calls. */
package com.rentedex.ctp.util;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import com.alibaba.fastjson.JSON;
import com.rentedex.ctp.common.AppContext;

/**
 * Typed reads from parameter maps (values as text or numbers; a value that is no number counts as missing; of an array
 * value, such as a request parameter map's String[], the first element), the current request's JSON form data, and bean/map
 * conversion.
 */
public final class ParamUtil {

    /** The request parameter that carries a page's form fields as JSON: {"domainId": {field: value}, ...}. */
    public static final String JSON_PARAMS = "_json_params";

    private ParamUtil() {
    }

    /** The value under the key; of an array (a request's parameter map holds String[]), its first element. */
    private static Object value(Map<?, ?> map, Object key) {
        Object v = map == null ? null : map.get(key);
        if (v instanceof Object[]) {
            Object[] values = (Object[]) v;
            return values.length == 0 ? null : values[0];
        }
        return v;
    }

    private static boolean blank(Object v) {
        return v == null || String.valueOf(v).trim().isEmpty() || "null".equals(String.valueOf(v).trim());
    }

    // ---- text ----

    /** The value as text; null when missing. */
    @SuppressWarnings("rawtypes")
    public static String getString(Map map, String key) {
        Object v = value(map, key);
        return v == null ? null : String.valueOf(v);
    }

    /** The value as text; the default when missing or blank. */
    @SuppressWarnings("rawtypes")
    public static String getString(Map map, String key, String defaultValue) {
        Object v = value(map, key);
        return blank(v) ? defaultValue : String.valueOf(v);
    }

    /** The value as text; with notNull, "" instead of null when missing. */
    @SuppressWarnings("rawtypes")
    public static String getString(Map map, String key, boolean notNull) {
        String s = getString(map, key);
        return s == null && notNull ? "" : s;
    }

    // ---- numbers ----

    private static Number number(Object v) {
        if (blank(v)) {
            return null;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        String s = String.valueOf(v).trim();
        try {
            if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) {
                return Double.valueOf(s);
            }
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            // not a number: treated as missing
            return null;
        }
    }

    /** The value as an Integer; null when missing or blank. */
    @SuppressWarnings("rawtypes")
    public static Integer getInt(Map map, String key) {
        Number n = number(value(map, key));
        return n == null ? null : Integer.valueOf(n.intValue());
    }

    /** The value as an Integer; the default when missing or blank. */
    @SuppressWarnings("rawtypes")
    public static Integer getInt(Map map, String key, int defaultValue) {
        Integer v = getInt(map, key);
        return v == null ? Integer.valueOf(defaultValue) : v;
    }

    /** The value as an Integer; the default text (as a number) when missing or blank. */
    @SuppressWarnings("rawtypes")
    public static Integer getInt(Map map, String key, String defaultValue) {
        Integer v = getInt(map, key);
        if (v != null) {
            return v;
        }
        Number d = number(defaultValue);
        return d == null ? null : Integer.valueOf(d.intValue());
    }

    /** The value as a Long; null when missing or blank. */
    @SuppressWarnings("rawtypes")
    public static Long getLong(Map map, String key) {
        Number n = number(value(map, key));
        return n == null ? null : Long.valueOf(n.longValue());
    }

    /** The value as a Long; the default when missing or blank. */
    @SuppressWarnings("rawtypes")
    public static Long getLong(Map map, String key, long defaultValue) {
        Long v = getLong(map, key);
        return v == null ? Long.valueOf(defaultValue) : v;
    }

    /** The value as a Long; the default (may be null) when missing or blank. */
    @SuppressWarnings("rawtypes")
    public static Long getLong(Map map, String key, Long defaultValue) {
        Long v = getLong(map, key);
        return v == null ? defaultValue : v;
    }

    // ---- the current request's JSON form data ----

    /**
     * The current request's JSON form data (request parameter "_json_params"); without it, the request's plain
     * parameters (first value of each). An empty map outside a request.
     */
    @SuppressWarnings("rawtypes")
    public static Map getJsonParams() {
        HttpServletRequest request = AppContext.getRawRequest();
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (request == null) {
            return result;
        }
        String json = request.getParameter(JSON_PARAMS);
        if (json != null && !json.trim().isEmpty()) {
            Object parsed = JSON.parse(json);
            if (parsed instanceof Map) {
                return (Map) parsed;
            }
        }
        Enumeration<String> names = request.getParameterNames();
        while (names.hasMoreElements()) {
            String n = names.nextElement();
            result.put(n, request.getParameter(n));
        }
        return result;
    }

    /** The fields of one form domain of the JSON form data (the first, when the domain repeats); empty when absent. */
    public static Map<String, String> getJsonDomain(String domain) {
        Object v = getJsonParams().get(domain);
        if (v instanceof List && !((List<?>) v).isEmpty()) {
            v = ((List<?>) v).get(0);
        }
        return toStringMap(v);
    }

    /** Every repetition of a form domain (rows of a table) of the JSON form data; empty when absent. */
    public static List<Map<String, String>> getJsonDomainGroup(String domain) {
        Object v = getJsonParams().get(domain);
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        if (v instanceof Collection) {
            for (Object row : (Collection<?>) v) {
                result.add(toStringMap(row));
            }
        } else if (v instanceof Map) {
            result.add(toStringMap(v));
        }
        return result;
    }

    private static Map<String, String> toStringMap(Object v) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (v instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
            }
        }
        return m;
    }

    // ---- beans and maps ----

    /** The bean's readable properties (a map's entries) put into map; with ignoreNull, null values are left out. */
    public static void beanToMap(Object bean, Map<String, Object> map, boolean ignoreNull) {
        beanToMap(bean, map, ignoreNull, null);
    }

    /** As beanToMap(bean, map, ignoreNull), dates written as text in the pattern when one is given. */
    public static void beanToMap(Object bean, Map<String, Object> map, boolean ignoreNull, String datePattern) {
        if (bean == null) {
            return;
        }
        if (bean instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) bean).entrySet()) {
                put(map, String.valueOf(e.getKey()), e.getValue(), ignoreNull, datePattern);
            }
            return;
        }
        try {
            BeanInfo info = Introspector.getBeanInfo(bean.getClass(), Object.class);
            for (PropertyDescriptor pd : info.getPropertyDescriptors()) {
                Method read = pd.getReadMethod();
                if (read == null) {
                    continue;
                }
                put(map, pd.getName(), read.invoke(bean), ignoreNull, datePattern);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot read the properties of " + bean.getClass().getName(), e);
        }
    }

    private static void put(Map<String, Object> map, String key, Object v, boolean ignoreNull, String datePattern) {
        if (v == null && ignoreNull) {
            return;
        }
        if (v instanceof Date && datePattern != null) {
            v = new SimpleDateFormat(datePattern).format((Date) v);
        }
        map.put(key, v);
    }

    /** Each map made into a new bean of the class (matching properties set, converted as JSON would). */
    public static <T> List<T> mapsToBeans(List<Map<String, Object>> maps, Class<T> clazz, boolean ignoreCase) {
        List<T> result = new ArrayList<T>();
        if (maps == null) {
            return result;
        }
        for (Map<String, Object> m : maps) {
            if (m == null) {
                result.add(null);
                continue;
            }
            Map<String, Object> source = m;
            if (ignoreCase) {
                source = new LinkedHashMap<String, Object>();
                Map<String, String> names = propertyNames(clazz);
                for (Map.Entry<String, Object> e : m.entrySet()) {
                    String name = names.get(e.getKey().toLowerCase());
                    source.put(name != null ? name : e.getKey(), e.getValue());
                }
            }
            result.add(JSON.parseObject(JSON.toJSONString(source), clazz));
        }
        return result;
    }

    private static Map<String, String> propertyNames(Class<?> clazz) {
        Map<String, String> names = new LinkedHashMap<String, String>();
        try {
            for (PropertyDescriptor pd : Introspector.getBeanInfo(clazz, Object.class).getPropertyDescriptors()) {
                names.put(pd.getName().toLowerCase(), pd.getName());
            }
        } catch (IntrospectionException e) {
            throw new IllegalArgumentException(e);
        }
        return names;
    }
}
