/* Stand-in for the platform's older form engine CtpTemplateRelationAuth: only the members this module calls. */
package com.rentedex.ctp.form.po;

import com.rentedex.ctp.common.po.BasePO;

public class CtpTemplateRelationAuth extends BasePO {

    private static final long serialVersionUID = 1L;
    private Long templateId;
    private Long formId;
    private Long relationId;
    private Integer authType;
    private Long orgId;
    private Integer orgType;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public Long getRelationId() {
        return relationId;
    }

    public void setRelationId(Long relationId) {
        this.relationId = relationId;
    }

    public Integer getAuthType() {
        return authType;
    }

    public void setAuthType(Integer authType) {
        this.authType = authType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Integer getOrgType() {
        return orgType;
    }

    public void setOrgType(Integer orgType) {
        this.orgType = orgType;
    }
}
