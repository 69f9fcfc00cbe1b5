/*
 * Implements the FormApi4Cap4 facade by forwarding most calls to an injected manager, DAO or
 * static utility class. Callers reach form caching, form data storage, triggers, business
 * configuration, serial numbers, location records and service-interface metadata through one
 * object. Collaborators are assigned only through setters, and the forwarding methods do not check
 * them for null, so every setter a method relies on must have run before it is called. A few
 * methods hold their own logic: getMagicService and convert join an interface definition with its
 * service summary, getForm(Long, boolean) prefers the editing copy, getFormByFormCode(String)
 * checks the shared code map first, convertMagicEntityName reads a name out of JSON, and
 * addRightId registers a right together with its sub-rights.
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

public class FormApi4Cap4Impl implements FormApi4Cap4 {


    /**
     * Class logger; getMagicService is the only method that writes to it.
     */
    private final static Log LOGGER = CtpLogFactory.getLog(FormApi4Cap4Impl.class);

    /**
     * Form manager for editing copies, session-held master data, saving and deleting form data,
     * and unlocking records.
     */
    private CAP4FormManager cap4FormManager;
    private FormCacheManager formCacheManager;
    /**
     * Cache-backed lookups of forms, tables, formulas, auth views and trigger beans; the plain
     * getForm(long) reads only from here.
     */
    private CAP4FormCacheManager cap4FormCacheManager;
    /**
     * Business-configuration manager behind handleStatus, findBizConfigByMenuId, listBusiness and
     * getAction.
     */
    private BusinessManager businessManager4;
    private LbsManager lbsManager;
    private CAP4SerialNumberManager cap4SerialNumberManager;
    private CAP4FormDesignManager cap4FormDesignManager;
    /**
     * Trigger manager used for running triggers, writing trigger records and saving operation
     * logs.
     */
    private CAP4FormTriggerManager cap4FormTriggerManager;
    private CAP4FormDataManager cap4FormDataManager;
    /**
     * Summary DAO used by getMagicService and convert(MagicInterfaceDefineEntity) to load the
     * service info for a business id and version id.
     */
    private IMagicServiceSummaryDao magicServiceSummaryDao;
    private IMagicProviderDao magicProviderDao;
    /**
     * Definition DAO that only getMagicService reads from; it loads one method definition by
     * business, version and method name.
     */
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;
    private OrgRelationDataManager orgRelationDataManager;
    /**
     * Right registry that only addRightId calls.
     */
    private CAPFormManager capFormManager;

    /**
     * Collaborators are set by these setters; the plain getForm(long), for example, needs
     * setCap4FormCacheManager to have run first.
     */
    public void setCapFormManager(CAPFormManager capFormManager) {
        this.capFormManager = capFormManager;
    }

    public void setCap4FormDataManager(CAP4FormDataManager cap4FormDataManager) {
        this.cap4FormDataManager = cap4FormDataManager;
    }

    /**
     * Returns the same instance that getFormByFormCode(String) asks about form codes.
     */
    public FormCacheManager getFormCacheManager() {
        return formCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setOrgRelationDataManager(OrgRelationDataManager orgRelationDataManager){
        this.orgRelationDataManager = orgRelationDataManager;
    }
    public void setCap4FormTriggerManager(CAP4FormTriggerManager cap4FormTriggerManager) {
        this.cap4FormTriggerManager = cap4FormTriggerManager;
    }

    public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
        this.cap4FormDesignManager = cap4FormDesignManager;
    }

    public void setCap4SerialNumberManager(CAP4SerialNumberManager cap4SerialNumberManager) {
        this.cap4SerialNumberManager = cap4SerialNumberManager;
    }

    public void setLbsManager(LbsManager lbsManager) {
        this.lbsManager = lbsManager;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager) {
        this.cap4FormManager = cap4FormManager;
    }


    public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
        this.magicServiceSummaryDao = magicServiceSummaryDao;
    }



    /**
     * The int type is passed to MagicPrivateUtils unchanged, and the result map comes from there.
     */
    public Map<String, FormFieldBean> getAttributeToFormFields(MagicInterfaceDefineEntity serviceDetail, int type) {
        return MagicPrivateUtils.getAttributeToFormFields(serviceDetail,type);
    }

    /**
     * Loads the method definition, then the service summary for the same business and version, and
     * merges the two with MagicPrivateUtils.convert. An exception from either load or from the
     * merge is caught and turned into a null result, so a null return may mean a failure as well
     * as an empty lookup.
     */
    public MagicServiceDetail getMagicService(String businessId, String versionId, String methodName) {
        try {
            MagicInterfaceDefineEntity method = magicInterfaceDefineDao.loadDefineById(businessId,versionId,methodName);
            MagicServiceSummary serviceSummary =  magicServiceSummaryDao.loadServiceInfo(businessId,versionId);
            return MagicPrivateUtils.convert(serviceSummary,method);
        } catch (Exception e) {
            // Only the localized message is logged, not the stack trace.
            LOGGER.error(e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * The boolean result and any SQLException or BusinessException come straight from the form
     * manager.
     */
    public boolean deleteFormData(Long dataId, Long formId)  throws SQLException, BusinessException{
        return cap4FormManager.deleteFormData(dataId,formId);
    }

    public FormAuthViewFieldBean getFormAuthorizationField(FormAuthViewBean authViewBean, String fieldName, Map<String, Object> dataMap) {
        return cap4FormDataManager.getFormAuthorizationField(authViewBean, fieldName, dataMap);
    }

    /**
     * Reads the formula from the CAP4 cache by its numeric id.
     */
    public CtpFormula getFormula(long id) {
        return cap4FormCacheManager.getFormula(id);
    }

    /**
     * Always answers from the cache and never from the editing copy; use getForm(Long, boolean) to
     * prefer the editing copy.
     */
    @Override
    public FormBean getForm(long formId) {
        return cap4FormCacheManager.getForm(formId);
    }

    /**
     * Asks the form manager, not the cache, for the editing copy of the form; getForm(Long,
     * boolean) treats a null result here as "no editing copy".
     */
    public FormBean getEditingForm(Long formId) {
        return cap4FormManager.getEditingForm(formId);
    }

    /**
     * This overload takes an already loaded formula record; the overload below takes the formula
     * id.
     */
    public FormFormulaBean loadFormFormulaBean(FormBean formBean, CtpFormula formulaPO) throws BusinessException {
        return cap4FormCacheManager.loadFormFormulaBean(formBean, formulaPO);
    }

    /**
     * Looks the table up in the CAP4 cache by its name.
     */
    public FormTableBean getTable(String tableName) {
        return cap4FormCacheManager.getTable(tableName);
    }

    /**
     * Lists forms from the cache, whereas getForms lists them through the form manager.
     */
    public List<FormBean> getFormList() {
        return cap4FormCacheManager.getFormList();
    }


    @Override
    public FormFormulaBean loadFormFormulaBean(FormBean formBean, Long formulaId) throws BusinessException {
        return cap4FormCacheManager.loadFormFormulaBean(formBean,formulaId);
    }

    /**
     * The params map goes to the business manager as given, and its result map is returned
     * unchanged.
     */
    public Map<String, Object> handleStatus(Map<String, Object> params) throws BusinessException {
        return businessManager4.handleStatus(params);
    }

    /**
     * The API bean is looked up by name from AppContext on every call and cast to MplusApi, so a
     * bean of another type under that name fails with ClassCastException.
     */
    public Map<String, String> getCorpInfo() throws BusinessException {
        MplusApi mplusApi = (MplusApi)AppContext.getBean("mplusApi");
        return mplusApi.getCorpInfo();
    }

    /**
     * Uses the same by-name lookup as getCorpInfo and passes the service code through.
     */
    public String getTicket(String serviceCode) throws BusinessException {
        MplusApi mplusApi = (MplusApi)AppContext.getBean("mplusApi");
        return mplusApi.getTicket(serviceCode);
    }

    /**
     * Only memberId and code reach the relation manager; fieldBean is not read.
     */
    public Object getMemberInfoValue(Long memberId, FormFieldBean fieldBean, String code) throws Exception {
        return orgRelationDataManager.getMemberInfoByRelationAttribute(memberId,code);
    }

    /**
     * Looks the attendance record up in the location manager by its id.
     */
    public AttendanceListItem getAttendanceInfoById(long id) throws BusinessException {
        return lbsManager.getAttendanceInfoById(id);
    }

    /**
     * All five identifiers go to the serial-number manager in the same order, and its exceptions
     * propagate.
     */
    public String getSerialCalValue(String serialName, String fieldName, Long dataId, Long formId, Long subId)
            throws Exception {
        return cap4SerialNumberManager.getSerialCalValue(serialName, fieldName, dataId, formId, subId);
    }

    /**
     * Both date objects and the operator string go to WorkFlowFunctions.compareDate, which decides
     * how the operator is read.
     */
    public boolean compareDate(String operator, Object dateObj1, Object dateObj2) {
        return WorkFlowFunctions.compareDate(operator,dateObj1,dateObj2);
    }

    /**
     * Returns the master data bean that the form manager holds for this master id.
     */
    public FormDataMasterBean getSessioMasterDataBean(Long formMasterId) {
        return cap4FormManager.getSessioMasterDataBean(formMasterId);
    }

    /**
     * This overload names the form by id; the one further down takes a loaded FormBean.
     */
    public FormDataMasterBean findDataById(long masterId, long formId, String[] fields) throws BusinessException, SQLException {
        return cap4FormManager.findDataById(masterId, formId, fields);
    }

    /**
     * Hands formId and formType to the design manager, which loads the form into the session.
     */
    public FormBean checkAndLoadForm2Session(Long formId, String formType) throws BusinessException {
        return cap4FormDesignManager.checkAndLoadForm2Session(formId,formType);
    }

    /**
     * Example: when the shared code map reports Boolean.TRUE for formCode, null is returned and
     * the CAP4 cache is never consulted. A null or FALSE answer falls through to the CAP4 lookup.
     */
    public FormBean getFormByFormCode(String formCode) throws BusinessException {
        Boolean hasFormCode = formCacheManager.formCodeMapHasCode(formCode);
        // The null check has to come first, because unboxing a null Boolean would throw
        // NullPointerException.
        if(hasFormCode!=null && hasFormCode){
            return null;
        }
        return cap4FormCacheManager.getFormByFormCode(formCode);
    }

    /**
     * The master values and the list of slave-row value maps are checked by the form manager
     * against the given form, view, operation and record id.
     */
    public boolean checkInputData(long formId, long viewId, long operationId, Map<String, String> masterNameValues, List<Map<String, String>> slaveNameValues, long id) throws BusinessException {
        return cap4FormManager.checkInputData(formId,viewId,operationId,masterNameValues,slaveNameValues,id);
    }

    /**
     * The saveDb flag is forwarded as is.
     */
    public void saveOrUpdateFormData(FormDataMasterBean data, Long formId, boolean saveDb) throws BusinessException, SQLException {
        cap4FormManager.saveOrUpdateFormData(data,formId,saveDb);
    }

    /**
     * Returns the int count reported by the data manager; updateSort is forwarded as is.
     */
    public int insertData(List<? extends FormDataBean> formDataBeanList, boolean updateSort) throws BusinessException, SQLException {
        return cap4FormDataManager.insertData(formDataBeanList, updateSort);
    }

    /**
     * Updates one field of one row; the overload below updates several fields from a map.
     */
    public boolean updateData(Long id, String tableName, String fieldName, Object fieldValue) throws BusinessException, SQLException {
        return cap4FormDataManager.updateData(id, tableName,fieldName,fieldValue);
    }

    public boolean updateData(Long id, String tableName, Map<String, Object> fields) throws BusinessException, SQLException {
        return cap4FormDataManager.updateData(id, tableName, fields);
    }

    /**
     * The short form of the trigger call; the overloads below also carry the modified field names
     * and either an isAuto flag or the source trigger and action ids.
     */
    public void doTrigger(int moduleType, long moduleId, long formId, String rightStr) throws BusinessException, SQLException {
        cap4FormTriggerManager.doTrigger( moduleType, moduleId, formId, rightStr);
    }

    public void doTrigger(int moduleType, long moduleId, long formId, String rightStr, List<String> modifiedFields, boolean isAuto) throws BusinessException, SQLException {
        cap4FormTriggerManager.doTrigger( moduleType, moduleId, formId, rightStr, modifiedFields, isAuto);
    }

    /**
     * Loads master data for an already resolved FormBean, limited to the listed fields.
     */
    public FormDataMasterBean getDataMasterBeanById(Long masterId,FormBean formBean,String[] fields)throws BusinessException, SQLException{
        return cap4FormManager.getDataMasterBeanById(masterId,formBean,fields);
    }

    /**
     * Looks the business configuration up through the business manager by menu id.
     */
    public BizConfigBean findBizConfigByMenuId(Long menuId) throws BusinessException {
        return businessManager4.findBizConfigByMenuId(menuId);
    }

    public String getObjName(String type, String businessId, String versionId, Collection<String> fieldList) {
        return MagicPrivateUtils.getObjName(type,businessId,versionId,fieldList);
    }

    /**
     * Persists the provider through the provider DAO, so setMagicProviderDao must have been
     * called.
     */
    public void saveProvider(MagicServiceProviderPO provider) throws BusinessException {
        magicProviderDao.saveProvider(provider);
    }


    /**
     * Builds the name from the business id and version through MagicPrivateUtils.
     */
    public String getRelationConditionName(String businessId, String version) {
        return MagicPrivateUtils.getRelationConditionName(businessId,version);
    }

    public String getRelationResultDataName(String businessId, String version, Collection<String> fields) {
        return MagicPrivateUtils.getRelationResultDataName(businessId,version,fields);
    }

    /**根据数据value获取这个枚举对应的枚举id
     */
    private Long getEnumIdByValue(Object value, FormFieldBean fieldBean) throws BusinessException {
        // Starts at 0L, so an empty item list or a value with no match yields 0 rather than null.
        Long retVal = 0L;
        EnumManager enumManager = (EnumManager)AppContext.getBean("enumManagerNew");
        List<CtpEnumItem> enums =  enumManager.getEmumItemByEmumId(fieldBean.getEnumId());
        for (CtpEnumItem enumItem:enums) {
            // String.valueOf turns a null value into "null", so a null value is compared as that
            // text.
            if(String.valueOf(value).equals(enumItem.getEnumvalue())){
                retVal = enumItem.getId();
                break;
            }

        }
        return retVal;
    }

    /**
     * Example: with needEditing true and an editing copy present, that copy is returned. If no
     * copy exists, or needEditing is false, the cached form is returned instead.
     */
    public FormBean getForm(Long formId, boolean needEditing) {
        if(needEditing){
            FormBean bean = getEditingForm(formId);
            if(bean!=null){
                return bean;
            }
        }
        return cap4FormCacheManager.getForm(formId);
    }

    /**
     * Unlike the String overload, this one skips the code-map check and asks the form manager
     * directly.
     */
    public FormBean getFormByFormCode(CtpTemplate ct) throws BusinessException {
        return cap4FormManager.getFormByFormCode(ct);
    }

    /**
     * Lists forms through the form manager rather than the cache.
     */
    public List<FormBean> getForms() {
        return cap4FormManager.getForms();
    }

    /**
     * Reads the owner record of the form from the CAP4 cache.
     */
    public FormOwner getFormOwner(Long formId) {
        return cap4FormCacheManager.getFormOwner(formId);
    }

    /**
     * Returns the cached forms of the given form type.
     */
    public List<FormBean> getFormsByType(int formType) {
        return cap4FormCacheManager.getFormsByType(formType);
    }

    public FormBean getFormByTemplate(CtpTemplate ctpTemplate) throws BusinessException {
        return cap4FormCacheManager.getFormByTemplate(ctpTemplate);
    }

    /**
     * Persists the form definition through the form manager.
     */
    public void saveOrUpdateFormBean(FormBean formBean) throws BusinessException {
        cap4FormManager.saveOrUpdateFormBean(formBean);
    }

    /**
     * Saves a batch of master beans; needDelete is forwarded unchanged.
     */
    public void insertOrUpdateMasterData(List<FormDataMasterBean> masterBeanList, boolean needDelete) throws BusinessException, SQLException {
        cap4FormDataManager.insertOrUpdateMasterData(masterBeanList, needDelete);
    }

    /**
     * The data manager does not take part; the cache manager alone decides whether the form is
     * enabled.
     */
    public boolean isEnabled(FormBean formBean) {
        return cap4FormCacheManager.isEnabled(formBean);
    }

    /**
     * The FlipInfo paging object and the params map are both passed to the business manager.
     */
    public Map<String, Object> listBusiness(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        return businessManager4.listBusiness(fi, params);
    }

    /**
     * Calls the static BusinessUtil.checkRight with the user id and auth id.
     */
    public boolean checkRight(Long userId, String authId) throws BusinessException{
        return BusinessUtil.checkRight(userId, authId);
    }

    /**
     * Reads the auth view from the CAP4 cache by its id.
     */
    public FormAuthViewBean getAuth(long id) {
        return cap4FormCacheManager.getAuth(id);
    }

    /**
     * Both flags go to the form manager unchanged and in the same order.
     */
    public void putSessioMasterDataBean(FormBean formBean,FormDataMasterBean cacheMasterData, boolean needAdd2Seeion,
                                        boolean needCloneMasterData) {
        cap4FormManager.putSessioMasterDataBean(formBean,cacheMasterData,needAdd2Seeion,needCloneMasterData);
    }

    /**
     * The four boolean switches reach the data manager in the same order, and the returned set
     * comes from it.
     */
    public Set<String> calcAll(FormBean formBean, FormDataMasterBean masterData, FormAuthViewBean auth, boolean needFillBack, boolean needCalSN, boolean needDealSysRelation, boolean dealDefaultVal) throws BusinessException {
        return cap4FormDataManager.calcAll(formBean,masterData,auth,needFillBack,needCalSN,needDealSysRelation,dealDefaultVal);
    }

    public FormDataMasterBean findDataById(long masterId, FormBean formBean, String[] fields) throws BusinessException, SQLException{
        return cap4FormManager.findDataById(masterId,formBean,fields);
    }
    
    /**
     * Returns the action string that the business manager builds from the config item and the
     * config.
     */
    public String getAction(CtpBizConfigItem bizConfigItem, CapBizConfig bizConfig) throws BusinessException {
        return businessManager4.getAction(bizConfigItem, bizConfig);
	}

    /**
     * Builds the name from the source form through FormTriggerUtil.
     */
    public String getTriggerRecordName(FormBean sourceForm) {
        return FormTriggerUtil.getTriggerRecordName(sourceForm);
    }

    /**
     * Returns true when FormTriggerUtil has no design manager for the type key.
     * toJsonObject2ActionBean, redirectActionBean and updateRedirectAction call the looked-up
     * manager directly, so they need a registered type.
     */
    public boolean designManagerIsNull(String type) {
        return null == FormTriggerUtil.getDesignManagerByKey(type);
    }

    /**
     * The design manager is chosen by the action bean's type, and the forRecord flag is passed
     * through.
     */
    public Map<String, Object> toJsonObject2ActionBean(FormTriggerActionBean formTriggerActionBean, BusinessDataBean businessDataBean, boolean forRecord) {
        return FormTriggerUtil.getDesignManagerByKey(formTriggerActionBean.getType()).toJsonObject(formTriggerActionBean,businessDataBean,forRecord);
    }

    /**
     * When no design manager is registered for the type, nothing happens and no error is raised.
     * Note that the design manager takes the action bean before the JSON map.
     */
    public void initializeActionBean(Map<String, Object> jsonMap, BusinessDataBean businessDataBean, FormTriggerActionBean formTriggerActionBean) throws BusinessException {
        FormTriggerBaseDesignInterface designManager = FormTriggerUtil.getDesignManagerByKey(formTriggerActionBean.getType());
        if(designManager != null)
            designManager.initializeActionBean(formTriggerActionBean,jsonMap,businessDataBean);
    }

    /**
     * Needs a registered design manager for the action type, since the lookup result is called
     * directly.
     */
    public void redirectActionBean(FormTriggerActionBean formTriggerActionBean, BusinessRedirectDataBean businessRedirectDataBean, Map<String, String> valueMap) throws BusinessException {
        FormTriggerUtil.getDesignManagerByKey(formTriggerActionBean.getType()).redirectActionBean(formTriggerActionBean,businessRedirectDataBean,valueMap);
    }

    /**
     * Needs a registered design manager for the action type, since the lookup result is called
     * directly.
     */
    public void updateRedirectAction(FormTriggerActionBean formTriggerActionBean, Map<String, Object> orgMap) throws BusinessException {
        FormTriggerUtil.getDesignManagerByKey(formTriggerActionBean.getType()).updateRedirectAction(formTriggerActionBean,orgMap);
    }

    /**
     * Resolves the action handler by the action bean's type and runs it through
     * FormTriggerUtil.doTriggerExecute with a null last argument. The returned set of scheduling
     * data comes from that call.
     */
    public Set<FormTriggerQuartzDataVo> executeTrigger(FormTriggerActionBean actionBean, Map<String, Object> dataMap, FormTriggerBean triggerBean) throws SQLException, BusinessException {
        FormTriggerBaseAction actionManager = FormTriggerUtil.getTriggerActionByKey(actionBean.getType());
        return FormTriggerUtil.doTriggerExecute(actionManager,dataMap,triggerBean,actionBean,null);
    }

    /**
     * This overload takes a collection of sub-row ids; the next takes a single one.
     */
    public void getNewRecord(TriggerActionContext context, Long contentId, String desc, FormTriggerBean.TriggerState state, Collection<Long> subDataIds) throws BusinessException {
        cap4FormTriggerManager.getNewRecord(context,contentId,desc,state,subDataIds);
    }

    public void getNewRecord(TriggerActionContext context, Long contentId, String desc, FormTriggerBean.TriggerState state, Long subDataId) throws BusinessException {
        cap4FormTriggerManager.getNewRecord(context, contentId, desc, state, subDataId);
    }

    /**
     * This overload ties the log entry to a master data bean; the next logs against the form
     * alone.
     */
    public void saveLog(FormBean formBean, FormDataMasterBean masterBean, String logDesc, Enums.CapLogType type, Long operatorId, String operatorOrgName, String ipAddress) throws BusinessException {
        cap4FormTriggerManager.saveLog(formBean,masterBean,logDesc,type,operatorId,operatorOrgName,ipAddress);
    }

    public void saveLog(FormBean formBean, String logDesc, Enums.CapLogType type, Long operatorId, String operatorOrgName, String ipAddress) throws BusinessException {
        cap4FormTriggerManager.saveLog(formBean,logDesc,type,operatorId,operatorOrgName,ipAddress);
    }

    /**
     * 转换Magic实体名称
     */
    public String convertMagicEntityName(MagicInterfaceDefineEntity entity) {
        try{
            Map name = (Map) JSONUtil.parseJSONString(entity.getName(), Map.class);
            if(name != null) {
                return ParamUtil.getString(name, "ch");
            }
        }catch (Exception e){return entity.getName();}

        return entity.getName();
    }

    /**
     * The relationType int is forwarded to MagicPrivateUtils unchanged.
     */
    public Map<String, String> convertServiceAttrMapper(MagicServiceDetail service, int relationType) {
        return MagicPrivateUtils.convertServiceAttrMapper(service, relationType);
    }

    /**
     * Loads the summary for the entity's business and version ids. Unlike getMagicService, nothing
     * is caught here, so DAO or conversion exceptions reach the caller.
     */
    public MagicServiceDetail convert(MagicInterfaceDefineEntity data) {
        MagicServiceSummary summary = magicServiceSummaryDao.loadServiceInfo(data.getBusinessId(),data.getVersionId());
        return MagicPrivateUtils.convert(summary, data);
    }

    /**
     * Uses the supplied summary and so skips the DAO lookup; MagicPrivateUtils.convert takes the
     * summary first and the entity second.
     */
    public MagicServiceDetail convert(MagicInterfaceDefineEntity data, MagicServiceSummary serviceSummary) {

        return MagicPrivateUtils.convert(serviceSummary, data);
    }

    /**
     * Saves one master bean; the list overload above also takes a needDelete flag.
     */
    public void insertOrUpdateMasterData(FormDataMasterBean masterData) throws BusinessException, SQLException{
        cap4FormDataManager.insertOrUpdateMasterData(masterData);
    }

    /**
     * The data manager deletes the master record using the given form's definition.
     */
    public void deleteData(Long masterId, FormBean formBean)throws BusinessException, SQLException{
        cap4FormDataManager.deleteData(masterId,formBean);
    }

    /**
     * The form manager releases the lock held on this master record.
     */
    public void unlockFormData(Long masterDataId) {
        cap4FormManager.unlockFormData(masterDataId);
    }

    /**
     * Returns the int result reported by the trigger manager.
     */
    public int saveOrUpdate(FormBean sourceForm, CAP4FormTriggerRecord record) throws BusinessException {
        return cap4FormTriggerManager.saveOrUpdate(sourceForm,record);
    }

    public void doTrigger(int moduleType, long moduleId, long formId, long sourceTriggerId, long sourceActionId, List<String> modifiedFields) throws BusinessException{
        cap4FormTriggerManager.doTrigger(moduleType, moduleId, formId,  sourceTriggerId,  sourceActionId, modifiedFields);
    }

    /**
     * Reads the trigger bean from the CAP4 cache by its id.
     */
    public FormTriggerBean getFormTriggerBean(long id) {
        return cap4FormCacheManager.getFormTriggerBean(id);
    }

    /**
     * The trigger manager lists records for the source form, content id and action type.
     */
    public List<CAP4FormTriggerRecord> getRecordList(FormBean sourceForm, Long contentId, String actionType) throws BusinessException {
        return cap4FormTriggerManager.getRecordList(sourceForm,contentId,actionType);
    }

    /**
     * The type string and the cached master data are passed to the data manager unchanged.
     */
    public void deleteNotInFormDataLbs(FormDataMasterBean cacheMasterData, String type) {
        cap4FormDataManager.deleteNotInFormDataLbs(cacheMasterData,type);
    }

    /**
     * The result can be null for an unknown key; designManagerIsNull tests exactly that.
     */
    public FormTriggerBaseDesignInterface getDesignManagerByKey(String key) {
        return FormTriggerUtil.getDesignManagerByKey(key);
    }

    /**
     * This overload filters by one form type; the next takes a source and a target form type.
     */
    public List<FormTriggerBaseDesignInterface> getDesignManagerList(Enums.FormType formType, FormTriggerBean.TriggerBusinessType ownerType) {
        return FormTriggerUtil.getDesignManagerList(formType,ownerType);
    }

    public List<FormTriggerBaseDesignInterface> getDesignManagerList(Enums.FormType sFormType, Enums.FormType tFormType, FormTriggerBean.TriggerBusinessType ownerType) {
        return FormTriggerUtil.getDesignManagerList(sFormType,tFormType,ownerType);
    }

    /**
     * Returns the string that FormTriggerUtil builds for this data bean.
     */
    public String getMapKeyOrValue(FormDataBean dataBean) {
        return FormTriggerUtil.getMapKeyOrValue(dataBean);
    }

    /**
     * Returns the validation result string from FormTriggerUtil for the given target form.
     */
    public String validateDataUnique(FormBean toFormBean, List<FormDataMasterBean> masterBeans) throws BusinessException, SQLException {
        return FormTriggerUtil.validateDataUnique(toFormBean,masterBeans);
    }

    /**
     * This overload checks one master bean; the next checks a list.
     */
    public String validateCheckRule(FormBean formBean, FormDataMasterBean targetMasterBean) throws BusinessException {
        return FormTriggerUtil.validateCheckRule(formBean,targetMasterBean);
    }

    public String validateCheckRule(FormBean formBean, List<FormDataMasterBean> masterBeans) throws BusinessException {
        return FormTriggerUtil.validateCheckRule(formBean,masterBeans);
    }

    /**
     * Adds the member to FormTriggerUtil for trigger actions.
     */
    public void addCurrentUser4TriggerAction(Long memberId) throws BusinessException {
        FormTriggerUtil.addCurrentUser4TriggerAction(memberId);
    }

    /**
     * formId must name a form held in the cache, because the master table is read from the cached
     * bean without a null check.
     */
    public List<FormDataMasterBean> findMasterDataList(FlipInfo flipInfo, long formId, String[] fields, Map<String, Object> where) throws BusinessException, SQLException {
        FormBean formBean = getForm(formId);
        return cap4FormDataManager.selectMasterDataList(flipInfo,formBean.getMasterTableBean(),fields,where);
    }

    @Override
    public void addRightId(Long formId, Long rightId) {
        // The right itself is registered before any form lookup, so it is added even when the
        // later steps find nothing.
        capFormManager.addRightId(rightId);
        if (null != formId) {
            FormBean formBean = cap4FormCacheManager.getForm(formId);
            if (null != formBean) {
                FormAuthViewBean authViewBean = formBean.getAuthViewBeanById(rightId);
                if (null != authViewBean) {
                    Set<Long> subRights = authViewBean.getAuths().keySet();
                    if (!subRights.isEmpty()) {
                        for (Long o : subRights) {
                            // Null keys in the auths map are skipped.
                            if (null != o) {
                                capFormManager.addRightId(o);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Exposes the provider DAO that saveProvider writes through.
     */
    public IMagicProviderDao getMagicProviderDao() {
        return magicProviderDao;
    }

    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
    }

    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    /**
     * Needed before getMagicService, which reads the definition through this DAO.
     */
    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }

}
