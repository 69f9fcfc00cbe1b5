/* Stand-in for the platform's JSON helpers: only the members this module calls. Hands on to fastjson. */
package com.rentedex.ctp.util.json;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON text to and from objects. Objects parse to the utility library's JSONObject (a Map), arrays to its JSONArray
 * (a List), at every depth; numbers to Integer, Long or BigDecimal. Beans are written through their getters, dates
 * as milliseconds.
 */
public final class JSONUtil {

    private JSONUtil() {
    }

    /** The object as JSON text; null gives "null". */
    public static String toJSONString(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue);
    }

    /** The JSON text as maps, lists and plain values; null or blank text gives null. */
    public static Object parseJSONString(String json) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        return convert(JSON.parse(json));
    }

    /** As parseJSONString(String) for the value's text (a String as is, anything else by toString). */
    public static Object parseJSONString(Object json) {
        return json == null ? null : parseJSONString(json instanceof String ? (String) json : json.toString());
    }

    /** The JSON text as an object of the class (maps and lists as parseJSONString(String) makes them); blank gives null. */
    @SuppressWarnings("unchecked")
    public static <T> T parseJSONString(String json, Class<T> clazz) {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        if (clazz == Object.class || clazz.isAssignableFrom(org.songjian.utils.json.JSONObject.class)
                || clazz.isAssignableFrom(org.songjian.utils.json.JSONArray.class)) {
            Object parsed = parseJSONString(json);
            if (parsed == null || clazz.isInstance(parsed)) {
                return (T) parsed;
            }
        }
        return JSON.parseObject(json, clazz);
    }

    /** As parseJSONString(String, Class) for the value's text. */
    public static <T> T parseJSONString(Object json, Class<T> clazz) {
        return json == null ? null : parseJSONString(json instanceof String ? (String) json : json.toString(), clazz);
    }

    /** fastjson's objects and arrays as the utility library's, at every depth. */
    private static Object convert(Object v) {
        if (v instanceof Map) {
            org.songjian.utils.json.JSONObject o = new org.songjian.utils.json.JSONObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                o.put(String.valueOf(e.getKey()), convert(e.getValue()));
            }
            return o;
        }
        if (v instanceof java.util.List) {
            org.songjian.utils.json.JSONArray a = new org.songjian.utils.json.JSONArray();
            for (Object x : (java.util.List<?>) v) {
                a.add(convert(x));
            }
            return a;
        }
        return v;
    }
}
