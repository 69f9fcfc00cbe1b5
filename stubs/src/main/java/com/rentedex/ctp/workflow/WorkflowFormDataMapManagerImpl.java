/* Stand-in for the platform's older form engine side of the workflow-to-form mapping: only the members this module
   calls. It answers from the forms the older engine's cache holds (none unless registered): fields, views and
   operations of those forms, and their records. */
package com.rentedex.ctp.workflow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.bean.FormAuthViewBean;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.bean.FormFieldComBean.FormFieldComEnum;
import com.rentedex.ctp.form.bean.FormViewBean;
import com.rentedex.ctp.form.modules.engin.base.formData.FormDataDAO;
import com.rentedex.ctp.form.po.FormCustomFunction;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.workflow.bo.NodeBindFormOperationBO;
import com.rentedex.ctp.workflow.bo.NodeBindFormViewBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormBranchBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormBranchInBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormFieldBO;
import com.rentedex.ctp.workflow.bo.WorkflowFromBranchExtendBO;
import com.rentedex.ctp.workflow.wapi.WorkflowFormDataMapManager;

public class WorkflowFormDataMapManagerImpl implements WorkflowFormDataMapManager {

    /** Field-node answers: the field can be used (1) or not (0). */
    private static final int YES = 1;
    private static final int NO = 0;

    private FormCacheManager formCacheManager;

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    private FormCacheManager cache() {
        if (formCacheManager == null) {
            formCacheManager = (FormCacheManager) AppContext.getBean("formCacheManager");
        }
        return formCacheManager;
    }

