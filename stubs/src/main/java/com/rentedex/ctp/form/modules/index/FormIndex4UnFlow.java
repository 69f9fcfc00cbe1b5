/* Stand-in for the platform's older form engine full-text index provider: only the members this module calls. */
package com.rentedex.ctp.form.modules.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.modules.engin.base.formData.FormDataDAO;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums;

public class FormIndex4UnFlow {

    private FormCacheManager cache() {
        return (FormCacheManager) AppContext.getBean("formCacheManager");
    }

    /**
     * The form that holds the record (a master record id) among the older engine's forms: a map of formId, moduleType
     * and formIndex (its index provider); null when no form holds it.
     */
    public Map<String, Object> findFormIndexModuleType(Long id, boolean withData) throws BusinessException {
        FormDataDAO dao = (FormDataDAO) AppContext.getBean("formDataDAO");
        for (FormBean f : cache().getFormList()) {
            FormDataMasterBean data = dao.selectDataByMasterId(id, f, null);
            if (data != null) {
                Enums.FormType type = Enums.FormType.getEnumByKey(f.getFormType());
                ModuleType mt = type == null ? ModuleType.form : type.getModuleType();
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("formId", f.getId());
                m.put("moduleType", mt.getKey());
                m.put("formIndex", new FormIndexModuleType(f, data, mt));
                return m;
            }
        }
        return null;
    }

    /** The module types whose form contents are indexed. */
    public List<ModuleType> getAllModuleType() {
        List<ModuleType> list = new ArrayList<ModuleType>();
        for (Enums.FormType t : Enums.FormType.values()) {
            if (!list.contains(t.getModuleType())) {
                list.add(t.getModuleType());
            }
        }
        return list;
    }

    /** The text of the record for the index ("display: value" of each master field). */
    public String getFormContentFromDataBean(FormBean form, Long masterId, Long summaryId, Object view, Object right) throws BusinessException {
        if (form == null) {
            return "";
        }
        FormDataDAO dao = (FormDataDAO) AppContext.getBean("formDataDAO");
        return contentOf(form, dao.selectDataByMasterId(masterId, form, null));
    }

    static String contentOf(FormBean form, FormDataMasterBean data) {
        StringBuilder sb = new StringBuilder();
        if (data == null) {
            return "";
        }
        for (FormFieldBean f : form.getAllFieldBeans()) {
            if (!f.isMasterField()) {
                continue;
            }
            Object[] shown = f.getDisplayValue(data.getFieldValue(f.getName()), false);
            if (shown[1] != null) {
                sb.append(f.getDisplay()).append(": ").append(shown[1]).append('\n');
            }
        }
        return sb.toString();
    }
}
