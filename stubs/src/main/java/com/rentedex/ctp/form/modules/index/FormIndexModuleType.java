/* Stand-in for the platform's older form engine index provider of one module type: only the members this module calls. */
package com.rentedex.ctp.form.modules.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.apps.index.bo.AuthorizationInfo;
import com.rentedex.apps.index.bo.IndexInfo;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;

public class FormIndexModuleType {

    private final FormBean form;
    private final FormDataMasterBean data;
    private final ModuleType moduleType;

    public FormIndexModuleType(FormBean form, FormDataMasterBean data, ModuleType moduleType) {
        this.form = form;
        this.data = data;
        this.moduleType = moduleType;
    }

    public ModuleType getModuleType() {
        return moduleType;
    }

    /** The index entry of the record: its form's name as title, its field values as content, its creator as owner. */
    public Object getIndexInfo(Long id, ModuleType type) throws BusinessException {
        IndexInfo info = new IndexInfo();
        info.setEntityID(id);
        info.setAppType(ApplicationCategoryEnum.form);
        info.setTitle(form.getFormName());
        info.setContent(FormIndex4UnFlow.contentOf(form, data));
        info.setCreateDate(data.getStartDate());
        AuthorizationInfo ai = new AuthorizationInfo();
        List<Long> owners = new ArrayList<Long>();
        if (data.getStartMemberId() != null) {
            owners.add(data.getStartMemberId());
        }
        ai.setOwner(owners);
        info.setAuthorizationInfo(ai);
        return info;
    }

    /** Where the record comes from: its form, record and module type. */
    public Map<String, Object> findSourceInfo(Long id) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("formId", form.getId());
        m.put("formName", form.getFormName());
        m.put("masterId", id);
        m.put("moduleType", moduleType == null ? null : moduleType.getKey());
        return m;
    }

    /** Only flow-form records show a summary in the search results. */
    public boolean isShowIndexSummary() {
        return moduleType == ModuleType.collaboration;
    }
}
