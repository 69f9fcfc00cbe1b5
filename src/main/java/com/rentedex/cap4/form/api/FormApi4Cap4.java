/*
 * Declares the operations other modules call on the form engine. Most take a form id or a FormBean
 * and return form, data, authority or trigger beans, and several come as overload pairs that take
 * either an id or an already loaded bean. Data reads and writes mostly declare both
 * BusinessException and SQLException, so callers handle database failures apart from business
 * failures. Magic-service methods convert between interface-definition entities and
 * MagicServiceDetail.
 */
package com.rentedex.cap4.form.api;

import com.rentedex.apps.mplus.api.MplusApi;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.CtpBizConfigItem;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseAction;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerBaseDesignInterface;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.modules.engin.trigger.TriggerActionContext;
import com.rentedex.cap4.form.modules.importandexport.BusinessDataBean;
import com.rentedex.cap4.form.modules.importandexport.BusinessRedirectDataBean;
import com.rentedex.cap4.form.modules.serialNumber.CAP4SerialNumberManager;
import com.rentedex.cap4.form.po.CAP4FormTriggerRecord;
import com.rentedex.cap4.form.po.CapBizConfig;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.BusinessUtil;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.vo.FormTriggerQuartzDataVo;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.lbs.manager.LbsManager;
import com.rentedex.ctp.common.lbs.vo.AttendanceListItem;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.organization.manager.OrgRelationDataManager;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.ctp.workflow.script.WorkFlowFunctions;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;

/**
 * The form module's API for the platform and the other modules: forms, tables, views and formulas;
 * form data read and write; triggers; serial numbers; input checks; logs. Implemented by
 * FormApi4Cap4Impl.
 */
public interface FormApi4Cap4 {

    Map<String, FormFieldBean> getAttributeToFormFields(MagicInterfaceDefineEntity serviceDetail, int type);

    MagicServiceDetail getMagicService(String businessId, String versionId, String methodName);

    /**
     * Declares both SQLException and BusinessException besides returning a boolean, so a caller
     * has to handle the two failure kinds as well as check the result.
     */
    boolean deleteFormData(Long dataId, Long formId) throws SQLException, BusinessException;

    FormAuthViewFieldBean getFormAuthorizationField(FormAuthViewBean authViewBean, String fieldName, Map<String, Object> dataMap);

    /**
     * Takes a primitive id, so a null formula id cannot be passed and must be checked by the
     * caller first.
     */
    CtpFormula getFormula(long id);

    /**
     * Primitive-id form of getForm; getForm(Long, boolean) further down takes a boxed id and adds
     * the needEditing switch.
     */
    FormBean getForm(long formId);

    /**
     * Unlike getForm(long), takes a boxed Long, so the signature lets a null id through.
     */
    FormBean getEditingForm(Long formId);

    FormFormulaBean loadFormFormulaBean(FormBean formBean, CtpFormula formulaPO) throws BusinessException;

    FormTableBean getTable(String tableName);

    List<FormBean> getFormList();

    /**
     * Overload of loadFormFormulaBean taking the formula id instead of an already read CtpFormula;
     * both need the owning FormBean.
     */
    FormFormulaBean loadFormFormulaBean(FormBean formBean, Long formulaId) throws BusinessException;

    Map<String, Object> handleStatus(Map<String, Object> params) throws BusinessException;

    Map<String, String> getCorpInfo() throws BusinessException;

    String getTicket(String serviceCode) throws BusinessException;

    Object getMemberInfoValue(Long memberId, FormFieldBean fieldBean, String code) throws Exception;

    AttendanceListItem getAttendanceInfoById(long id) throws BusinessException;

    /**
     * Declares the broad Exception, so callers must catch everything; dataId, formId and subId are
     * boxed, so the signature lets callers pass null for them.
     */
    String getSerialCalValue(String serialName, String fieldName, Long dataId, Long formId, Long subId) throws Exception;

    boolean compareDate(String operator, Object dateObj1, Object dateObj2);

    FormDataMasterBean getSessioMasterDataBean(Long formMasterId);

    /**
     * Overload of findDataById(long, FormBean, String[]) that takes the form by id instead of as a
     * loaded bean; both take the field names as a String array.
     */
    FormDataMasterBean findDataById(long masterId, long formId, String[] fields) throws BusinessException, SQLException;

    FormBean checkAndLoadForm2Session(Long formId, String formType) throws BusinessException;

