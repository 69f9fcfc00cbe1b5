/*
 * Orders SimpleObjectBean entries in ascending order of the sort value of the AuthName enum looked
 * up from each entry's name. Instances come from getInstance.
 */
package com.rentedex.cap4.form.util;

import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;

import java.util.Comparator;

public class FormUnflowTemplateAuthCompare implements Comparator<SimpleObjectBean> {
    @Override
    public int compare(SimpleObjectBean o1, SimpleObjectBean o2) {
        FormBindAuthBean.AuthName a1 = FormBindAuthBean.AuthName.getEnumByKey(o1.getName());
        FormBindAuthBean.AuthName a2 = FormBindAuthBean.AuthName.getEnumByKey(o2.getName());

        // Each name must resolve to an AuthName, because the result is dereferenced without a null
        // check.
        return a1.getSort().compareTo(a2.getSort());
    }

    private FormUnflowTemplateAuthCompare() {
    }

    private static FormUnflowTemplateAuthCompare compare = null;

    public static FormUnflowTemplateAuthCompare getInstance() {
        // Created on the first call and reused afterwards.
        if (compare == null) {
            compare = new FormUnflowTemplateAuthCompare();
        }
        return compare;
    }
}
