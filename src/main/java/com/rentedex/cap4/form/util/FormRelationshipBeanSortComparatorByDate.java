/*
 * Orders relationship records newest first by createTime and puts records without a time last. The
 * comparator keeps no state, so one shared instance is exposed through getInstance.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.FormRelationshipBean;

import java.util.Comparator;
import java.util.Date;

/**
 * 数据关联关系表排序，按插入时间排序
 */
public final class FormRelationshipBeanSortComparatorByDate implements Comparator<FormRelationshipBean> {
    private static FormRelationshipBeanSortComparatorByDate comparator = new FormRelationshipBeanSortComparatorByDate();

    private FormRelationshipBeanSortComparatorByDate() {
    }

    public static FormRelationshipBeanSortComparatorByDate getInstance() {
        return comparator;
    }

    public int compare(FormRelationshipBean o1, FormRelationshipBean o2) {
        Date date1 = o1.getCreateTime();
        Date date2 = o2.getCreateTime();
        //null放末尾
        if(date1 == null && date2 != null) {
            return 1;
        } else if(date2 == null && date1 != null) {
            return -1;
        } else if(date1 == null && date2 == null) {
            return 0;
        } else {
            // The arguments are reversed so that a later date sorts first; two null dates compare
            // equal.
            return date2.compareTo(date1);
        }
    }
}
