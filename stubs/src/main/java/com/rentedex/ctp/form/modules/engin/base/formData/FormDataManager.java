/* Stand-in for the platform's older form engine data manager: only the members this module calls. */
package com.rentedex.ctp.form.modules.engin.base.formData;

import java.util.List;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.lbs.manager.LbsManager;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.bean.FormFieldComBean.FormFieldComEnum;
import com.rentedex.ctp.form.service.FormCacheManager;

public class FormDataManager {

    /** Location-record states: still used by the form data, or no longer. */
    public static final int LBS_STATE_UNUSED = 0;
    public static final int LBS_STATE_IN_FORM = 2;

    private FormDataDAO formDataDAO;
    private FormCacheManager formCacheManager;

    public void setFormDataDAO(FormDataDAO formDataDAO) {
        this.formDataDAO = formDataDAO;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    private FormBean formOf(FormDataMasterBean bean) throws BusinessException {
        Long formId = bean.getFormTable() == null ? null : bean.getFormTable().getFormId();
        FormBean form = formId == null ? null : formCacheManager.getForm(formId);
        if (form == null) {
            throw new BusinessException("表单不存在：" + formId);
        }
        return form;
    }

    public void insertOrUpdateMasterData(FormDataMasterBean bean) throws BusinessException {
        formDataDAO.saveOrUpdate(bean);
    }

    public void insertOrUpdateMasterData(List<FormDataMasterBean> beans) throws BusinessException {
        for (FormDataMasterBean b : beans) {
            formDataDAO.saveOrUpdate(b);
        }
    }

    public void deleteMasterData(List<FormDataMasterBean> beans) throws BusinessException {
        for (FormDataMasterBean b : beans) {
            formDataDAO.delete(formOf(b), b.getId());
        }
    }

    public void deleteData(long masterId, FormBean form) throws BusinessException {
        formDataDAO.delete(form, masterId);
    }

    /** Saves the record of a form without a flow (its content is the record itself). */
    public void saveDataAndContent(FormBean form, FormDataMasterBean bean, long senderId, Long templateId, String title) throws BusinessException {
        if (bean.getFieldValue("start_member_id") == null) {
            bean.addFieldValue("start_member_id", senderId);
        }
        if (bean.getFieldValue("start_date") == null) {
            bean.addFieldValue("start_date", new java.util.Date());
        }
        formDataDAO.saveOrUpdate(bean);
    }

    /**
     * Brings the record's location rows in line with its data: they stay in use while a field of the given control
     * type holds a value, and become unused when none does.
     */
    public void deleteNotInFormDataLbs(FormDataMasterBean bean, String inputType) throws BusinessException {
        FormBean form = formOf(bean);
        boolean used = false;
        for (FormFieldBean f : form.getAllFieldBeans()) {
            FormFieldComEnum e = f.getInputTypeEnum();
            if (e.getKey().equals(inputType) && bean.getFieldValue(f.getName()) != null) {
                used = true;
                break;
            }
        }
        LbsManager lbsManager = (LbsManager) AppContext.getBean("lbsManager");
        lbsManager.updateStateByMasterDataId(bean.getId(), used ? LBS_STATE_IN_FORM : LBS_STATE_UNUSED);
    }
}
