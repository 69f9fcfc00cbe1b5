/* Stand-in for the platform's older form engine business source type of flow forms ("formApp"): only the members this
   module calls. It lists the older engine's flow forms. */
package com.rentedex.ctp.form.modules.business.impl;

import java.util.ArrayList;
import java.util.List;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.modules.business.BusinessSourceTypeManager;
import com.rentedex.ctp.form.modules.business.FormAppBO;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums;

public class BusinessSourceType4FlowTemplate implements BusinessSourceTypeManager {

    public static final String ID = "formApp";

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public List<FormAppBO> getFormAppBOList(User user, String conditionType, String conditionValue, boolean isAll) {
        FormCacheManager cache = (FormCacheManager) AppContext.getBean("formCacheManager");
        List<FormAppBO> list = new ArrayList<FormAppBO>();
        for (FormBean f : cache.getFormList()) {
            if (!cache.isEnabled(f)) {
                continue;
            }
            if (!isAll && user != null && f.getOwnerId() != null && !f.getOwnerId().equals(user.getId())) {
                continue;
            }
            if (conditionValue != null && !conditionValue.isEmpty() && (f.getFormName() == null || !f.getFormName().contains(conditionValue))) {
                continue;
            }
            FormAppBO bo = new FormAppBO();
            bo.setId(String.valueOf(f.getId()));
            bo.setName(f.getFormName());
            bo.setTitle(f.getFormName());
            bo.setFormAppmainId(f.getId());
            bo.setSourceType(Enums.SourceType.SOURCE_TYPE_FLOWTEMPLATE.getKey());
            bo.setSourctTypeName(Enums.FormType.getEnumByKey(f.getFormType()) == null ? "" : Enums.FormType.getEnumByKey(f.getFormType()).getText());
            bo.setSourceValue(f.getId());
            bo.setCategoryId(f.getCategoryId() == null ? null : String.valueOf(f.getCategoryId()));
            list.add(bo);
        }
        return list;
    }
}
