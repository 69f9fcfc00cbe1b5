/* Stand-in for the utility library's JSON array: only the members this module calls (hands on to fastjson). */
package org.songjian.utils.json;

import java.util.List;

/**
 * A fastjson array whose nested objects are handed out as this library's type.
 */
public class JSONArray extends com.alibaba.fastjson.JSONArray {

    private static final long serialVersionUID = 1L;

    public JSONArray() {
        super();
    }

    public JSONArray(List<Object> aList) {
        super(aList);
    }

    /** The same content as this library's type (no copy). */
    public static JSONArray wrap(com.alibaba.fastjson.JSONArray aArray) {
        if (aArray == null) {
            return null;
        }
        if (aArray instanceof JSONArray) {
            return (JSONArray) aArray;
        }
        return new JSONArray(aArray);
    }

    @Override
    public JSONObject getJSONObject(int aIndex) {
        return JSONObject.wrap(super.getJSONObject(aIndex));
    }
}
