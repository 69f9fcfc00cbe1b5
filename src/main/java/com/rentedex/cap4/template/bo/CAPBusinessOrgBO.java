/*
 * Represents one authorisation of a template to an organisation-model entity, identified by
 * orgType and orgId, and converts it between maps and the persistent CAPBusinessTemplateOrg.
 * orgName is set only by importFromJSon and setOrgName: importFromPO does not read it and
 * exportToPO does not write it. Both export maps fill the name through getOrgNameForExport, which
 * asks the OrgManager bean for it when none is held. As a result, a BO loaded from the PO can
 * still export a name for the install step to match on.
 */
package com.rentedex.cap4.template.bo;

import com.rentedex.cap4.template.po.CAPBusinessTemplateOrg;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.organization.bo.V3xOrgEntity;
import com.rentedex.ctp.organization.manager.OrgManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import java.text.ParseException;

/**
 * 模板授权BO
 */
public class CAPBusinessOrgBO {

    private String id;

    // 模板Id
    private String templateId;

    // 组织模型实体Id
    private String orgId;

    // 组织模型实体类型
    private String orgType;

    // 组织模型实体名称（导入导出时使用）
    private String orgName;

    // 创建时间
    private String createDate;

    // 创建人
    private String createMemberId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgType() {
        return orgType;
    }

    public void setOrgType(String orgType) {
        this.orgType = orgType;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateMemberId() {
        return createMemberId;
    }

    public void setCreateMemberId(String createMemberId) {
        this.createMemberId = createMemberId;
    }


    /**
     * Used only for the warning logged when the entity-name lookup fails.
     */
    private static final Log LOGGER = LogFactory.getLog(CAPBusinessOrgBO.class);

    /**
     * 授权信息：id、orgId、orgType、orgName
     */
    public Map<String, Object> exportToSimpleMap() {
        // This is the short form without templateId or the audit fields, yet it may still trigger
        // an organisation lookup through getOrgNameForExport on each call.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("orgId", orgId);
        map.put("orgType", orgType);
        map.put("orgName", getOrgNameForExport());
        return map;
    }

    /**
     * 导出（模板包），带组织模型实体的名称，安装时据此重新匹配实体
     */
    public Map<String, Object> exportToJSon() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("templateId", templateId);
        map.put("orgId", orgId);
        map.put("orgType", orgType);
        map.put("createDate", createDate);
        map.put("createMemberId", createMemberId);
        // The name comes from getOrgNameForExport and not from the field directly, so it may be
        // looked up live when orgName is null.
        map.put("orgName", getOrgNameForExport());
        return map;
    }

    public void importFromJSon(Map<String, Object> map) {
        if (map == null) {
            return;
        }
        this.id = CAPParamUtil.getString(map, "id");
        this.templateId = CAPParamUtil.getString(map, "templateId");
        this.orgId = CAPParamUtil.getString(map, "orgId");
        this.orgType = CAPParamUtil.getString(map, "orgType");
        // Map import is the only path that fills orgName, so a BO installed from a template
        // package carries the exported name, not one looked up on this system.
        this.orgName = CAPParamUtil.getString(map, "orgName");
        this.createDate = CAPParamUtil.getString(map, "createDate");
        this.createMemberId = CAPParamUtil.getString(map, "createMemberId");
    }

    public void importFromPO(CAPBusinessTemplateOrg po) {
        if (po == null) {
            return;
        }
        // orgName is not touched here, so a BO filled from a PO keeps any earlier name, or null.
        // In that case export falls back to a lookup.
        this.id = CAPBusinessBOUtil.toStr(po.getId());
        this.templateId = CAPBusinessBOUtil.toStr(po.getTemplateId());
        this.orgId = CAPBusinessBOUtil.toStr(po.getOrgId());
        this.orgType = po.getOrgType();
        this.createDate = CAPBusinessBOUtil.formatDate(po.getCreateDate());
        this.createMemberId = CAPBusinessBOUtil.toStr(po.getCreateMember());
    }

    /**
     * 转为PO，创建时间为空时取当前时间，Id为空时生成新Id
     */
    public CAPBusinessTemplateOrg exportToPO() throws ParseException {
        CAPBusinessTemplateOrg po = new CAPBusinessTemplateOrg();
        po.setId(CAPBusinessBOUtil.toLong(id));
        // Keeps the id parsed from the string and generates one only when it is missing, as in the
        // other BOs.
        po.setIdIfNew();
        po.setTemplateId(CAPBusinessBOUtil.toLong(templateId));
        po.setOrgId(CAPBusinessBOUtil.toLong(orgId));
        po.setOrgType(orgType);
        // Only the creation date and creator are stored. An empty createDate becomes the current
        // time, and a malformed one throws ParseException.
        po.setCreateDate(CAPBusinessBOUtil.toTimestampOrNow(createDate));
        po.setCreateMember(CAPBusinessBOUtil.toLong(createMemberId));
        return po;
    }

    /**
     * 没有名称时从组织模型取实体名称，取不到时为null
     */
    private String getOrgNameForExport() {
        // A held name is returned without a lookup. Without both orgType and orgId no lookup is
        // possible, so the result is orgName, which is null on that branch.
        if (orgName != null || orgType == null || orgId == null) {
            return orgName;
        }
        try {
            OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
            // Long.valueOf throws NumberFormatException when orgId is not numeric. The catch below
            // handles that like any other lookup failure.
            V3xOrgEntity entity = orgManager.getEntity(orgType, Long.valueOf(orgId));
            // The name found is returned but not stored in orgName, so every export call repeats
            // the lookup.
            return entity == null ? null : entity.getName();
        } catch (Exception e) {
            // Any failure, including a missing bean, is logged with the type and id and turned
            // into a null name, so the export still completes.
            LOGGER.warn("get org entity name error, orgType=" + orgType + ", orgId=" + orgId, e);
            return null;
        }
    }

    @Override
    public String toString() {
        // orgName is left out, so toString never triggers the organisation lookup.
        return "CAPBusinessOrgBO{id=" + id + ", templateId=" + templateId + ", orgId=" + orgId + ", orgType=" + orgType + "}";
    }
}
