/* Stand-in for the platform's template category order: only the members this module calls. Orders by sort number
 * (missing last), then by name, then by id. */
package com.rentedex.ctp.common.template.manager;

import java.io.Serializable;
import java.util.Comparator;

import com.rentedex.ctp.common.po.template.CtpTemplateCategory;

public class ComparatorTemplateBOPub implements Comparator<CtpTemplateCategory>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(CtpTemplateCategory a, CtpTemplateCategory b) {
        int c = compareNullLast(a.getSort(), b.getSort());
        if (c != 0) {
            return c;
        }
        c = compareNullLast(a.getName(), b.getName());
        if (c != 0) {
            return c;
        }
        return compareNullLast(a.getId(), b.getId());
    }

    private static <T extends Comparable<T>> int compareNullLast(T x, T y) {
        if (x == null) {
            return y == null ? 0 : 1;
        }
        if (y == null) {
            return -1;
        }
        return x.compareTo(y);
    }
}
