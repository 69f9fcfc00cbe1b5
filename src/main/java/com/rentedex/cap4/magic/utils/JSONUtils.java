/*
 * Reads JSON text into typed objects and writes objects back to JSON through the platform
 * JSONUtil. The list parser appends to a list the caller supplies instead of returning a new one,
 * so repeated calls add up.
 */
package com.rentedex.cap4.magic.utils;

import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.json.JSONUtil;

import java.util.List;

/**
 * Description: CAP4 json解析工具类
 */
public class JSONUtils {


    public static String getJSonString(Object t){
        return JSONUtil.toJSONString(t);
    }

    /**
     * 解析json列表对象，结果追加到 t 中
     */
    public static <T> void parseJSonListObj_Class(String json ,List<T> t, Class<T> clazz) {
        // Blank input leaves t as it was.
        if(Strings.isBlank(json)) {
            return;
        }
        List<Object> tx = (List<Object>)JSONUtil.parseJSONString(json, List.class);
        for (Object tt : tx) {
            if(tt != null ) {
                // Each element is parsed again from its toString form into clazz. Null elements
                // are added as null, so positions in t match the JSON array.
                t.add(JSONUtil.parseJSONString(tt.toString(), clazz));
            }else {
                t.add(null);
            }
        }
    }

    /**
     * 解析json对象
     */
    public static <T> T parseJSonStr_Class(String data, Class<T> clazz) {
        return (T)JSONUtil.parseJSONString(data, clazz);
    }



}
