/*
 * Exposes the business templates of a business configuration as authorization entries and writes
 * their organization grants back through the template design service. getFormAppBOList turns each
 * template from the menu lookup into a FormAppBO whose authId packs every assigned organization as
 * "type|id" pairs joined by commas. saveAuthority splits that same string back into orgId/orgType
 * maps and passes them, keyed to the single template id, to multiSaveTemplateOrgAuth.
 * removeAuthority clears authId and reuses the save path, so revoking is a save with an empty data
 * list.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.business.BusinessAuthorityManager;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.template.bo.CAPBusinessOrgBO;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.service.CAPTemplateDesignService;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Authority4SelfDesignPortal implements BusinessAuthorityManager {

    /**
     * 注入
     */
    private CAPBusinessTemplateManager capBusinessTemplateManager;
    private CAPTemplateDesignService   capTemplateDesignService;

    @Override
    public int getId() {
        return 2;
    }

    @Override
    public List<FormAppBO> getFormAppBOList(Long bizConfigId) throws BusinessException {
        List<FormAppBO> formBoList = new ArrayList<>();
        // A null configuration id yields an empty list rather than an error.
        if (bizConfigId != null) {
            List<CAPBusinessTemplateBO> capBusinessTemplateBOList = capBusinessTemplateManager.getCAPBusinessTemplatesForMenu(bizConfigId);
            for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOList) {
                FormAppBO bo = new FormAppBO();

                bo.setId(capBusinessTemplateBO.getId());
                bo.setName(capBusinessTemplateBO.getName());
                // The category here is the configuration id as text, not a name.
                bo.setCategoryId(bizConfigId.toString());
                bo.setSourceType(BizEnums.UnifiedAuthType.SOURCE_TYPE_SELFDESIGNPORTAL.getKey()); // 自定义门户数据标识
                bo.setSourctTypeName(BizEnums.UnifiedAuthType.SOURCE_TYPE_SELFDESIGNPORTAL.getText());
                bo.setTitle(capBusinessTemplateBO.getGoodName());

                //已分配权限
                List<CAPBusinessOrgBO> capBusinessOrgBOList = capBusinessTemplateBO.getCapBusinessOrgBOs();
                // Templates with no assigned organizations leave authId and authName unset.
                if (Strings.isNotEmpty(capBusinessOrgBOList)) {
                    bo.setAuthName(Functions.showOrgEntities(capBusinessOrgBOList, "orgId", "orgType", null));
                    String authIds = "";
                    for (CAPBusinessOrgBO cob : capBusinessOrgBOList) {
                        // For organizations (type A, id 5) and (type B, id 9) this builds
                        // "A|5,B|9,"; the next step drops the final comma, giving exactly the
                        // format saveAuthority parses.
                        authIds += cob.getOrgType() + "|" + cob.getOrgId() + ",";
                    }
                    bo.setAuthId(Strings.isNotEmpty(authIds) ? authIds.substring(0, authIds.length() - 1) : authIds);
                }

                formBoList.add(bo);
            }
        }

        return formBoList;
    }

    @Override
    public boolean isEnableUsed() {
        return true;
    }

    /**
     * 保存授权信息:模板数据
     */
    @Override
    public void saveAuthority(FormAppBO fabo) throws Exception {
        List<String> templateIds = new ArrayList<>();
        // Only one template is saved per call, wrapped in a list because the service takes a batch
        // of template ids.
        templateIds.add(fabo.getId());

        List<Map<String, Object>> data = new ArrayList<>();
        // When authId is empty, data stays empty and the service receives no organizations for the
        // template.
        if (Strings.isNotEmpty(fabo.getAuthId())) {
            String[] authObj = fabo.getAuthId().split(",");
            for (String auth : authObj) {
                // The regex needs the escaped pipe; an item without a '|' has no index 1 and
                // throws ArrayIndexOutOfBoundsException.
                String[] authSp = auth.split("\\|"); // 授权类型|授权值
                Map<String, Object> map = new HashMap<>();
                // Both values are kept as strings; the type comes first in the text but is stored
                // under orgType.
                map.put("orgId", authSp[1]); // 权限数据：组织ID
                map.put("orgType", authSp[0]); // 权限类型
                data.add(map);
            }
        }
        Map<String, Object> params = new HashMap<>();
        params.put("templateIds", templateIds);
        params.put("data", data);

        capTemplateDesignService.multiSaveTemplateOrgAuth(params);
    }

    /**
     * 撤销授权信息:模板数据
     */
    @Override
    public void removeAuthority(FormAppBO fabo) throws Exception {
        // An empty authId makes saveAuthority send an empty data list for this template.
        fabo.setAuthId(""); // 撤销授权数据
        saveAuthority(fabo);
    }

    @Override
    public Integer getSort() {
        return 2;
    }

    public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
        this.capBusinessTemplateManager = capBusinessTemplateManager;
    }

    public void setCapTemplateDesignService(CAPTemplateDesignService capTemplateDesignService) {
        this.capTemplateDesignService = capTemplateDesignService;
    }

}
