/* Stand-in for the platform's older form engine FormModuleAuth: only the members this module calls. */
package com.rentedex.ctp.form.po;

import java.util.HashMap;
import java.util.Map;

import com.rentedex.ctp.common.po.BasePO;

public class FormModuleAuth extends BasePO {

    private static final long serialVersionUID = 1L;

    private Integer moduleType;
    private Integer orgType;
    private Long orgId;
    private Long formId;
    private Long moduleId;
    private Integer state;
    private String moduleName;

    public Integer getModuleType() {
        return moduleType;
    }

    public void setModuleType(Integer moduleType) {
        this.moduleType = moduleType;
    }

    public Integer getOrgType() {
        return orgType;
    }

    public void setOrgType(Integer orgType) {
        this.orgType = orgType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getModuleName() {
        return moduleName;
    }

    public void setModuleName(String moduleName) {
        this.moduleName = moduleName;
    }

    /** Values kept beside the stored columns (not persisted), such as a shown name. */
    private transient Map<String, Object> extraAttrs = new HashMap<String, Object>();

    public Object getExtraAttr(String key) {
        return extraAttrs == null ? null : extraAttrs.get(key);
    }

    public void putExtraAttr(String key, Object value) {
        if (extraAttrs == null) {
            extraAttrs = new HashMap<String, Object>();
        }
        extraAttrs.put(key, value);
    }
}
