/* Stand-in for the platform's form API (both form engines): the methods the module's CAPFormManagerImpl implements. */
package com.rentedex.ctp.cap.api.manager;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.rentedex.ctp.cap.api.bean.CAPFormBean;
import com.rentedex.ctp.cap.api.constant.CAPFormEnum;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.batch.bo.BatchCheckResult;
import com.rentedex.ctp.common.content.comment.Comment;
import com.rentedex.ctp.common.content.mainbody.CtpContentAllBean;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.affair.CtpAffair;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.common.po.lock.Lock;
import com.rentedex.ctp.form.po.CtpTemplateRelationAuth;
import com.rentedex.ctp.util.FlipInfo;

/** The platform's entry to forms of either engine; the module's CAPFormManagerImpl (bean "capFormManager") implements it. */
@SuppressWarnings("rawtypes")
public interface CAPFormManager {

    boolean checkRightId(Long rightId);

    void addRight(String rightIdStr);

    void addRightId(Long rightId);

    void addRightId(Long formId, Long rightId);

    void addRightId(List<Long> rightIds);

    void addRightId(Long[] rightIds);

    void removeRightId(Long rightId);

    boolean isReadOnlyAuth(Long formId, Long rightId) throws BusinessException;

    CAPFormBean getForm(Long formId);

    List<Map> getEndedFieldValByModifyDate(Long formId, String fieldName, Date beginTime, Date endTime, FlipInfo flipInfo) throws BusinessException;

    List<CAPFormBean> getMyOwnForms(Set<Integer> typeKeys);

    boolean isEnabled(Long formId);

    Object getMasterFieldValue(Long formId, Long masterId, String fieldName, boolean isShowValue) throws BusinessException, SQLException;

    Object getMasterFieldValue(Long formId, Long masterId, String fieldName, boolean isShowValue, boolean isOrgFormulaValue) throws BusinessException, SQLException;

    String getCollSubjuet(Long formId, String collSubject, Long formRecordid, boolean isForward) throws BusinessException;

    List<Attachment> getAllFormAttsByModuleId(Long moduleId, Long formId);

    void procDefaultValue(Long formId, Long dataId, Long authId, Long moduleId, Object formData) throws SQLException, BusinessException;

    void procDefaultValue(Long formId, Long dataId, String rightId, Long moduleId, Object formData) throws SQLException, BusinessException;

    void updateDataState(Object colSummaryObj, CtpAffair affair, Object typeObj, List<Comment> list) throws BusinessException, SQLException;

    void RelationAuthorityBySummaryId(Long summaryId, int key);

    Lock getLock(Long masterDataId);

    boolean lockFormData(Long masterDataId, Long userId, String from);

    void removeSessionMasterDataBean(Long formId, Long formMasterId);

    String removeSessionMasterData(Long formId, Long formMasterId);

    boolean hasRight4UserCol(Long formId, Long member, Long moduleId) throws BusinessException;

    boolean checkRight(int moduleTypeKey, long moduleId, Long userId, Long formId) throws BusinessException;

    Set<String> getNotNullableFields(Long formId, String formViewOperation);

    boolean hasNotNullableField(Long formId, String formViewOperation);

    Set<String> getNotNullableFields(Long formId, Long formRightId);

    Map<String, Object> checkRule(Long moduleId, Long formId, Long masterDataId, String formViewOperation);

    Map<String, Object> checkRule(Long moduleId, Long formId, Long masterDataId, Long formRightId);

    boolean isCAP4Form(Long formId);

    List<CtpTemplateRelationAuth> getCtpTemplateRelationAuths(Long templateId) throws BusinessException;

    void deleteCtpTemplateRelationAuths(Long templateId) throws BusinessException;

    void saveCtpTemplateRelationAuths(List<CtpTemplateRelationAuth> list) throws BusinessException;

    com.rentedex.ctp.form.bean.FormBean getEditingForm();

    com.rentedex.ctp.form.bean.FormBean addEditForm(com.rentedex.ctp.form.bean.FormBean bean) throws CloneNotSupportedException;

    void deleteContentAndFormData(ModuleType moduleType, Long moduleId, boolean deleteFormData) throws BusinessException;

    void deleteFormData(long masterId, long formId) throws SQLException, BusinessException;

    boolean hasFormInCategory(Long categoryId) throws BusinessException;

    BatchCheckResult isCapacityFull(int taskCount) throws BusinessException;

    BatchCheckResult isCapacityFull(int taskCount, long formId) throws BusinessException;

    List<String> getFormRightName(long formId, String rightId);

    Map<String, String> getFieldDisplayName(Long formId, Long recordId, List<String> fieldNams) throws BusinessException;

    String getFormDataContentForForward(Map<String, Object> params) throws BusinessException;

    String getFormDataHtmlForForward(Long formId, int moduleType, Long moduleId, String rightId) throws BusinessException;

    Set<Attachment> getFormAttsByAuthForForward(Long formId, Long moduleId, Long rightId) throws BusinessException;

    boolean hasPhoneView(Long formId, String rightId, CtpContentAllBean ctpContentAllBean) throws BusinessException;

    Map<String, String> getFormRightInfo(Long formId, String rightId, CtpContentAllBean ctpContentAllBean) throws BusinessException;

    boolean checkInputData(long formId, long viewId, long operationId, Map<String, String> masterNameValues, List<Map<String, String>> slaveNameValues, long id) throws BusinessException;

    Long getFormDataMasterBeanByDataJson(Long formId, String rightIdStr, String dataJson, int saveType) throws BusinessException, SQLException;

    boolean validateFormFlowCanRelive(Long formId);

    void updateDataState4FlowRelive(Object colSummaryObj, CtpAffair affair, Object typeObj, List<Comment> list) throws BusinessException, SQLException;

    Map<String, Object> saveFlowFormData(Long formId, Long masterDataId, CAPFormEnum.SaveType saveType, boolean needSn, boolean needCheckRule) throws BusinessException, SQLException;

    String getFormDataJSONString(Long formId, Long masterDataId) throws BusinessException;

    boolean isMatchFilterCondition(Long formId, Long dataId, String formulaStr) throws BusinessException, SQLException;

    boolean isUseProc();
}
