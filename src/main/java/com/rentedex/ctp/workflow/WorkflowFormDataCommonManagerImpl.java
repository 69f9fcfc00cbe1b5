/*
 * Routes workflow queries about a form to one of two concrete managers. It picks the CAP4 delegate
 * bean when the CAP4 form manager returns a form for the id, and the CAP3 bean otherwise.
 * getCapManager makes that choice afresh on every call, after parsing the form id as a long.
 * Almost every public method resolves its delegate from one form-id argument, forwards all its
 * arguments unchanged, and returns the delegate's result as is. The two formula-function methods
 * skip the lookup and always use the CAP3 bean. Two overloads accept a bound
 * "view.operation_suffix" string and turn it into a numeric operation id first.
 */
package com.rentedex.ctp.workflow;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.service.FormManager;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.workflow.bo.NodeBindFormViewBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormBranchBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormBranchInBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormFieldBO;
import com.rentedex.ctp.workflow.bo.WorkflowFromBranchExtendBO;
import com.rentedex.ctp.workflow.wapi.WorkflowFormDataMapManager;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Delegates each call to the CAP4 or CAP3 form data manager that owns the given form.
 */
public class WorkflowFormDataCommonManagerImpl implements WorkflowFormDataMapManager {
    /**
     * Written only from getCapManager's fallback and from the warning in isFormMustWrite(Long,
     * String).
     */
    private static final Log LOGGER = CtpLogFactory.getLog(WorkflowFormDataCommonManagerImpl.class);

    /**
     * Gives getCapManager the editing-space CAP3 form, which it checks when CAP4 returns nothing
     * for the id.
     */
    private FormManager formManager;

    /**
     * Asked first in getCapManager; a non-null form from it selects the CAP4 delegate.
     */
    private CAP4FormManager cap4FormManager;

    /**
     * CAP3 lookup by id, used only when the editing-space lookup returns null.
     */
    private FormCacheManager formCacheManager;