    private FormBean form(Object formApp) {
        if (formApp == null) {
            return null;
        }
        try {
            return cache().getForm(Long.valueOf(String.valueOf(formApp).trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private FormFieldBean field(String formApp, String fieldName) {
        FormBean f = form(formApp);
        return f == null ? null : f.getFieldBeanByName(fieldName);
    }

    private static WorkflowFormBranchBO branch(FormFieldBean f) {
        WorkflowFormBranchBO vo = new WorkflowFormBranchBO();
        vo.setName(f.getName());
        vo.setDisplay(f.getDisplay());
        vo.setFieldType(f.getFieldType());
        vo.setInputType(f.getInputType());
        vo.setMasterField(f.isMasterField());
        vo.setSubField(f.isSubField());
        vo.setRealInputType(f.getFinalInputType(true));
        return vo;
    }

    private static WorkflowFormFieldBO fieldBO(FormFieldBean f) {
        WorkflowFormFieldBO vo = new WorkflowFormFieldBO();
        vo.setName(f.getName());
        vo.setFieldName(f.getName());
        vo.setDisplay(f.getDisplay());
        vo.setEnumId(f.getEnumId());
        vo.setFieldType(f.getFieldType());
        vo.setInputType(f.getInputType());
        vo.setMasterField(f.isMasterField());
        vo.setOwnerTableName(f.getOwnerTableName());
        return vo;
    }

    private FormAuthViewBean operation(Long formAppId, Long operationId) {
        FormBean f = form(formAppId);
        return f == null ? null : f.getAuthViewBeanById(operationId);
    }

    /** The operation id of a "viewId.operationId" (or "viewId.operationId_..." ) string. */
    private static Long operationIdOf(String formViewOperation) {
        if (formViewOperation == null) {
            return null;
        }
        String s = formViewOperation.split("_")[0];
        String op = s.contains(".") ? s.substring(s.indexOf('.') + 1) : s;
        try {
            return Long.valueOf(op.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---- branches ----

    @Override
    public List<WorkflowFormBranchBO> getBranchAllFormFields(String formAppId) {
        List<WorkflowFormBranchBO> list = new ArrayList<WorkflowFormBranchBO>();
        FormBean f = form(formAppId);
        if (f != null) {
            for (FormFieldBean ff : f.getAllFieldBeans()) {
                list.add(branch(ff));
            }
        }
        return list;
    }

    @Override
    public List<WorkflowFormBranchBO> getBranchSlaveFormFields(String formApp, String fieldName) {
        List<WorkflowFormBranchBO> list = new ArrayList<WorkflowFormBranchBO>();
        FormFieldBean base = field(formApp, fieldName);
        FormBean f = form(formApp);
        if (f != null && base != null) {
            for (FormFieldBean ff : f.getAllFieldBeans()) {
                if (ff.isSubField() && ff.getOwnerTableName() != null && ff.getOwnerTableName().equals(base.getOwnerTableName())
                        && !ff.getName().equals(fieldName)) {
                    list.add(branch(ff));
                }
            }
        }
        return list;
    }

    @Override
    public List<WorkflowFormBranchBO> getBranchInExcludeFormFields(String formApp, String fieldName) {
        List<WorkflowFormBranchBO> list = new ArrayList<WorkflowFormBranchBO>();
        for (WorkflowFormBranchBO b : getBranchAllFormFields(formApp)) {
            if (!b.getName().equals(fieldName)) {
                list.add(b);
            }
        }
        return list;
    }

    @Override
    public WorkflowFormBranchInBO getBranchInFormFields(String formApp, String fieldName) throws Exception {
        FormFieldBean ff = field(formApp, fieldName);
        if (ff == null) {
            return null;
        }
        WorkflowFormBranchInBO vo = new WorkflowFormBranchInBO();
        vo.setName(ff.getName());
        vo.setDisplay(ff.getDisplay());
        vo.setRealInputType(ff.getFinalInputType(true));
        return vo;
    }

    @Override
    public WorkflowFromBranchExtendBO getBranchExtendFormFields(String formApp, String fieldName) throws Exception {
        FormFieldBean ff = field(formApp, fieldName);
        if (ff == null) {
            return null;
        }
        WorkflowFromBranchExtendBO vo = new WorkflowFromBranchExtendBO();
        vo.setName(ff.getName());
        vo.setDisplay(ff.getDisplay());
        vo.setType(ff.getInputType());
        vo.setShowOperation(true);
        return vo;
    }

    @Override
    public WorkflowFromBranchExtendBO getWorkflowBranchMultiExtendVO(String formApp, String fieldName) throws Exception {
        return getBranchExtendFormFields(formApp, fieldName);
    }

    @Override
    public List<String[]> getFormDateFieldListForBranch(String formApp, String fieldName, String formViewOperation) {
        List<String[]> list = new ArrayList<String[]>();
        FormBean f = form(formApp);
        if (f != null) {
            for (FormFieldBean ff : f.getAllFieldBeans()) {
                String t = ff.getFieldType() == null ? "" : ff.getFieldType().toUpperCase();
                if ((t.equals("TIMESTAMP") || t.equals("DATETIME")) && !ff.getName().equals(fieldName)) {
                    list.add(new String[] { ff.getName(), ff.getDisplay() });
                }
            }
        }
        return list;
    }

    @Override
    public String getFormDateFieldJsonForBranch(String formApp, String fieldName, String formViewOperation) throws Exception {
        return JSON.toJSONString(getFormDateFieldListForBranch(formApp, fieldName, formViewOperation));
    }

    // ---- views and operations ----

    private static NodeBindFormViewBO viewBO(FormViewBean v) {
        NodeBindFormViewBO bo = new NodeBindFormViewBO();
        bo.setId(v.getId());
        bo.setName(v.getFormViewName());
        Map<Long, NodeBindFormOperationBO> ops = new LinkedHashMap<Long, NodeBindFormOperationBO>();
        for (FormAuthViewBean a : v.getAllOperations()) {
            NodeBindFormOperationBO op = new NodeBindFormOperationBO();
            op.setId(String.valueOf(a.getId()));
            op.setName(a.getName());
            op.setType(a.getType());
            op.setValue(v.getId() + "|" + a.getId());
            op.setDefaultTag("false");
            ops.put(a.getId(), op);
        }
        bo.setOperations(ops);
        return bo;
    }

    @Override
    public List<NodeBindFormViewBO> getNodeBindFormViewBOs(String formApp, String nodeId) {
        List<NodeBindFormViewBO> list = new ArrayList<NodeBindFormViewBO>();
        FormBean f = form(formApp);
        if (f != null) {
            for (FormViewBean v : f.getFormViewList()) {
                list.add(viewBO(v));
            }
        }
        return list;
    }

    @Override
    public List<NodeBindFormViewBO> parseNodeBindFormViewBO(String formIdStr, String rightId) {
        List<NodeBindFormViewBO> list = new ArrayList<NodeBindFormViewBO>();
        FormBean f = form(formIdStr);
        if (f == null || rightId == null) {
            return list;
        }
        for (String part : rightId.split("[_|]")) {
            String viewId = part.contains(".") ? part.substring(0, part.indexOf('.')) : part;
            try {
                FormViewBean v = f.getFormView(Long.valueOf(viewId.trim()));
                if (v != null) {
                    list.add(viewBO(v));
                }
            } catch (NumberFormatException e) {
                // not a view id
            }
        }
        return list;
    }

    @Override
    public String getLatestOperationName(String formApp, String operationId) {
        FormBean f = form(formApp);
        Long op = operationIdOf(operationId);
        FormAuthViewBean a = f == null || op == null ? null : f.getAuthViewBeanById(op);
        return a == null ? null : a.getName();
    }

    @Override
    public Long getLatestOperationId(Long formApp, Long operationName) {
        FormAuthViewBean a = operation(formApp, operationName);
        return a == null ? null : a.getId();
    }

    @Override
    public Long getLatestFormViewId(String formApp, Long operationName, Long form) {
        FormBean f = form(formApp);
        FormAuthViewBean a = f == null ? null : f.getAuthViewBeanById(operationName);
        return a == null ? null : a.getFormViewId();
    }

    @Override
    public String getLatestFormViewAndOprationName(String formApp, String operationId) {
        FormBean f = form(formApp);
        Long op = operationIdOf(operationId);
        FormAuthViewBean a = f == null || op == null ? null : f.getAuthViewBeanById(op);
        if (a == null) {
            return null;
        }
        FormViewBean v = f.getFormView(a.getFormViewId());
        return (v == null ? "" : v.getFormViewName() + ".") + a.getName();
    }

    @Override
    public String[] getLatestFormInfo(String oldFormAppId, String formAppString, String viewId, String operationId) {
        FormBean f = form(formAppString);
        if (f == null) {
            return new String[] { formAppString, viewId, operationId };
        }
        return new String[] { String.valueOf(f.getId()), viewId, operationId, f.getFormName() };
    }

    @Override
    public String getLatestFormCondition(String conditionTitle, String formCondition, String oldFormAppId, String newFormAppId) {
        return formCondition;
    }

    @Override
    public String getLatestFormFieldNode(String displayName, String newFormAppId) {
        FormBean f = form(newFormAppId);
        FormFieldBean ff = f == null ? null : f.getFieldBeanByDisplay(displayName);
        return ff == null ? null : ff.getName();
    }

    @Override
    public String getLatestFieldName(String fieldName, String oldFormAppStrId, String newFormAppStrId) {
        FormFieldBean old = field(oldFormAppStrId, fieldName);
        FormBean f = form(newFormAppStrId);
        if (old == null || f == null) {
            return fieldName;
        }
        FormFieldBean now = f.getFieldBeanByDisplay(old.getDisplay());
        return now == null ? fieldName : now.getName();
    }

    @Override
    public Map<Long, String[]> getFormMutilDisplayMap(String formApp, String operationm) {
        Map<Long, String[]> map = new LinkedHashMap<Long, String[]>();
        FormBean f = form(formApp);
        if (f != null) {
            for (FormViewBean v : f.getFormViewList()) {
                map.put(v.getId(), new String[] { String.valueOf(v.getId()), v.getFormViewName() });
            }
        }
        return map;
    }

    @Override
    public List<String[]> getFormMutilDisplayList(String formApp, Map<Long, String[]> mutilDisplayMap) {
        return new ArrayList<String[]>(mutilDisplayMap == null ? getFormMutilDisplayMap(formApp, null).values() : mutilDisplayMap.values());
    }

    @Override
    public boolean isFormOperationExist(String formApp, String formName, String operationName) {
        FormBean f = form(formApp);
        if (f == null) {
            return false;
        }
        for (FormViewBean v : f.getFormViewList()) {
            for (FormAuthViewBean a : v.getAllOperations()) {
                if (operationName != null && operationName.equals(a.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean validateFormOperation(String formApp, String operationName) {
        return isFormOperationExist(formApp, null, operationName);
    }

    @Override
    public Set<String> isFormMustWrite(Long formAppId, Long operationId) {
        FormBean f = form(formAppId);
        return f == null ? new LinkedHashSet<String>() : f.notNullableField(operationId, false);
    }

    @Override
    public Set<String> isFormMustWrite(Long formAppId, String formViewOperation) {
        return isFormMustWrite(formAppId, operationIdOf(formViewOperation));
    }

    @Override
    public boolean isFormOperationReadOnly(Long formAppId, Long operationId) {
        FormAuthViewBean a = operation(formAppId, operationId);
        return a != null && "readonly".equals(a.getType());
    }

    @Override
    public boolean isFormOperationReadOnly(Long formAppId, String formViewOperation) {
        return isFormOperationReadOnly(formAppId, operationIdOf(formViewOperation));
    }

    private String firstOperation(long formId, String type) {
        FormBean f = form(formId);
        if (f == null) {
            return null;
        }
        for (FormViewBean v : f.getFormViewList()) {
            for (FormAuthViewBean a : v.getAllOperations()) {
                if (type == null || type.equals(a.getType())) {
                    return v.getId() + "." + a.getId();
                }
            }
        }
        return null;
    }

    @Override
    public String getStartFormViewId(Long formAppId) {
        String op = formAppId == null ? null : firstOperation(formAppId, "add");
        return op == null ? null : op.substring(0, op.indexOf('.'));
    }

    @Override
    public String getNormalFormViewId(long formId) {
        String op = firstOperation(formId, "update");
        return op == null ? null : op.substring(0, op.indexOf('.'));
    }

    @Override
    public String getStartDefualtRightId(long formId) {
        return firstOperation(formId, "add");
    }

    @Override
    public String getNormalDefualtRightId(long formId) {
        return firstOperation(formId, "update");
    }

    // ---- fields ----

    @Override
    public Map<String, WorkflowFormFieldBO> getFormFieldMap(String formApp) {
        return getFormFieldMap(formApp, null, null, null, false);
    }

    @Override
    public Map<String, WorkflowFormFieldBO> getFormFieldMap(String formApp, List<String> fieldTypes, String externalType,
            List<String> tableTypes, boolean distinct) {
        Map<String, WorkflowFormFieldBO> map = new LinkedHashMap<String, WorkflowFormFieldBO>();
        FormBean f = form(formApp);
        if (f == null) {
            return map;
        }
        for (FormFieldBean ff : f.getAllFieldBeans()) {
            if (fieldTypes != null && !fieldTypes.isEmpty() && !fieldTypes.contains(ff.getInputType())) {
                continue;
            }
            if (externalType != null && !externalType.isEmpty() && !externalType.equals(String.valueOf(ff.getExternalType()))) {
                continue;
            }
            if (tableTypes != null && !tableTypes.isEmpty() && !tableTypes.contains(ff.isMasterField() ? "master" : "slave")) {
                continue;
            }
            String key = distinct ? ff.getDisplay() : ff.getName();
            if (!map.containsKey(key)) {
                map.put(key, fieldBO(ff));
            }
        }
        return map;
    }

    @Override
    public String getFormFieldOptionString(String formField, String formApp, boolean isExternalType) {
        StringBuilder sb = new StringBuilder();
        for (WorkflowFormFieldBO vo : getFormFieldMap(formApp).values()) {
            sb.append("<option value=\"").append(vo.getName()).append("\"")
                    .append(vo.getName().equals(formField) ? " selected" : "").append(">").append(vo.getDisplay()).append("</option>");
        }
        return sb.toString();
    }

    private int fieldIs(String formApp, String fieldName, FormFieldComEnum... types) {
        FormFieldBean ff = field(formApp, fieldName);
        if (ff == null) {
            return NO;
        }
        FormFieldComEnum e = FormFieldComEnum.getEnumByKey(ff.getFinalInputType(true));
        for (FormFieldComEnum t : types) {
            if (t == e) {
                return YES;
            }
        }
        return NO;
    }

    @Override
    public int canBeFormFieldNode(String formApp, String fieldName) {
        return fieldIs(formApp, fieldName, FormFieldComEnum.EXTEND_MEMBER, FormFieldComEnum.EXTEND_MULTI_MEMBER,
                FormFieldComEnum.EXTEND_DEPARTMENT, FormFieldComEnum.EXTEND_MULTI_DEPARTMENT, FormFieldComEnum.EXTEND_POST,
                FormFieldComEnum.EXTEND_ACCOUNT);
    }

    @Override
    public int canBeDeadline(String formApp, String fieldName) {
        return fieldIs(formApp, fieldName, FormFieldComEnum.EXTEND_DATE, FormFieldComEnum.EXTEND_DATETIME);
    }

    @Override
    public int canBePostMatcherByFormField(String newFormApp, String fieldName) {
        return fieldIs(newFormApp, fieldName, FormFieldComEnum.EXTEND_POST, FormFieldComEnum.EXTEND_MULTI_POST);
    }

    @Override
    public int canBeFormFieldRoleNode(String formApp, String fieldName, String roleName) {
        return fieldIs(formApp, fieldName, FormFieldComEnum.EXTEND_DEPARTMENT, FormFieldComEnum.EXTEND_MULTI_DEPARTMENT,
                FormFieldComEnum.EXTEND_ACCOUNT);
    }

    @Override
    public String translateFormFieldValieDisplayInfo(String first, String third, String formApp) {
        FormFieldBean ff = field(formApp, first);
        return (ff == null ? first : ff.getDisplay()) + (third == null ? "" : " " + third);
    }

    @Override
    public boolean isCompareFieldParam(String fieldParam, String compareParam) {
        return fieldParam != null && fieldParam.equals(compareParam);
    }

    // ---- forms and records ----

    @Override
    public String getAppName() {
        return ApplicationCategoryEnum.form.name();
    }

    @Override
    public ApplicationCategoryEnum getCapType(String formApp) {
        return ApplicationCategoryEnum.form;
    }

    @Override
    public boolean isForm(String formApp) {
        return form(formApp) != null;
    }

    @Override
    public boolean isNewFormBean(Long formAppId) {
        return false;
    }

    @Override
    public String getFormName(Long formAppId) {
        FormBean f = form(formAppId);
        return f == null ? null : f.getFormName();
    }

    @Override
    public Map<String, Object> getFormValueMap(Long formAppId, Long masterId) {
        return getFormValueMap(formAppId, masterId, null);
    }

    @Override
    public Map<String, Object> getFormValueMap(Long formAppId, Long masterId, String rightId) {
        Map<String, Object> map = new HashMap<String, Object>();
        FormBean f = form(formAppId);
        if (f == null || masterId == null) {
            return map;
        }
        try {
            FormDataDAO dao = (FormDataDAO) AppContext.getBean("formDataDAO");
            FormDataMasterBean bean = dao.selectDataByMasterId(masterId, f, null);
            if (bean != null) {
                map.putAll(bean.getAllDataMap());
            }
        } catch (BusinessException e) {
            // no record: no values
        }
        return map;
    }

    @Override
    public List<Map<String, Object>> findMatchBaseFormDatasByIds(Long baseFormAppId, Long formMasterId, List<String> retFormFields) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        Map<String, Object> values = getFormValueMap(baseFormAppId, formMasterId);
        if (!values.isEmpty()) {
            if (retFormFields != null && !retFormFields.isEmpty()) {
                values.keySet().retainAll(retFormFields);
            }
            list.add(values);
        }
        return list;
    }

    @Override
    public Map<String, String> getWFDynamicFormInfos(String baseFormAppId) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        FormBean f = form(baseFormAppId);
        if (f != null) {
            map.put("formId", String.valueOf(f.getId()));
            map.put("formName", f.getFormName());
        }
        return map;
    }

    @Override
    public List<Map<String, Object>> getWorkflowFormCustomFunctionParams(String formApp) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        FormBean f = form(formApp);
        if (f != null) {
            for (FormCustomFunction fn : f.getCustomFunctionList()) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("functionName", fn.getFunctionName());
                m.put("functionParam", fn.getFunctionParam());
                m.put("returnType", fn.getReturnType());
                list.add(m);
            }
        }
        return list;
    }

    @Override
    public Map<String, Boolean> getFormulaFunctionMethodsMap() {
        return new HashMap<String, Boolean>();
    }

    @Override
    public String getFormulaFunctionContextKey() {
        return "ctpFormFormulaContext";
    }
}
