/* Stand-in for the data-service engine's call context: only the members this module calls. */
package com.rentedex.datamagic.engine.domain.base;

import java.util.HashMap;
import java.util.Map;

/** Carries the caller's extra attributes into a service call. */
public class DataMagicContext {

    private final Map<String, Object> extAttrs = new HashMap<String, Object>();

    /** The live map of extra attributes. */
    public Map<String, Object> getExtAttrs() {
        return extAttrs;
    }

    public void addExtAttr(String key, Object value) {
        extAttrs.put(key, value);
    }
}
