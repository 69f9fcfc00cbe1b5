/* Stand-in for the platform's workflow-to-form mapping API (what the workflow engine asks a form engine): only the
   members this module calls. The module's CAP4 adapter and its dispatcher implement it; the older engine's own
   implementation is WorkflowFormDataMapManagerImpl. */
package com.rentedex.ctp.workflow.wapi;

import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.workflow.bo.NodeBindFormViewBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormBranchBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormBranchInBO;
import com.rentedex.ctp.workflow.bo.WorkflowFormFieldBO;
import com.rentedex.ctp.workflow.bo.WorkflowFromBranchExtendBO;

public interface WorkflowFormDataMapManager {

    List<WorkflowFormBranchBO> getBranchAllFormFields(String formAppId);

    List<WorkflowFormBranchBO> getBranchSlaveFormFields(String formApp, String fieldName);

    List<WorkflowFormBranchBO> getBranchInExcludeFormFields(String formApp, String fieldName);

    WorkflowFormBranchInBO getBranchInFormFields(String formApp, String fieldName) throws Exception;

    WorkflowFromBranchExtendBO getBranchExtendFormFields(String formApp, String fieldName) throws Exception;

    List<NodeBindFormViewBO> getNodeBindFormViewBOs(String formApp, String nodeId);

    List<NodeBindFormViewBO> parseNodeBindFormViewBO(String formIdStr, String rightId);

    String getAppName();

    ApplicationCategoryEnum getCapType(String formApp);

    String getLatestFormCondition(String conditionTitle, String formCondition, String oldFormAppId, String newFormAppId);

    String getLatestFormFieldNode(String displayName, String newFormAppId);

    String getLatestFieldName(String fieldName, String oldFormAppStrId, String newFormAppStrId);

    String[] getLatestFormInfo(String oldFormAppId, String formAppString, String viewId, String operationId);

    String getLatestOperationName(String formApp, String operationId);

    Long getLatestOperationId(Long formApp, Long operationName);

    Long getLatestFormViewId(String formApp, Long operationName, Long form);

    String getLatestFormViewAndOprationName(String formApp, String operationId);

    Map<Long, String[]> getFormMutilDisplayMap(String formApp, String operationm);

    List<String[]> getFormMutilDisplayList(String formApp, Map<Long, String[]> mutilDisplayMap);

    List<String[]> getFormDateFieldListForBranch(String formApp,String fieldName,String formViewOperation);

    String getFormDateFieldJsonForBranch(String formApp,String fieldName,String formViewOperation) throws Exception;

    WorkflowFromBranchExtendBO getWorkflowBranchMultiExtendVO(String formApp, String fieldName) throws Exception;

    boolean isNewFormBean(Long formAppId);

    Map<String, WorkflowFormFieldBO> getFormFieldMap(String formApp);

    boolean isFormOperationExist(String formApp, String formName, String operationName);

    String getFormFieldOptionString(String formField, String formApp, boolean isExternalType);

    Set<String> isFormMustWrite(Long formAppId, Long operationId);

    Set<String> isFormMustWrite(Long formAppId, String formViewOperation);

    Map<String, Object> getFormValueMap(Long formAppId, Long masterId);

    Map<String, Object> getFormValueMap(Long formAppId, Long masterId, String rightId);

    boolean isFormOperationReadOnly(Long formAppId, Long operationId);

    boolean isFormOperationReadOnly(Long formAppId, String formViewOperation);

    List<Map<String, Object>> getWorkflowFormCustomFunctionParams(String formApp);

    String getFormName(Long formAppId);

    String getStartFormViewId(Long formAppId);

    String getNormalFormViewId(long formId);

    String getStartDefualtRightId(long formId);

    String getNormalDefualtRightId(long formId);

    boolean isForm(String formApp);

    boolean isCompareFieldParam(String fieldParam, String compareParam);

    int canBeFormFieldNode(String formApp, String fieldName);

    int canBeDeadline(String formApp, String fieldName);

    int canBePostMatcherByFormField(String newFormApp, String fieldName);

    int canBeFormFieldRoleNode(String formApp, String fieldName, String roleName);

    String translateFormFieldValieDisplayInfo(String first, String third, String formApp);

    Map<String, Boolean> getFormulaFunctionMethodsMap();

    String getFormulaFunctionContextKey();

    Map<String, WorkflowFormFieldBO> getFormFieldMap(String formApp, List<String> fieldTypes, String externalType, List<String> tableTypes,boolean distinct);

    Map<String, String> getWFDynamicFormInfos(String baseFormAppId);

    List<Map<String,Object>> findMatchBaseFormDatasByIds(Long baseFormAppId,Long formMasterId,List<String> retFormFields);

    boolean validateFormOperation(String formApp, String operationName);
}
