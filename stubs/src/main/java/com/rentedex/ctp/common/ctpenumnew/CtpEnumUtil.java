/* Stand-in for the platform's enum helper: only the members this module calls. */
package com.rentedex.ctp.common.ctpenumnew;

import com.rentedex.ctp.common.po.ctpenumnew.CtpEnum;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumBean;

public final class CtpEnumUtil {

    private CtpEnumUtil() {
    }

    /** A bean holding the enum's fields (items not filled). */
    public static CtpEnumBean transCtpEnumToBean(CtpEnum e) {
        if (e == null) {
            return null;
        }
        CtpEnumBean bean = new CtpEnumBean();
        copy(e, bean);
        return bean;
    }

    /** The plain persistent enum of the bean's fields. */
    public static CtpEnum transBeanToCtpEnum(CtpEnumBean bean) {
        if (bean == null) {
            return null;
        }
        CtpEnum e = new CtpEnum();
        copy(bean, e);
        return e;
    }

    private static void copy(CtpEnum from, CtpEnum to) {
        to.setId(from.getId());
        to.setEnumname(from.getEnumname());
        to.setDescription(from.getDescription());
        to.setLabel(from.getLabel());
        to.setCategory(from.getCategory());
        to.setEnumtype(from.getEnumtype());
        to.setEnumstate(from.getEnumstate());
        to.setIfuse(from.getIfuse());
        to.setProgramCode(from.getProgramCode());
        to.setParentId(from.getParentId());
        to.setSortnumber(from.getSortnumber());
        to.setOrgAccountId(from.getOrgAccountId());
        to.setCreateMemberId(from.getCreateMemberId());
        to.setBelongMemberId(from.getBelongMemberId());
        to.setCreateDate(from.getCreateDate());
    }
}