    /**
     * These accessors serve setter injection. getCapManager dereferences the three fields, so they
     * must be set before any delegating method runs.
     */
    public FormCacheManager getFormCacheManager() {
        return formCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public CAP4FormManager getCap4FormManager() {
        return cap4FormManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }

    public FormManager getFormManager() {
        return this.formManager;
    }

    /**
     * @param formManager
     *            the formManager to set
     */
    public void setFormManager(FormManager formManager) {
        this.formManager = formManager;
    }

    /**
     * Splits a bound view/operation string into {viewId, operation}. Only the part before the
     * first underscore is used, and that part is split on dots. For example, "123.456_x" gives
     * {"123","456"}, a plain "456" gives {"","456"}, and null or "" gives {"",""}.
     */
    private String[] getBindFormOption(String formViewOperation) {
        String viewId = "";
        String operation = "";
        if (formViewOperation != null && !"".equals(formViewOperation)) {
            String[] viewAndOperation = formViewOperation.split("_");
            String[] bindViewAndOperation = viewAndOperation[0].split("[.]");
            if (bindViewAndOperation.length > 1) {
                viewId = bindViewAndOperation[0];
                operation = bindViewAndOperation[1];
            } else {
                operation = bindViewAndOperation[0];
            }

        }
        // Index 0 is the view id and index 1 the operation. Absent parts are empty strings, never
        // null, so callers test index 1 directly.
        return new String[] { viewId, operation };
    }

    /**
     * Reports the form application category by its enum constant name, whichever delegate a given
     * form uses.
     */
    public String getAppName() {
        return ApplicationCategoryEnum.form.name();
    }

    /**
     * The chosen delegate reports the type itself, so CAP4 and CAP3 forms each answer for
     * themselves.
     */
    @Override
    public ApplicationCategoryEnum getCapType(String formId) {
        WorkflowFormDataMapManager capManager = getCapManager(formId);
        ApplicationCategoryEnum formCap = capManager.getCapType(formId);
        return formCap;
    }

    /**
     * Chooses the delegate for a form id. formApp must parse as a long: Long.parseLong throws
     * NumberFormatException on null or non-numeric text, and that exception propagates to every
     * delegating method. The order is CAP4 form first, then the CAP3 editing space, then the CAP3
     * form cache, then an unconditional CAP3 fallback.
     */
    public WorkflowFormDataMapManager getCapManager(String formApp) {
        WorkflowFormDataMapManager workflowFormDataMapManager = null;
        Long formId = Long.parseLong(formApp);
        // When CAP4 returns a form for this id, neither CAP3 lookup runs.
        FormBean cap4FormBean = cap4FormManager.getForm(formId);
        if (null != cap4FormBean) {
            // The bean is cast to the concrete implementation class, so a bean of another type
            // under this name would raise ClassCastException here.
            workflowFormDataMapManager = (CAP4WorkflowFormDataMapManagerImpl) AppContext
                    .getBean("cap4WorkflowFormDataCommonManagerImpl");
        } else {
            // 先取编辑空间的，如果有取编辑的。
            com.rentedex.ctp.form.bean.FormBean cap3FormBean = formManager.getEditingForm(false);
            if (null == cap3FormBean) {
                // 没有再取正式空间的。
                cap3FormBean = formCacheManager.getForm(formId);
            }
            // A form from either CAP3 source selects the CAP3 bean.
            if (null != cap3FormBean) {
                workflowFormDataMapManager = (WorkflowFormDataMapManagerImpl) AppContext.getBean("workflowFormDataMapManager");
            }
        }

        // An id that no lookup recognises is logged as an error and still gets the CAP3 bean, so
        // every path ends with one of the two delegate beans.
        if (workflowFormDataMapManager == null) {
            LOGGER.error("表单：" + formApp + " 在缓存中找不到，不确定是什么类型, 兼容设置成CAP3的manager。");
            workflowFormDataMapManager = (WorkflowFormDataMapManagerImpl) AppContext.getBean("workflowFormDataMapManager");
        }

        return workflowFormDataMapManager;
    }

    /**
     * From here on, each override resolves the delegate from its form-id argument, passes every
     * argument through unchanged, and returns the delegate's result without transforming it.
     */
    @Override
    public List<WorkflowFormBranchBO> getBranchAllFormFields(String formAppId) {
        WorkflowFormDataMapManager capManager = getCapManager(formAppId);
        List<WorkflowFormBranchBO> boList = capManager.getBranchAllFormFields(formAppId);
        return boList;
    }

    @Override
    public List<WorkflowFormBranchBO> getBranchInExcludeFormFields(String formAppId, String fieldName) {
        WorkflowFormDataMapManager capManager = getCapManager(formAppId);
        List<WorkflowFormBranchBO> boList = capManager.getBranchInExcludeFormFields(formAppId, fieldName);
        return boList;
    }

    @Override
    public WorkflowFromBranchExtendBO getBranchExtendFormFields(String formApp, String fieldName) throws Exception {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        WorkflowFromBranchExtendBO boList = capManager.getBranchExtendFormFields(formApp, fieldName);
        return boList;
    }

    @Override
    public WorkflowFromBranchExtendBO getWorkflowBranchMultiExtendVO(String formApp, String fieldName) throws Exception {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        WorkflowFromBranchExtendBO workflowBranchMultiExtendVO = capManager.getWorkflowBranchMultiExtendVO(formApp, fieldName);
        return workflowBranchMultiExtendVO;
    }

    @Override
    public List<WorkflowFormBranchBO> getBranchSlaveFormFields(String formAppId, String fieldName) {
        WorkflowFormDataMapManager capManager = getCapManager(formAppId);
        List<WorkflowFormBranchBO> workflowFormBranchBO = capManager.getBranchSlaveFormFields(formAppId, fieldName);
        return workflowFormBranchBO;
    }

    @Override
    public WorkflowFormBranchInBO getBranchInFormFields(String formApp, String fieldName) throws Exception {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        WorkflowFormBranchInBO boList = capManager.getBranchInFormFields(formApp, fieldName);
        return boList;
    }

    /**
     * Long ids are converted to text only so getCapManager can parse them back; a null Long
     * becomes "null" and fails that parse.
     */
    @Override
    public List<Map<String, Object>> findMatchBaseFormDatasByIds(Long baseFormAppId, Long formMasterId,
            List<String> retFormFields) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(baseFormAppId));
        List<Map<String, Object>> workflowFormBranchBO = capManager
                .findMatchBaseFormDatasByIds(baseFormAppId, formMasterId, retFormFields);
        return workflowFormBranchBO;
    }

    @Override
    public String getLatestFormCondition(String conditionTitle, String formCondition, String oldFormAppId,
            String newFormAppId) {
        // Routing follows the old form id rather than newFormAppId, and the chosen delegate
        // receives both ids.
        WorkflowFormDataMapManager capManager = getCapManager(oldFormAppId);
        String strFormCondition = capManager.getLatestFormCondition(conditionTitle, formCondition, oldFormAppId,
                newFormAppId);
        return strFormCondition;
    }

    @Override
    public String getLatestFormFieldNode(String displayName, String newFormAppId) {
        // Unlike the neighbouring getLatest methods, this one is routed by the new form id, the
        // only id it receives.
        WorkflowFormDataMapManager capManager = getCapManager(newFormAppId);
        String latestFormFieldNode = capManager.getLatestFormFieldNode(displayName, newFormAppId);
        return latestFormFieldNode;
    }

    @Override
    public String getLatestFieldName(String fieldName, String oldFormAppId, String newFormAppId) {
        // Routed by the old form id, like getLatestFormCondition.
        WorkflowFormDataMapManager capManager = getCapManager(oldFormAppId);
        String latestFieldName = capManager.getLatestFieldName(fieldName, oldFormAppId, newFormAppId);
        return latestFieldName;
    }

    @Override
    public String[] getLatestFormInfo(String oldFormAppId, String formAppString, String formNameString,
            String operationNameString) {
        // Also routed by the old form id, while the form, name and operation strings pass through
        // untouched.
        WorkflowFormDataMapManager capManager = getCapManager(oldFormAppId);
        String[] latestFormInfo = capManager.getLatestFormInfo(oldFormAppId, formAppString, formNameString,
                operationNameString);
        return latestFormInfo;
    }

    @Override
    public String getLatestOperationName(String formApp, String operationName) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        String latestOperationName = capManager.getLatestOperationName(formApp, operationName);
        return latestOperationName;
    }

    @Override
    public Long getLatestOperationId(Long formApp, Long operationName) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formApp));
        Long latestOperationId = capManager.getLatestOperationId(formApp, operationName);
        return latestOperationId;
    }

    @Override
    public Long getLatestFormViewId(String formApp, Long operationName, Long form) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        Long latestFormViewId = capManager.getLatestFormViewId(formApp, operationName, form);
        return latestFormViewId;
    }

    @Override
    public String getLatestFormViewAndOprationName(String formApp, String operationId) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        String latestFormViewAndOprationName = capManager.getLatestFormViewAndOprationName(formApp, operationId);
        return latestFormViewAndOprationName;
    }

    @Override
    public Map<Long, String[]> getFormMutilDisplayMap(String formApp, String operationm) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        Map<Long, String[]> formMutilDisplayMap = capManager.getFormMutilDisplayMap(formApp, operationm);
        return formMutilDisplayMap;
    }

    @Override
    public List<String[]> getFormMutilDisplayList(String formApp, Map<Long, String[]> mutilDisplayMap) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        List<String[]> formMutilDisplayList = capManager.getFormMutilDisplayList(formApp, mutilDisplayMap);
        return formMutilDisplayList;
    }

    @Override
    public List<String[]> getFormDateFieldListForBranch(String formApp, String formsonId, String type) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        List<String[]> formDateFieldListForBranch = capManager.getFormDateFieldListForBranch(formApp, formsonId, type);
        return formDateFieldListForBranch;
    }

    /**
     * formApp is already a String here, so String.valueOf leaves it as it is, unless it is null,
     * which becomes the text "null" and fails parsing.
     */
    @Override
    public String getFormDateFieldJsonForBranch(String formApp, String formsonId, String type) throws Exception {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formApp));
        String formDateFieldJsonForBranch = capManager.getFormDateFieldJsonForBranch(formApp, formsonId, type);
        return formDateFieldJsonForBranch;
    }

    @Override
    public boolean isNewFormBean(Long formApp) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formApp));
        boolean isNewFormBean = capManager.isNewFormBean(formApp);
        return isNewFormBean;
    }

    /**
     * Blank ids and "-1" return a new empty LinkedHashMap without resolving any delegate. A caller
     * can therefore add to the result and rely on insertion order.
     */
    @Override
    public Map<String, WorkflowFormFieldBO> getFormFieldMap(String formApp) {
        if (Strings.isBlank(formApp) || "-1".equals(formApp)) {
            return new LinkedHashMap<String, WorkflowFormFieldBO>();
        }
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        Map<String, WorkflowFormFieldBO> formFieldMap = capManager.getFormFieldMap(formApp);
        return formFieldMap;
    }

    @Override
    public boolean isFormOperationExist(String formApp, String formName, String operationName) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        boolean formOperationExist = capManager.isFormOperationExist(formApp, formName, operationName);
        return formOperationExist;
    }

    @Override
    public String getFormFieldOptionString(String formField, String formApp, boolean isExternalType) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        String formFieldOptionString = capManager.getFormFieldOptionString(formField, formApp, isExternalType);
        return formFieldOptionString;
    }

    /**
     * Numeric-operation variant; the overload below accepts the bound view/operation string
     * instead.
     */
    @Override
    public Set<String> isFormMustWrite(Long formAppId, Long operationId) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formAppId));
        Set<String> formMustWrite = capManager.isFormMustWrite(formAppId, operationId);
        return formMustWrite;
    }

    /**
     * Takes the operation part of a bound string, e.g. "123.456_x" checks operation 456. Only when
     * Strings.isDigits accepts that part is it parsed and sent to the delegate.
     */
    public Set<String> isFormMustWrite(Long formAppId, String formViewOperation) {
        String[] bindViewOperation = getBindFormOption(formViewOperation);
        Set<String> ret = null;
        if (Strings.isDigits(bindViewOperation[1])) {
            WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formAppId));
            ret = capManager.isFormMustWrite(formAppId, Long.valueOf(bindViewOperation[1]));
        } else {
            LOGGER.warn("获取表单节操作权限为空， 不校验节点权限");
            // Otherwise a warning is logged and an immutable empty set is returned, meaning no
            // fields are treated as mandatory. Callers must not add to it.
            ret = Collections.emptySet();
        }
        return ret;
    }

    @Override
    public Map<String, Object> getFormValueMap(Long formAppId, Long masterId) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formAppId));
        Map<String, Object> FormValueMap = capManager.getFormValueMap(formAppId, masterId);
        return FormValueMap;
    }

    @Override
    public Map<String, Object> getFormValueMap(Long formAppId, Long masterId, String rightId) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formAppId));
        Map<String, Object> FormValueMap = capManager.getFormValueMap(formAppId, masterId, rightId);
        return FormValueMap;
    }

    @Override
    public boolean isFormOperationReadOnly(Long formAppId, Long operationId) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formAppId));
        boolean isFormOperationReadOnly = capManager.isFormOperationReadOnly(formAppId, operationId);
        return isFormOperationReadOnly;
    }

    /**
     * Same parsing as isFormMustWrite(Long, String), but a non-numeric operation silently yields
     * false (not read-only) and no delegate is resolved.
     */
    public boolean isFormOperationReadOnly(Long formAppId, String formViewOperation) {
        String[] bindViewOperation = getBindFormOption(formViewOperation);
        boolean isFormOperationReadOnly = false;
        if (Strings.isDigits(bindViewOperation[1])) {
            WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formAppId));
            isFormOperationReadOnly = capManager.isFormOperationReadOnly(formAppId, Long.valueOf(bindViewOperation[1]));
        }
        return isFormOperationReadOnly;
    }

    @Override
    public List<Map<String, Object>> getWorkflowFormCustomFunctionParams(String formApp) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        List<Map<String, Object>> params = capManager.getWorkflowFormCustomFunctionParams(formApp);
        return params;
    }

    @Override
    public String getFormName(Long formAppId) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formAppId));
        String FormName = capManager.getFormName(formAppId);
        return FormName;
    }

    @Override
    public String getStartFormViewId(Long formAppId) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formAppId));
        String startFormViewId = capManager.getStartFormViewId(formAppId);
        return startFormViewId;
    }

    /**
     * A primitive long cannot be null, so the text passed to getCapManager always parses; only the
     * form lookups decide the route.
     */
    @Override
    public String getNormalFormViewId(long formAppId) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formAppId));
        String normalFormViewId = capManager.getNormalFormViewId(formAppId);
        return normalFormViewId;
    }

    @Override
    public String getStartDefualtRightId(long formId) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formId));
        String startDefualtRightId = capManager.getStartDefualtRightId(formId);
        return startDefualtRightId;
    }

    @Override
    public String getNormalDefualtRightId(long formId) {
        WorkflowFormDataMapManager capManager = getCapManager(String.valueOf(formId));
        String normalDefualtRightId = capManager.getNormalDefualtRightId(formId);
        return normalDefualtRightId;
    }

    @Override
    public boolean isForm(String formApp) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        boolean isForm = capManager.isForm(formApp);
        return isForm;
    }

    @Override
    public boolean isCompareFieldParam(String fieldName, String formAppId) {
        WorkflowFormDataMapManager capManager = getCapManager(formAppId);
        boolean isCompareFieldParam = capManager.isCompareFieldParam(fieldName, formAppId);
        return isCompareFieldParam;
    }

    @Override
    public int canBeFormFieldNode(String formApp, String fieldName) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        int canBeFormFieldNode = capManager.canBeFormFieldNode(formApp, fieldName);
        return canBeFormFieldNode;
    }

    @Override
    public int canBeDeadline(String formApp, String fieldName) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        int canBeDeadline = capManager.canBeDeadline(formApp, fieldName);
        return canBeDeadline;
    }

    @Override
    public int canBePostMatcherByFormField(String newFormApp, String fieldName) {
        WorkflowFormDataMapManager capManager = getCapManager(newFormApp);
        int canBePostMatcherByFormField = capManager.canBePostMatcherByFormField(newFormApp, fieldName);
        return canBePostMatcherByFormField;
    }

    @Override
    public int canBeFormFieldRoleNode(String formApp, String fieldName, String roleName) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        int canBeFormFieldRoleNode = capManager.canBeFormFieldRoleNode(formApp, fieldName, roleName);
        return canBeFormFieldRoleNode;
    }

    @Override
    public String translateFormFieldValieDisplayInfo(String first, String third, String formApp) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        String translateFormFieldValieDisplayInfo = capManager.translateFormFieldValieDisplayInfo(first, third, formApp);
        return translateFormFieldValieDisplayInfo;
    }

    /**
     * Formula-function metadata does not depend on a form. This method bypasses getCapManager and
     * always asks the CAP3 bean, cast to its concrete class.
     */
    @Override
    public Map<String, Boolean> getFormulaFunctionMethodsMap() {
    	WorkflowFormDataMapManager workflowFormDataMapManager = (WorkflowFormDataMapManagerImpl) AppContext.getBean("workflowFormDataMapManager");
		Map<String, Boolean> methodMap = workflowFormDataMapManager.getFormulaFunctionMethodsMap();
        return methodMap;
    }

    /**
     * Uses the same fixed CAP3 routing as getFormulaFunctionMethodsMap.
     */
    @Override
    public String getFormulaFunctionContextKey() {
        WorkflowFormDataMapManager workflowFormDataMapManager = (WorkflowFormDataMapManagerImpl) AppContext.getBean("workflowFormDataMapManager");
        String key = workflowFormDataMapManager.getFormulaFunctionContextKey();
        return key;
    }

    /**
     * Unlike the single-argument getFormFieldMap, this filtered variant has no blank or "-1"
     * shortcut, so such ids go straight to getCapManager's parsing.
     */
    @Override
    public Map<String, WorkflowFormFieldBO> getFormFieldMap(String formApp, List<String> fieldTypes, String externalType, List<String> tableTypes, boolean distinct) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        Map<String, WorkflowFormFieldBO> FormFieldMap = capManager.getFormFieldMap(formApp, fieldTypes, externalType, tableTypes, distinct);
        return FormFieldMap;
    }

    @Override
    public Map<String, String> getWFDynamicFormInfos(String baseFormAppId) {
        WorkflowFormDataMapManager capManager = getCapManager(baseFormAppId);
        Map<String, String> WFDynamicFormInfos = capManager.getWFDynamicFormInfos(baseFormAppId);
        return WFDynamicFormInfos;
    }

    @Override
    public List<NodeBindFormViewBO> getNodeBindFormViewBOs(String formApp, String nodeId) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        List<NodeBindFormViewBO> nodeBindFormViewBOs = capManager.getNodeBindFormViewBOs(formApp, nodeId);
        return nodeBindFormViewBOs;
    }

    @Override
    public List<NodeBindFormViewBO> parseNodeBindFormViewBO(String formId, String rightId) {
        WorkflowFormDataMapManager capManager = getCapManager(formId);
        List<NodeBindFormViewBO> NodeBindFormViewBO = capManager.parseNodeBindFormViewBO(formId, rightId);
        return NodeBindFormViewBO;
    }

    /**
     * Routed by formApp; operationName is only passed through to the delegate, which decides
     * validity.
     */
    @Override
    public boolean validateFormOperation(String formApp, String operationName) {
        WorkflowFormDataMapManager capManager = getCapManager(formApp);
        boolean validateFormOperation = capManager.validateFormOperation(formApp, operationName);
        return validateFormOperation;
    }
}
