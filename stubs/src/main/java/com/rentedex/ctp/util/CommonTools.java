/* Stand-in for the platform's common helpers: only the members this module calls. */
package com.rentedex.ctp.util;

import java.util.ArrayList;
import java.util.List;

public final class CommonTools {

    private CommonTools() {
    }

    /**
     * The ids of a comma-separated list ("1,2,3"); blank items are skipped and an item in "Type|id" form gives its id.
     * Null or blank text gives an empty list.
     */
    public static List<Long> parseStr2Ids(String ids) {
        List<Long> result = new ArrayList<Long>();
        if (ids == null) {
            return result;
        }
        for (String item : ids.split(",")) {
            String s = item.trim();
            int bar = s.lastIndexOf('|');
            if (bar >= 0) {
                s = s.substring(bar + 1).trim();
            }
            if (!s.isEmpty()) {
                result.add(Long.valueOf(s));
            }
        }
        return result;
    }
}
