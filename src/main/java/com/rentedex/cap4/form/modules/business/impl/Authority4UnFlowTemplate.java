/*
 * Lists the templates that each form of a business configuration binds outside any workflow, and
 * manages their organization grants as FormModuleAuth rows. getFormAppBOList walks the
 * configuration items to cached FormBeans and emits one FormAppBO per entry of the bind's unflow
 * template map, copying the template's auth string pair. saveAuthority rebuilds every row for one
 * template: it parses authId "type|id" items, deletes existing rows by module id, re-reads and
 * deletes any leftovers, saves the new rows, then evicts and reloads the form in the cache.
 * removeAuthority only deletes and reloads, and both write paths do nothing when the form is not
 * enabled.
 */
package com.rentedex.cap4.form.modules.business.impl;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BizEnums;
import com.rentedex.cap4.form.modules.business.BusinessAuthorityManager;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CapBizConfigItemManager;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.po.CapBizConfigItem;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.engin.authorization.FormAuthModuleDAO;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.util.UUIDLong;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;

public class Authority4UnFlowTemplate implements BusinessAuthorityManager {

    /**
     * Used only to record rows that survive the bulk delete in saveAuthority.
     */
    private final Log                 logger = CtpLogFactory.getLog(Authority4UnFlowTemplate.class);
    private CapBizConfigItemManager capBizConfigItemManager;
    private CAP4FormCacheManager cap4FormCacheManager;
    private BusinessManager   businessManager4;
    private FormAuthModuleDAO formAuthModuleDAO;

    @Override
    public int getId() {
        return 6;
    }

    @Override
    public List<FormAppBO> getFormAppBOList(Long bizConfigId) throws BusinessException {

        List<FormAppBO> formBoList = new ArrayList<>();
        if (bizConfigId != null) {
            // An unknown configuration id also yields an empty list.
            BizConfigBean bizConfig = businessManager4.findBizConfigById(bizConfigId);
            if (bizConfig != null) {

                List<CapBizConfigItem> capBizConfigItemList = capBizConfigItemManager.findByBizId(bizConfigId);
                for (CapBizConfigItem capBizConfigItem : capBizConfigItemList) {

                    FormBean fb = cap4FormCacheManager.getForm(capBizConfigItem.getFormId());
                    // Items whose form cannot be loaded from the cache are skipped.
                    if (fb == null) {
                        continue;
                    }

                    Map<String, FormBindAuthBean> unTemplates = fb.getBind().getUnFlowTemplateMap(); // 脱离流程的表单模板
                    Set<Map.Entry<String, FormBindAuthBean>> set = unTemplates.entrySet();
                    for (Iterator<Map.Entry<String, FormBindAuthBean>> it = set.iterator(); it.hasNext(); ) {
                        Map.Entry<String, FormBindAuthBean> entry = it.next();
                        FormBindAuthBean template = entry.getValue();

                        FormAppBO bo = new FormAppBO();
                        // saveAuthority and removeAuthority parse this id back with
                        // Long.parseLong, so it must stay the numeric template id.
                        bo.setId(template.getId().toString());
                        bo.setSourceValue(template.getId()); // 模板ID
                        // Unlike the self-design portal source, the category here is the
                        // configuration name.
                        bo.setCategoryId(bizConfig.getName());
                        // The form id is what the write paths use for the enabled check and the
                        // cache reload.
                        bo.setFormAppmainId(fb.getId());
                        bo.setSourceType(BizEnums.UnifiedAuthType.UNFLOWFORMTEMPLATE.getKey());
                        bo.setSourctTypeName(BizEnums.UnifiedAuthType.UNFLOWFORMTEMPLATE.getText() + "(" + fb.getFormName() + ")");
                        bo.setName(template.getName());
                        bo.setTitle(fb.getFormName());

                        String[] authInfo = template.getAuthStr();
                        // Element 0 becomes authId and element 1 authName; shorter or missing
                        // arrays leave both unset.
                        if (authInfo != null && authInfo.length > 1) {
                            bo.setAuthId(authInfo[0]);
                            bo.setAuthName(authInfo[1]);
                        }

                        formBoList.add(bo);
                    }

                }

            }
        }
        return formBoList;
    }

