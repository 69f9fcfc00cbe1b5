package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.ctp.util.Strings;

import java.util.List;

/**
 * Helpers for the fields a bind's list view is set up with.
 */
public final class DynamicFieldUtil {

    private DynamicFieldUtil() {
    }

    /**
     * The order-by text of a bind's sort settings: each entry's field name (as set, often
     * "tableName.fieldName") and direction (value "asc"/"desc", "asc" when missing or unknown),
     * comma separated, e.g. "formmain_0001.field0001 desc,formmain_0001.field0002 asc".
     * Names that are not plain column names are left out. Empty when nothing is set.
     */
    public static String getSortStr(List<SimpleObjectBean> orderByList) {
        StringBuilder sb = new StringBuilder();
        if (orderByList == null) {
            return "";
        }
        for (SimpleObjectBean bean : orderByList) {
            // Only letters, digits, '_' and '.' pass, so a name with spaces, quotes or brackets
            // never reaches the order-by text. Null and blank entries are skipped too.
            if (bean == null || Strings.isBlank(bean.getName()) || !bean.getName().matches("[A-Za-z0-9_.]+")) {
                continue;
            }
            SimpleObjectBean.OrderByValue order = SimpleObjectBean.OrderByValue.getEnumByKey(bean.getValue());
            if (order == null) {
                order = SimpleObjectBean.OrderByValue.Asc;
            }
            // A comma goes only between written entries, so skipped entries leave no empty slot.
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(bean.getName()).append(" ").append(order.getKey());
        }
        return sb.toString();
    }
}
