/*
 * Sorts triggers by createTime, newest first, and puts triggers without a time after all dated
 * ones. It keeps no state, so the single instance from getInstance can be shared.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.FormTriggerBean;

import java.util.Comparator;
import java.util.Date;

/**
 * 触发器排序，按插入时间排序
 *
 */
public final class FormTriggerBeanSortComparatorByDate implements Comparator<FormTriggerBean> {
    private static FormTriggerBeanSortComparatorByDate comparator = new FormTriggerBeanSortComparatorByDate();

    private FormTriggerBeanSortComparatorByDate() {
    }

    public static FormTriggerBeanSortComparatorByDate getInstance() {
        return comparator;
    }

    public int compare(FormTriggerBean o1, FormTriggerBean o2) {
        Date date1 = o1.getCreateTime();
        Date date2 = o2.getCreateTime();
        // Example: a null date against any date returns 1, which places the null one later; when
        // both are dated, date2.compareTo(date1) gives descending order.
        if(date1 == null && date2 != null) {
            return 1;
        } else if(date2 == null && date1 != null) {
            return -1;
        } else if(date1 == null && date2 == null) {
            return 0;
        } else {
            return date2.compareTo(date1);
        }
    }
}