    @Override
    public Integer getSort() {
        return 4;
    }

    @Override
    public boolean isEnableUsed() {
        return true;
    }

    @Override
    public void saveAuthority(FormAppBO fabo) throws Exception {
        // For a disabled form nothing is written and no error is raised.
        if (!cap4FormCacheManager.isEnabled(fabo.getFormAppmainId()))
            return;

        List<FormModuleAuth> moduleList = new ArrayList<>();
        // authId must hold at least one "type|id" item; an empty string splits into one empty item
        // whose parsing fails before anything is deleted.
        String[] authObj = fabo.getAuthId().split(",");
        for (String authItem : authObj) {
            FormModuleAuth moduleAuth = new FormModuleAuth();
            moduleAuth.setId(UUIDLong.longUUID());
            moduleAuth.setFormId(fabo.getFormAppmainId());
            // Every new row gets a fresh id, the fixed state 2 and the BindAppForm module type.
            moduleAuth.setState(2);
            moduleAuth.setModuleId(Long.parseLong(fabo.getId()));
            moduleAuth.setModuleType(Enums.FormModuleAuthModuleType.BindAppForm.getKey());

            String[] orgParts = authItem.split("\\|"); // 0-类型，1-id
            // The type text is mapped to its enum key by lookup, so "X|12" stores the key for X
            // and org id 12; unknown text makes this lookup fail.
            moduleAuth.setOrgType(Enums.FormModuleAuthOrgType.getFormModuleAuthOrgTypeByText(orgParts[0]).getKey());
            moduleAuth.setOrgId(Long.parseLong(orgParts[1]));

            moduleList.add(moduleAuth);
        }
        // Rows are built before this delete, so malformed input throws while the existing grants
        // are still intact.
        formAuthModuleDAO.deleteByModuleId(Long.parseLong(fabo.getId()));

        // Re-reading after the delete catches rows it left behind; they are logged and removed one
        // by one so saveOrUpdate does not add to stale grants.
        List<FormModuleAuth> formModuleAuthList = formAuthModuleDAO.selectByModuleId(Long.parseLong(fabo.getId()));
        if (CollectionUtils.isNotEmpty(formModuleAuthList)) {
            logger.info(fabo.getId() + "=删除出错=" + formModuleAuthList.size());
            formAuthModuleDAO.delete(formModuleAuthList);
        }
        formAuthModuleDAO.saveOrUpdate(moduleList);
        // Reloading the form rebuilds its cached bean after the rows changed.
        formInit(fabo);
    }

    @Override
    public void removeAuthority(FormAppBO fabo) throws Exception {
        if (!cap4FormCacheManager.isEnabled(fabo.getFormAppmainId()))
            return;

        // Deletes every grant row for this template without the leftover check that saveAuthority
        // does.
        formAuthModuleDAO.deleteByModuleId(Long.parseLong(fabo.getId()));
        formInit(fabo);
    }

    private void formInit(FormAppBO fabo) throws BusinessException {
        // Evicting first means initForm rebuilds the bean from the current rows rather than
        // keeping the old one.
        cap4FormCacheManager.removeFormBean(fabo.getFormAppmainId());
        cap4FormCacheManager.initForm(fabo.getFormAppmainId());
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setCapBizConfigItemManager(CapBizConfigItemManager capBizConfigItemManager) {
        this.capBizConfigItemManager = capBizConfigItemManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setFormAuthModuleDAO(FormAuthModuleDAO formAuthModuleDAO) {
        this.formAuthModuleDAO = formAuthModuleDAO;
    }

}
