/* Stand-in for the platform's template category view object: only the members this module calls. It is a template
 * category itself (callers treat lists of it as lists of categories), made from one and turned back into one. */
package com.rentedex.ctp.common.template.vo;

import com.rentedex.ctp.common.po.template.CtpTemplateCategory;

public class TemplateCategory extends CtpTemplateCategory {

    private static final long serialVersionUID = 1L;

    public TemplateCategory() {
    }

    /** A view of the category: its fields copied. */
    public TemplateCategory(CtpTemplateCategory po) {
        copy(po, this);
    }

    /** The category these fields describe, as a plain persistent object. */
    public CtpTemplateCategory toPO() {
        CtpTemplateCategory po = new CtpTemplateCategory();
        copy(this, po);
        return po;
    }

    private static void copy(CtpTemplateCategory from, CtpTemplateCategory to) {
        if (from == null) {
            return;
        }
        to.setId(from.getId());
        to.setName(from.getName());
        to.setDescription(from.getDescription());
        to.setType(from.getType());
        to.setParentId(from.getParentId());
        to.setSort(from.getSort());
        to.setState(from.getState());
        to.setOrgAccountId(from.getOrgAccountId());
        to.setCreateDate(from.getCreateDate());
        to.setCreateMember(from.getCreateMember());
        to.setModifyDate(from.getModifyDate());
        to.setModifyMember(from.getModifyMember());
        to.setDelete(from.isDelete());
        to.getExtraMap().putAll(from.getExtraMap());
    }
}
