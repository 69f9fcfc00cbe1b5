/* Stand-in for the platform's result container: only the members this module calls. An ordered map of named values
 * that renders itself as JSON. */
package com.rentedex.ctp.common.po;

import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class DataContainer extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** Puts the value under the name (the same as put). */
    public DataContainer add(String name, Object value) {
        put(name, value);
        return this;
    }

    /** The values as a JSON object. */
    public String getJson() {
        return JSON.toJSONString(this, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteMapNullValue);
    }

    @Override
    public String toString() {
        return getJson();
    }
}
