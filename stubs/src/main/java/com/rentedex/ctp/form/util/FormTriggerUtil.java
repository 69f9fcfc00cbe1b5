/* Stand-in for the platform's older form engine trigger helper: only the members this module calls. */
package com.rentedex.ctp.form.util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.lbs.manager.LbsManager;
import com.rentedex.ctp.form.bean.FormAuthViewBean;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormBindAuthBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;
import com.rentedex.ctp.form.bean.FormFormulaBean;
import com.rentedex.ctp.form.bean.FormViewBean;
import com.rentedex.ctp.form.modules.engin.base.formData.FormDataDAO;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.form.service.FormManager;
import com.rentedex.ctp.util.JDBCAgent;

public class FormTriggerUtil {

    /** Attachment category of form data. */
    private static final int FORM_ATTACHMENT_CATEGORY = 2;

    /** The check rule of the form applied to the record: "" when met, otherwise the rule's message. */
    public static String validateFormCheckRule(FormBean form, FormDataMasterBean bean) throws BusinessException {
        Object formula = form.getCheckRule().get("formula");
        if (formula == null || String.valueOf(formula).trim().isEmpty()) {
            return "";
        }
        FormFormulaBean f = new FormFormulaBean(form);
        f.loadFromFormula(String.valueOf(formula));
        if (FormUtil.isMatchFormCondition(f, bean)) {
            return "";
        }
        Object msg = form.getCheckRule().get("message");
        return msg == null ? "数据不满足表单校验规则" : String.valueOf(msg);
    }

    /** The unique-field groups of the form checked against the stored rows: "" when no other row repeats the records' values. */
    public static String validateData(FormBean form, List<FormDataMasterBean> beans, List<String> changedFields) throws BusinessException {
        if (form.getUniqueFieldList().isEmpty() || beans == null || form.getMasterTableBean() == null) {
            return "";
        }
        String table = form.getMasterTableBean().getTableName();
        if (table == null || !table.matches("[A-Za-z0-9_]+")) {
            return "";
        }
        JDBCAgent agent = new JDBCAgent();
        try {
            for (FormDataMasterBean bean : beans) {
                for (List<String> group : form.getUniqueFieldList()) {
                    if (changedFields != null && !changedFields.isEmpty() && java.util.Collections.disjoint(changedFields, group)) {
                        continue;
                    }
                    StringBuilder sql = new StringBuilder("select count(1) as c from ").append(table).append(" where id <> ?");
                    List<Object> p = new ArrayList<Object>();
                    p.add(bean.getId());
                    for (String name : group) {
                        if (!name.matches("[A-Za-z0-9_]+")) {
                            continue;
                        }
                        sql.append(" and ").append(name).append(" = ?");
                        p.add(bean.getFieldValue(name));
                    }
                    agent.execute(sql.toString(), p);
                    Map<String, Object> row = agent.resultSetToMap();
                    Object c = row == null ? null : (row.containsKey("c") ? row.get("c") : row.get("C"));
                    if (c instanceof Number && ((Number) c).intValue() > 0) {
                        return "数据唯一性校验不通过：" + group;
                    }
                }
            }
            return "";
        } catch (SQLException e) {
            throw new BusinessException("数据唯一性校验失败：" + e.getMessage(), e);
        } finally {
            agent.close();
        }
    }

    /** Checks the record as the form requires (required fields of its operations). */
    public static void validateTriggerData(FormBean form, FormDataMasterBean bean) throws BusinessException {
        FormManager formManager = (FormManager) AppContext.getBean("formManager");
        formManager.validate(form.getId(), bean);
    }

    /** Prepares the record's serial numbers: the records of the numbers given out are kept under "serialCalRecords". */
    public static void procDefaultValue4TriggerSerialNumber(FormBean form, FormDataMasterBean bean, FormAuthViewBean auth) {
        if (bean.getExtraAttr("serialCalRecords") == null) {
            bean.putExtraAttr("serialCalRecords", new ArrayList<FormSerialCalculateRecord>());
        }
        FormManager formManager = (FormManager) AppContext.getBean("formManager");
        formManager.procDefaultValueAsValidate(form, bean, auth, bean.getId());
    }

    /** Copies the location records of the source data (field name -> source id -> location ids) to the record. */
    public static void dealMapLocate(Long masterId, FormBean form, Map<String, Map<Long, Set<String>>> mapLocateIds) throws BusinessException {
        LbsManager lbsManager = (LbsManager) AppContext.getBean("lbsManager");
        for (Map.Entry<String, Map<Long, Set<String>>> field : mapLocateIds.entrySet()) {
            for (Map.Entry<Long, Set<String>> src : field.getValue().entrySet()) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("masterDataId", masterId);
                params.put("formId", form.getId());
                params.put("fieldName", field.getKey());
                params.put("ids", src.getValue());
                lbsManager.lbsBaseCopy(src.getKey(), params);
            }
        }
    }

    /** Copies the attachments of the source data (field name -> source reference -> sub references) to the record. */
    public static void dealAttachment(long moduleId, Long masterId, Map<String, Map<Long, Set<Long>>> attachments) throws BusinessException {
        AttachmentManager attachmentManager = (AttachmentManager) AppContext.getBean("attachmentManager");
        for (Map<Long, Set<Long>> byRef : attachments.values()) {
            for (Map.Entry<Long, Set<Long>> ref : byRef.entrySet()) {
                for (Long sub : ref.getValue()) {
                    attachmentManager.copy(ref.getKey(), sub, moduleId, masterId, FORM_ATTACHMENT_CATEGORY);
                }
            }
        }
    }

    /** Stores the record with its content. */
    public static void saveOfficeContent(FormBean form, FormDataMasterBean bean) throws BusinessException {
        FormDataDAO dao = (FormDataDAO) AppContext.getBean("formDataDAO");
        dao.saveOrUpdate(bean);
    }

    /** The operation of the form that the unflow template uses for the kind of authorisation (add, update, show). */
    public static FormAuthViewBean getFormAuth4UnflowTemplate(FormBean form, Long templateId, Enums.FormAuthorizationType type,
            FormBindAuthBean.AuthName authName) throws BusinessException {
        if (form.getBind().getUnFlowTemplateById(templateId) == null) {
            throw new BusinessException("表单模板不存在：" + templateId);
        }
        for (FormViewBean v : form.getFormViewList()) {
            for (FormAuthViewBean a : v.getAllOperations()) {
                if (type.getKey().equals(a.getType())) {
                    return a;
                }
            }
        }
        throw new BusinessException("表单没有" + authName + "权限的操作");
    }

    /** The collaboration of the record: the one the trigger put in the thread, otherwise the one started with it. */
    public static ColSummary getColSummaryByContent(long moduleId) throws BusinessException {
        ColSummary summary = (ColSummary) AppContext.getThreadContext("TRIGGER_PARAM_SUMMARY_" + moduleId);
        if (summary == null) {
            CollaborationApi api = (CollaborationApi) AppContext.getBean("collaborationApi");
            summary = api.getColSummaryByFormRecordId(moduleId);
        }
        return summary;
    }
}