    /**
     * Looks up by form code string; the overload further down takes a CtpTemplate instead.
     */
    FormBean getFormByFormCode(String formCode) throws BusinessException;

    /**
     * Master values come as one name-to-value map and slave values as a list of such maps, all as
     * strings; the four ids are primitives, so each must be supplied.
     */
    boolean checkInputData(long formId, long viewId, long operationId, Map<String, String> masterNameValues, List<Map<String, String>> slaveNameValues, long id) throws BusinessException;

    void saveOrUpdateFormData(FormDataMasterBean data, Long formId, boolean saveDb) throws BusinessException, SQLException;

    /**
     * The wildcard lets callers pass a List of any FormDataBean subtype without copying it into a
     * List<FormDataBean>.
     */
    int insertData(List<? extends FormDataBean> formDataBeanList, boolean updateSort) throws BusinessException, SQLException;

    /**
     * Single-field form of updateData; the next overload takes a map of field names to values for
     * the same row id and table.
     */
    boolean updateData(Long id, String tableName, String fieldName, Object fieldValue) throws BusinessException, SQLException;

    boolean updateData(Long id, String tableName, Map<String, Object> fields) throws BusinessException, SQLException;

    /**
     * Shortest doTrigger overload; the next adds the modified field list and the isAuto flag, and
     * a third further down adds source trigger and action ids.
     */
    void doTrigger(int moduleType, long moduleId, long formId, String rightStr) throws BusinessException, SQLException;

    void doTrigger(int moduleType, long moduleId, long formId, String rightStr, List<String> modifiedFields, boolean isAuto) throws BusinessException, SQLException;

    /**
     * Takes the form as a loaded bean with the master id boxed, unlike findDataById, which takes
     * primitives.
     */
    FormDataMasterBean getDataMasterBeanById(Long masterId,FormBean formBean,String[] fields) throws BusinessException, SQLException;

    BizConfigBean findBizConfigByMenuId(Long menuId) throws BusinessException;

    String getObjName(String type, String businessId, String versionId, Collection<String> fieldList);

    void saveProvider(MagicServiceProviderPO provider) throws BusinessException;

    String getRelationConditionName(String businessId, String version);

    String getRelationResultDataName(String businessId, String version, Collection<String> fields);

    FormBean getForm(Long formId, boolean needEditing);

    FormBean getFormByFormCode(CtpTemplate ct) throws BusinessException;

    List<FormBean> getForms();

    FormOwner getFormOwner(Long formId);

    List<FormBean> getFormsByType(int formType);

    FormBean getFormByTemplate(CtpTemplate ctpTemplate) throws BusinessException;

    void saveOrUpdateFormBean(FormBean formBean) throws BusinessException;

    /**
     * List form of insertOrUpdateMasterData with a needDelete flag; the single-bean overload
     * further down has no flag.
     */
    void insertOrUpdateMasterData(List<FormDataMasterBean> masterBeanList, boolean needDelete) throws BusinessException, SQLException;

    boolean isEnabled(FormBean formBean);

    Map<String, Object> listBusiness(FlipInfo fi, Map<String, Object> params) throws BusinessException;

    boolean checkRight(Long userId, String authId) throws BusinessException;

    FormAuthViewBean getAuth(long id);

    /**
     * Declares no checked exceptions, unlike most data methods here; the two boolean flags follow
     * the beans in a fixed order.
     */
    void putSessioMasterDataBean(FormBean formBean,FormDataMasterBean cacheMasterData, boolean needAdd2Seeion, boolean needCloneMasterData);

    /**
     * Takes four boolean switches in a fixed order (needFillBack, needCalSN, needDealSysRelation,
     * dealDefaultVal); swapping two of them still compiles, so argument order must be checked by
     * hand.
     */
    Set<String> calcAll(FormBean formBean, FormDataMasterBean masterData, FormAuthViewBean auth, boolean needFillBack, boolean needCalSN, boolean needDealSysRelation, boolean dealDefaultVal) throws BusinessException;

    FormDataMasterBean findDataById(long masterId, FormBean formBean, String[] fields) throws BusinessException, SQLException;

    String getAction(CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig) throws BusinessException;

    String getTriggerRecordName(FormBean sourceForm);

    boolean designManagerIsNull(String type);

    Map<String, Object> toJsonObject2ActionBean(FormTriggerActionBean formTriggerActionBean, BusinessDataBean businessDataBean, boolean forRecord);

    void initializeActionBean(Map<String, Object> jsonMap, BusinessDataBean businessDataBean, FormTriggerActionBean formTriggerActionBean) throws BusinessException;

