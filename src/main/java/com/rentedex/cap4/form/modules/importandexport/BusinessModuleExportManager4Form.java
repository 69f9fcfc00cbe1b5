/*
 * Coordinates the form side of a business package import by passing each phase to every
 * BusinessFormExportManager that FormDesignUtil.getExportManagerList() returns, in list order.
 * redirectBusiness saves the ids of the imported forms, enums and serial numbers in the session,
 * under keys built from the current user id, the biz config id and a suffix. mergeRedirectData,
 * finalSaveRedirectData and clearBusinessData read those keys back, so redirectBusiness must run
 * first, in the same session and for the same config. clearBusinessData and rollBackImportData
 * remove the keys again.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnum;
import com.rentedex.ctp.form.po.FormSerialNumber;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * Description : 业务生成器表单相关导入导出管理类
 */
public class BusinessModuleExportManager4Form extends AbstractBusinessModuleExportManager{

    /**
     * Used only by clearBusinessData, so that a failed enum delete or form cleanup is logged and
     * the loop carries on.
     */
    private final Log logger = CtpLogFactory.getLog(BusinessModuleExportManager4Form.class);
    /**
     * Set through its setter; used to persist forms in finalSaveRedirectData and to clear form
     * data in clearBusinessData.
     */
    private CAP4FormManager cap4FormManager;
    /**
     * Set through its setter; the source of every FormBean this class reads by id, and evicted
     * from in clearBusinessData.
     */
    private CAP4FormCacheManager cap4FormCacheManager;
    /**
     * Set through its setter; used only to delete imported enums during cleanup.
     */
    private EnumManager enumManagerNew;
    /**
     * Set through its setter; used only to look up and evict serial numbers during cleanup.
     */
    private FormCacheManager formCacheManager;

    @Override
    public Integer getSort() {
        // Returns the fixed value 6; this class does not use the value itself.
        return 6;
    }

    @Override
    public void saveImportData(BusinessDataBean businessDataBean, List directSaveList) throws BusinessException {
        // Each form export manager saves its own share of the imported data, one after another.
        List<BusinessFormExportManager> managerList = FormDesignUtil.getExportManagerList();
        for (BusinessFormExportManager manager : managerList) {
            manager.saveImportData(businessDataBean);
        }
    }

    @Override
    public void rollBackImportData(BusinessDataBean businessDataBean, List directDeleteList) throws BusinessException {
        // The managers roll back first, and the session keys are removed only after all of them
        // have run.
        List<BusinessFormExportManager> managerList = FormDesignUtil.getExportManagerList();
        for (BusinessFormExportManager manager : managerList) {
            manager.rollBackImportData(businessDataBean);
        }
        // Removes the form, enum and serial-number id lists, so later phases for this config find
        // nothing left.
        clearSessionContent(businessDataBean.getBizConfigBean().getId());
    }

