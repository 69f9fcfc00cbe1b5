/* Stand-in for the platform's JSON value model: only the members this module calls. Hands on to fastjson. */
package com.rentedex.ctp.util.json.model;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/** A value made ready for writing as JSON. */
public class JSONValue {

    private final Object value;

    public JSONValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /** The value as JSON text, indented when pretty. */
    public String render(boolean pretty) {
        if (pretty) {
            return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect,
                    SerializerFeature.WriteMapNullValue, SerializerFeature.PrettyFormat);
        }
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteMapNullValue);
    }

    @Override
    public String toString() {
        return render(false);
    }
}
