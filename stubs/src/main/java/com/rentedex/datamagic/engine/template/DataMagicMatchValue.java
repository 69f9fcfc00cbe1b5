/* Stand-in for the data-service engine's template values: only the members this module calls. */
package com.rentedex.datamagic.engine.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Values for the ${name} placeholders of a source template. Putting a key again adds another value
 * (unless the key already holds that same value); a placeholder with several values is filled with
 * all of them, one per line, in the order put.
 */
public class DataMagicMatchValue {

    private final Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();

    public void put(String key, String value) {
        List<String> list = values.get(key);
        if (list == null) {
            list = new ArrayList<String>();
            values.put(key, list);
        }
        String v = value == null ? "" : value;
        if (!list.contains(v)) {
            list.add(v);
        }
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /** The value(s) of the key, joined by line breaks; null when the key was never put. */
    public String get(String key) {
        List<String> list = values.get(key);
        if (list == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    public void clear() {
        values.clear();
    }
}
