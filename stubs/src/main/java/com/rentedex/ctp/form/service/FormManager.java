/* Stand-in for the platform's older form engine manager: only the members this module calls. It works on the
   forms the older engine's cache holds; their data sit in the forms' own tables. */
package com.rentedex.ctp.form.service;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.rentedex.apps.collaboration.enums.ColHandleType;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.content.comment.Comment;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.affair.CtpAffair;
import com.rentedex.ctp.form.bean.FormAuthViewBean;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;
import com.rentedex.ctp.form.bean.FormDataSubBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.bean.FormTableBean;
import com.rentedex.ctp.form.modules.engin.base.formData.FormDataDAO;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.util.JDBCAgent;
import com.rentedex.ctp.util.UUIDLong;

public class FormManager {

    private static final String SESSION_EDITING_FORM = "ctpForm.editingForm";
    private static final String SESSION_DATA_PREFIX = "ctpForm.masterData.";

    private FormCacheManager formCacheManager;
    private FormDataDAO formDataDAO;

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public void setFormDataDAO(FormDataDAO formDataDAO) {
        this.formDataDAO = formDataDAO;
    }

    private FormBean form(Long formId) throws BusinessException {
        FormBean form = formCacheManager.getForm(formId);
        if (form == null) {
            throw new BusinessException("表单不存在：" + formId);
        }
        return form;
    }

    // ---- the form being designed (kept in the session) ----

    /** The form being edited in this session; with a new copy asked for, a fresh bean is started when there is none. */
    public FormBean getEditingForm(boolean createIfNone) {
        FormBean bean = (FormBean) AppContext.getSessionContext(SESSION_EDITING_FORM);
        if (bean == null && createIfNone) {
            bean = new FormBean();
            bean.setId(UUIDLong.longUUID());
            AppContext.putSessionContext(SESSION_EDITING_FORM, bean);
        }
        return bean;
    }

    /** Puts the form in the session as the one being edited. */
    public FormBean addEditForm(FormBean bean) throws CloneNotSupportedException {
        AppContext.putSessionContext(SESSION_EDITING_FORM, bean);
        return bean;
    }

    /** Table numbers given out by getFormTableNumber in this run. */
    private long reservedTableNumber;

    /**
     * Reserves count table numbers (formmain_NNNN and formson_NNNN share them) and answers the last number used
     * before them: the highest of the forms' tables and of the numbers reserved before.
     */
    public synchronized long getFormTableNumber(int count) throws BusinessException {
        JDBCAgent agent = new JDBCAgent();
        try {
            java.util.List<Object> p = new java.util.ArrayList<Object>();
            p.add("formmain\\_%");
            p.add("formson\\_%");
            agent.execute("select table_name as t from information_schema.tables where table_schema = database() and (table_name like ? or table_name like ?)", p);
            long max = reservedTableNumber;
            for (Map<String, Object> row : agent.resultSetToList()) {
                Object t = row.containsKey("t") ? row.get("t") : row.get("T");
                String num = String.valueOf(t).substring(String.valueOf(t).indexOf('_') + 1);
                if (num.matches("\\d+")) {
                    max = Math.max(max, Long.parseLong(num));
                }
            }
            reservedTableNumber = max + count;
            return max;
        } catch (SQLException e) {
            throw new BusinessException("读取表单表号失败：" + e.getMessage(), e);
        } finally {
            agent.close();
        }
    }