    @Override
    public void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean, BusinessDataBean businessDataBean) throws BusinessException {
        List<FormBean> formBeanList = businessDataBean.getFormBeanList();
        List<Long> formIdList = new ArrayList<>();

        List<BusinessFormExportManager> managerList = FormDesignUtil.getExportManagerList();

        // Every manager sees every form, and each form id is recorded for the later phases, which
        // read it from the session.
        for (FormBean formBean : formBeanList) {
            formIdList.add(formBean.getId());
            for (BusinessFormExportManager manager : managerList) {
                manager.redirectForm(formBean, businessRedirectDataBean, businessDataBean);
            }
        }
        // 将枚举的信息进行保存
        List<Map<String, String>> enumInfo = businessDataBean.getEnumDetail4Display();
        // The display rows go to the client under "enums", and the raw enum ids go to the session
        // so clearBusinessData can delete them.
        if(Strings.isNotEmpty(enumInfo)){
            businessRedirectDataBean.addBaseData("enums",enumInfo);
            // 仍然需要记录一下真实的枚举数据
            List<CtpEnum> ctpEnumList = businessDataBean.getCtpEnumList();
            List<Long> enumIdList = new ArrayList<>();
            for (CtpEnum ctpEnum : ctpEnumList) {
                enumIdList.add(ctpEnum.getId());
            }
            // For example, user 5 and config 9 give the key "5_9_enums".
            AppContext.putSessionContext(AppContext.currentUserId() + "_" + businessDataBean.getBizConfigBean().getId() + "_enums", enumIdList);
        }
        List<Map<String, String>> serialNumInfo = businessDataBean.getSerialNumDetail4Display();
        // Same scheme as enums: the display rows go under "serialnumbers" and the ids go to the
        // session.
        if(Strings.isNotEmpty(serialNumInfo)){
            businessRedirectDataBean.addBaseData("serialnumbers",serialNumInfo);
            // 仍然需要记录一下真实的流水号数据
            List<FormSerialNumber> serialNumberList = businessDataBean.getFormSerialNumberList();
            List<Long> serialNumIdList = new ArrayList<>();
            for (FormSerialNumber serialNumber : serialNumberList) {
                serialNumIdList.add(serialNumber.getId());
            }
            AppContext.putSessionContext(AppContext.currentUserId() + "_" + businessDataBean.getBizConfigBean().getId() + "_serialnumbers", serialNumIdList);
        }
        // Stored even when no forms were imported, so the later phases get an empty list under
        // "_formIds" rather than nothing.
        AppContext.putSessionContext(AppContext.currentUserId() + "_" + businessDataBean.getBizConfigBean().getId() + "_formIds", formIdList);
    }

    @Override
    public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, BizConfigBean bizConfigBean) throws BusinessException {
        // Reads the form ids saved by redirectBusiness for this user and config.
        List<Long> formIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_formIds");
        Map<Long, Map<String, List<Map<String, Object>>>> redirectData4Module = new HashMap<>(16);
        // Splits the flat redirect data into one map per form, keyed by form id, so each form only
        // gets its own entries.
        FormDesignUtil.assortRedirectData(redirectData, redirectData4Module);
        List<BusinessFormExportManager> managerList = FormDesignUtil.getExportManagerList();
        for (Long formId : formIdList) {
            // Forms are read from the form cache, the same place finalSaveRedirectData reads them
            // from before saving.
            FormBean formBean = cap4FormCacheManager.getForm(formId);
            Map<String, List<Map<String, Object>>> redirectMap = redirectData4Module.get(formBean.getId());
            // A form with no redirect entries is skipped, so the managers only merge forms that
            // have data.
            if(redirectMap == null || redirectMap.isEmpty()){
                continue;
            }
            for (BusinessFormExportManager manager : managerList) {
                manager.mergeRedirectData(redirectMap, formBean);
            }
        }
    }

    @Override
    public void finalSaveRedirectData(BizConfigBean bizConfigBean) throws BusinessException {
        List<Long> formIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_formIds");
        for (Long formId : formIdList) {
            FormBean formBean = cap4FormCacheManager.getForm(formId);
            // Each cached form is saved, so it should hold the merged redirect changes by this
            // point.
            cap4FormManager.saveOrUpdateFormBean(formBean, 2);
        }
    }

    @Override
    public void clearBusinessData(BizConfigBean bizConfigBean) {
        // Collects serial numbers and form definitions so they are deleted in a single batch at
        // the end.
        List batchDeleteList = new ArrayList();
        // All three id lists are read before clearSessionContent runs on the next lines, which
        // removes them.
        List<Long> formIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_formIds");
        List<Long> enumIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_enums");
        List<Long> serialNumIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_serialnumbers");
        clearSessionContent(bizConfigBean.getId());
        // Enums are deleted one at a time; a failure is logged and the rest are still deleted.
        if(Strings.isNotEmpty(enumIdList)){
            for (Long enumId : enumIdList) {
                try {
                    enumManagerNew.deleteEnum(enumId);
                } catch (BusinessException e) {
                    logger.info("清理枚举异常：" + e.getMessage(), e);
                }
            }
        }
        if(Strings.isNotEmpty(serialNumIdList)){
            List<FormSerialNumber> serialNumberList = new ArrayList<>();
            for (Long serialId : serialNumIdList) {
                try {
                    // If the lookup throws, that serial number is left out of the batch delete,
                    // but the next line still evicts it from the cache.
                    serialNumberList.add(formCacheManager.getSerialNumber(serialId).toFormSerialNumber());
                } catch (BusinessException e) {
                }
                formCacheManager.removeFormSerialNumberBean(serialId);
            }
            batchDeleteList.addAll(serialNumberList);
        }
        if(Strings.isNotEmpty(formIdList)){
            List<FormBean> formBeanList = new ArrayList<>();
            for (Long formId : formIdList) {
                FormBean formBean = cap4FormCacheManager.getForm(formId);
                // An id whose form is no longer in the cache is skipped completely: no data is
                // cleared, no definition is deleted and no manager sees it.
                if(formBean == null){
                    continue;
                }
                // The form is added before the cleanup below, so the managers still get it even if
                // clearing its data fails.
                formBeanList.add(formBean);
                cap4FormCacheManager.removeFormBean(formId);
                try {
                    // If this throws, the definition is not queued for deletion and the error is
                    // only logged.
                    cap4FormManager.clearFormBeanData(formId);
                    CAPFormDefinition formDefinition = formBean.toFormDefinition();
                    if(formDefinition != null){
                        batchDeleteList.add(formDefinition);
                    }
                } catch (BusinessException e) {
                    logger.info("取消安装删除表单数据异常：" + e.getMessage(), e);
                }
            }
            // The managers only receive forms that were found in the cache.
            if(Strings.isNotEmpty(formBeanList)){
                List<BusinessFormExportManager> managerList = FormDesignUtil.getExportManagerList();
                for (BusinessFormExportManager manager : managerList) {
                    manager.clearData(formBeanList);
                }
            }
        }
        // Deletes the queued serial numbers and then the form definitions in one call; it runs
        // even when nothing was queued.
        DBAgent.deleteAll(batchDeleteList);
    }

    /**
     * The key format must match the one redirectBusiness writes: current user id, "_", config id,
     * then the suffix.
     */
    private void clearSessionContent(Long bizConfigId){
        AppContext.removeSessionArrribute(AppContext.currentUserId() + "_" + bizConfigId + "_formIds");
        AppContext.removeSessionArrribute(AppContext.currentUserId() + "_" + bizConfigId + "_enums");
        AppContext.removeSessionArrribute(AppContext.currentUserId() + "_" + bizConfigId + "_serialnumbers");
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setEnumManagerNew(EnumManager enumManagerNew) {
        this.enumManagerNew = enumManagerNew;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }
}
