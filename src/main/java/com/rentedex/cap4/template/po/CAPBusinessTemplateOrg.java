/*
 * Persistence object linking one template to one organisation entity, named by orgId and orgType,
 * and recording only when and by whom the link was made, with no modify fields. Nothing here stops
 * the same template, id and type from being stored twice.
 */
package com.rentedex.cap4.template.po;

import com.rentedex.ctp.common.po.BasePO;

import java.sql.Timestamp;

/**
 * 业务模板的授权（组织模型实体）
 */
public class CAPBusinessTemplateOrg extends BasePO {

    // 模板Id
    private Long templateId;

    // 组织模型实体Id
    private Long orgId;

    // 组织模型实体类型
    private String orgType;

    // 创建时间
    private Timestamp createDate;

    // 创建人
    private Long createMember;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * orgType is a free String with no enum here, so matching it is a plain string comparison.
     */
    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public Timestamp getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Timestamp createDate) {
        this.createDate = createDate;
    }

    public Long getCreateMember() {
        return createMember;
    }

    public void setCreateMember(Long createMember) {
        this.createMember = createMember;
    }
}