    public boolean hasFormInCategory(Long categoryId) {
        for (FormBean f : formCacheManager.getFormList()) {
            if (categoryId != null && categoryId.equals(f.getCategoryId())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasCheckRule(Long formId) {
        FormBean f = formCacheManager.getForm(formId);
        return f != null && !f.getCheckRule().isEmpty();
    }

    // ---- data ----

    /** The record (from the session when it is being edited there, otherwise from its table). */
    public FormDataMasterBean getDataMasterBeanById(Long masterId, FormBean form, List<String> fields) throws BusinessException, SQLException {
        FormDataMasterBean bean = getSessioMasterDataBean(masterId);
        if (bean != null) {
            return bean;
        }
        return formDataDAO.selectDataByMasterId(masterId, form, fields);
    }

    public FormDataMasterBean getSessioMasterDataBean(Long masterId) {
        return masterId == null ? null : (FormDataMasterBean) AppContext.getSessionContext(SESSION_DATA_PREFIX + masterId);
    }

    /** Keeps the record in the session while it is edited. */
    public void putSessioMasterDataBean(FormBean form, FormDataMasterBean bean, boolean replace, boolean forView) {
        if (bean == null || bean.getId() == null) {
            return;
        }
        String key = SESSION_DATA_PREFIX + bean.getId();
        if (replace || AppContext.getSessionContext(key) == null) {
            AppContext.putSessionContext(key, bean);
        }
    }

    /** Drops the session copy of the record given as "masterDataId"; "true" when one was held. */
    public String removeSessionMasterData(Map<String, Object> params) {
        Object id = params == null ? null : params.get("masterDataId");
        if (id == null) {
            return "false";
        }
        String key = SESSION_DATA_PREFIX + id;
        boolean held = AppContext.getSessionContext(key) != null;
        AppContext.removeSessionArrribute(key);
        return String.valueOf(held);
    }

    /** A master field's value (its shown value when asked). */
    public Object getMasterFieldValue(Long formId, Long masterId, String fieldName, boolean showValue, boolean orgFormulaValue)
            throws BusinessException, SQLException {
        FormBean form = form(formId);
        FormDataMasterBean bean = getDataMasterBeanById(masterId, form, null);
        if (bean == null) {
            return null;
        }
        Object value = bean.getFieldValue(fieldName);
        FormFieldBean field = form.getFieldBeanByName(fieldName);
        if (showValue && field != null) {
            Object[] shown = field.getDisplayValue(value, false);
            return shown[1];
        }
        return value;
    }

    /** The collaboration subject with each {field display name} replaced by the record's value. */
    public String getCollSubjuet(Long formId, String subject, Long masterId, boolean isForward) throws BusinessException {
        if (subject == null) {
            return null;
        }
        FormBean form = form(formId);
        FormDataMasterBean bean;
        try {
            bean = getDataMasterBeanById(masterId, form, null);
        } catch (SQLException e) {
            throw new BusinessException(e.getMessage(), e);
        }
        String result = subject;
        for (FormFieldBean f : form.getAllFieldBeans()) {
            if (f.getDisplay() != null && result.contains("{" + f.getDisplay() + "}")) {
                Object v = bean == null ? null : bean.getFieldValue(f.getName());
                Object[] shown = f.getDisplayValue(v, false);
                result = result.replace("{" + f.getDisplay() + "}", shown[1] == null ? "" : String.valueOf(shown[1]));
            }
        }
        return result;
    }

    /** Builds a record of the form from JSON ({"field": value, ..., "<subTable>": [{...}]}). */
    public FormDataMasterBean structureFormDataMasterBeanWithJson(Long formId, Long rightId, String dataJson, Map<String, Object> ext)
            throws BusinessException {
        FormBean form = form(formId);
        JSONObject json = dataJson == null || dataJson.trim().isEmpty() ? new JSONObject() : JSON.parseObject(dataJson);
        FormTableBean master = form.getMasterTableBean();
        Map<String, Object> values = new HashMap<String, Object>();
        for (String key : json.keySet()) {
            if (!(json.get(key) instanceof JSONArray)) {
                values.put(key, json.get(key));
            }
        }
        FormDataMasterBean bean = new FormDataMasterBean(values, master);
        if (bean.getId() == null) {
            bean.setId(UUIDLong.longUUID());
        }
        for (FormTableBean sub : form.getSubTableBean()) {
            JSONArray rows = json.getJSONArray(sub.getTableName());
            if (rows == null) {
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                Map<String, Object> row = new HashMap<String, Object>(rows.getJSONObject(i));
                if (row.get("id") == null) {
                    row.put("id", UUIDLong.longUUID());
                }
                row.put("sort", i + 1);
                bean.addSubData(sub.getTableName(), new FormDataSubBean(row, sub, bean, new boolean[] { true }));
            }
        }
        if (ext != null) {
            for (Map.Entry<String, Object> e : ext.entrySet()) {
                bean.putExtraAttr(e.getKey(), e.getValue());
            }
        }
        return bean;
    }

    /** Fills empty fields of a new record with the system values (creator, creation date, states). */
    public void procDefaultValue(Long formId, Long dataId, Long authId, Long moduleId, Object formData) throws BusinessException {
        if (formData instanceof FormDataMasterBean) {
            fillDefaults((FormDataMasterBean) formData);
        }
    }

    private static void fillDefaults(FormDataMasterBean bean) {
        if (bean.getFieldValue("start_member_id") == null) {
            bean.addFieldValue("start_member_id", AppContext.currentUserId());
        }
        if (bean.getFieldValue("start_date") == null) {
            bean.addFieldValue("start_date", new Date());
        }
        if (bean.getFieldValue("state") == null) {
            bean.addFieldValue("state", Enums.FormDataStateEnum.FLOW_UNAUDITED.getKey());
        }
    }

    /** As procDefaultValue, for a record about to be checked; the record. */
    public FormDataMasterBean procDefaultValueAsValidate(FormBean form, FormDataMasterBean bean, FormAuthViewBean auth, Long moduleId) {
        if (bean != null) {
            fillDefaults(bean);
        }
        return bean;
    }

    /** Brings the record's computed values up to date (the system fields of the older engine). */
    public void refreshFormData(Long formId, FormDataMasterBean bean, FormAuthViewBean auth, boolean a, boolean b, boolean c,
            Long moduleId, boolean d) {
        if (bean != null) {
            fillDefaults(bean);
            bean.addFieldValue("modify_date", new Date());
        }
    }

    /** As refreshFormData, for a record that is its own module. */
    public void refreshFormData(Long formId, FormDataMasterBean bean, FormAuthViewBean auth, boolean a, boolean b, boolean c) {
        refreshFormData(formId, bean, auth, a, b, c, bean == null ? null : bean.getId(), false);
    }

    /** Checks the record against the form: fields the operation requires must hold a value. */
    public void validate(Long formId, FormDataMasterBean bean) throws BusinessException {
        FormBean form = form(formId);
        for (FormAuthViewBean auth : allAuths(form)) {
            for (String name : auth.getNotNullFields()) {
                FormFieldBean f = form.getFieldBeanByName(name);
                if (f != null && f.isMasterField()) {
                    Object v = bean.getFieldValue(name);
                    if (v == null || "".equals(String.valueOf(v).trim())) {
                        throw new BusinessException("[" + f.getDisplay() + "]不能为空");
                    }
                }
            }
        }
    }

    private static List<FormAuthViewBean> allAuths(FormBean form) {
        List<FormAuthViewBean> list = new java.util.ArrayList<FormAuthViewBean>();
        for (com.rentedex.ctp.form.bean.FormViewBean v : form.getFormViewList()) {
            list.addAll(v.getAllOperations());
        }
        return list;
    }

    /** Sets the flow states of the record of a collaboration after it was handled. */
    public void updateDataState(ColSummary summary, CtpAffair affair, ColHandleType type, List<Comment> comments)
            throws BusinessException, SQLException {
        FormBean form = form(summary.getFormAppid());
        FormDataMasterBean bean = formDataDAO.selectDataByMasterId(summary.getFormRecordid(), form, null);
        if (bean == null) {
            return;
        }
        switch (type) {
            case finish:
                bean.addFieldValue("finishedflag", Enums.FromDataFinishedFlagEnum.END_YES.getKey());
                bean.addFieldValue("state", Enums.FormDataStateEnum.FLOW_AUDITEDPASS.getKey());
                bean.addFieldValue("approve_date", new Date());
                break;
            case stepStop:
                bean.addFieldValue("finishedflag", Enums.FromDataFinishedFlagEnum.STOP.getKey());
                break;
            case stepBack:
            case specialback:
            case repeal:
            case takeBack:
                bean.addFieldValue("finishedflag", Enums.FromDataFinishedFlagEnum.END_NO.getKey());
                bean.addFieldValue("state", Enums.FormDataStateEnum.FLOW_UNAUDITED.getKey());
                break;
            default:
                return;
        }
        bean.addFieldValue("modify_date", new Date());
        formDataDAO.saveOrUpdate(bean);
    }
}