    void redirectActionBean(FormTriggerActionBean formTriggerActionBean, BusinessRedirectDataBean businessRedirectDataBean, Map<String, String> valueMap) throws BusinessException;

    void updateRedirectAction(FormTriggerActionBean formTriggerActionBean, Map<String, Object> orgMap) throws BusinessException;

    Set<FormTriggerQuartzDataVo> executeTrigger(FormTriggerActionBean actionBean, Map<String, Object> dataMap, FormTriggerBean triggerBean) throws SQLException, BusinessException;

    /**
     * The two getNewRecord overloads differ only in the last argument: a collection of sub-data
     * ids here, a single id in the next one.
     */
    void getNewRecord(TriggerActionContext context, Long contentId, String desc, FormTriggerBean.TriggerState state, Collection<Long> subDataIds) throws BusinessException;

    void getNewRecord(TriggerActionContext context, Long contentId, String desc, FormTriggerBean.TriggerState state, Long subDataId) throws BusinessException;

    /**
     * saveLog for a form together with one data record; the overload below logs against the form
     * alone.
     */
    void saveLog(FormBean formBean, FormDataMasterBean masterBean, String logDesc, Enums.CapLogType type, Long operatorId, String operatorOrgName, String ipAddress) throws BusinessException;

    void saveLog(FormBean formBean, String logDesc, Enums.CapLogType type, Long operatorId, String operatorOrgName, String ipAddress) throws BusinessException;

    String convertMagicEntityName(MagicInterfaceDefineEntity entity);

    Map<String, String> convertServiceAttrMapper(MagicServiceDetail service, int relationType);

    /**
     * The convert overloads differ in that the second also takes a MagicServiceSummary.
     */
    MagicServiceDetail convert(MagicInterfaceDefineEntity data);

    MagicServiceDetail convert(MagicInterfaceDefineEntity data, MagicServiceSummary serviceSummary);

    void insertOrUpdateMasterData(FormDataMasterBean masterData) throws BusinessException, SQLException;

    void deleteData(Long masterId, FormBean formBean) throws BusinessException, SQLException;

    void unlockFormData(Long masterDataId);

    int saveOrUpdate(FormBean sourceForm, CAP4FormTriggerRecord record) throws BusinessException;

    /**
     * Declares only BusinessException, unlike the two doTrigger overloads above, which also
     * declare SQLException.
     */
    void doTrigger(int moduleType, long moduleId, long formId, long sourceTriggerId, long sourceActionId, List<String> modifiedFields) throws BusinessException;

    FormTriggerBean getFormTriggerBean(long id);

    List<CAP4FormTriggerRecord> getRecordList(FormBean sourceForm, Long contentId, String actionType) throws BusinessException;

    void deleteNotInFormDataLbs(FormDataMasterBean cacheMasterData, String type);

    /**
     * Lookup by a string key; the two list forms below take one form type, or a source and a
     * target form type, each plus the owner business type.
     */
    FormTriggerBaseDesignInterface getDesignManagerByKey(String key);

    List<FormTriggerBaseDesignInterface> getDesignManagerList(Enums.FormType formType, FormTriggerBean.TriggerBusinessType ownerType);

    List<FormTriggerBaseDesignInterface> getDesignManagerList(Enums.FormType sFormType, Enums.FormType tFormType, FormTriggerBean.TriggerBusinessType ownerType);

    String getMapKeyOrValue(FormDataBean dataBean);

    /**
     * Returns its outcome as a String and declares both checked exceptions; the validateCheckRule
     * methods below come as single-bean and list overloads and declare only BusinessException.
     */
    String validateDataUnique(FormBean toFormBean, List<FormDataMasterBean> masterBeans) throws BusinessException, SQLException;

    String validateCheckRule(FormBean formBean, FormDataMasterBean targetMasterBean) throws BusinessException;

    String validateCheckRule(FormBean formBean, List<FormDataMasterBean> masterBeans) throws BusinessException;

    void addCurrentUser4TriggerAction(Long memberId) throws BusinessException;

    /**
     * Takes the form as a primitive id, the fields as a String array and the conditions as a
     * String-to-Object map next to the FlipInfo.
     */
    List<FormDataMasterBean> findMasterDataList(FlipInfo flipInfo, long formId, String[] fields, Map<String, Object> where) throws BusinessException, SQLException;

    void addRightId(Long formId, Long rightId);
}
