/* Stand-in for the utility library's JSON object: only the members this module calls (hands on to fastjson). */
package org.songjian.utils.json;

import java.util.Map;

import com.alibaba.fastjson.JSON;

/**
 * A fastjson object whose nested objects and arrays are handed out as this library's types.
 * A wrapped nested value shares its map or list with the parent, so changes show in both.
 */
public class JSONObject extends com.alibaba.fastjson.JSONObject {

    private static final long serialVersionUID = 1L;

    public JSONObject() {
        super();
    }

    public JSONObject(Map<String, Object> aMap) {
        super(aMap);
    }

    /** Parses JSON text; null or blank text gives null. */
    public static JSONObject parseObject(String aText) {
        return wrap(JSON.parseObject(aText));
    }

    /** The same content as this library's type (no copy). */
    public static JSONObject wrap(com.alibaba.fastjson.JSONObject aObject) {
        if (aObject == null) {
            return null;
        }
        if (aObject instanceof JSONObject) {
            return (JSONObject) aObject;
        }
        return new JSONObject(aObject.getInnerMap());
    }

    @Override
    public JSONObject getJSONObject(String aKey) {
        return wrap(super.getJSONObject(aKey));
    }

    @Override
    public JSONArray getJSONArray(String aKey) {
        return JSONArray.wrap(super.getJSONArray(aKey));
    }
}
