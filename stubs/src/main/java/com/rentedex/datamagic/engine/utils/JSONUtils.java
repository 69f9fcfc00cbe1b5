/* Stand-in for the data-service engine's JSON helper: only the members this module calls. */
package com.rentedex.datamagic.engine.utils;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {

    private JSONUtils() {
    }

    /** The object as JSON text (fastjson). */
    public static String getJSonString(Object object) {
        return JSON.toJSONString(object);
    }
}
