/* Stand-in for the platform's JSON mapper: only the members this module calls. */
package com.rentedex.ctp.util.json.mapper;

import com.rentedex.ctp.util.json.model.JSONValue;

public final class JSONMapper {

    private JSONMapper() {
    }

    /** The object (maps, lists, beans, plain values) as a JSON value to render. */
    public static JSONValue toJSON(Object o) {
        return new JSONValue(o);
    }
}
