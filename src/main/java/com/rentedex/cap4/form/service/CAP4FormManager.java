/*
 * Serves as the service layer that callers and Ajax endpoints use for forms and their data. It
 * resolves form definitions (an editing copy first when asked, else the published cache) and keeps
 * in-progress data records in the thread context and HTTP session under a user-and-record key. It
 * takes and releases per-record locks through the lock manager, runs check rules and input checks
 * on record data, and builds records from JSON. It persists records together with enum reference
 * flags and serial-number records. Saving a definition reads the old cached definition first,
 * rewrites the related definition rows, emits per-database DDL for changed columns, then drops the
 * editing copy and reloads the cache; collaborators come from setters or AppContext.
 */
package com.rentedex.cap4.form.service;

import com.rentedex.apps.collaboration.enums.ColHandleType;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.apps.index.bo.AuthorizationInfo;
import com.rentedex.apps.seeyonreport.api.SeeyonreportApi;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormAuthViewFieldBean;
import com.rentedex.cap4.form.bean.FormAuthorizationTableBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormBindAuthBean;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTableIndexBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.FormViewBean;
import com.rentedex.cap4.form.bean.ImpResultBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormDefinitionDAO;
import com.rentedex.cap4.form.modules.engin.base.formBase.CAP4FormResourceDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataCacheManager;
import com.rentedex.cap4.form.modules.engin.bind.CAP4FormBindDesignManager;
import com.rentedex.cap4.form.modules.engin.design.CAP4FormDesignManager;
import com.rentedex.cap4.form.modules.engin.formula.CAP4FormCustomFunctionManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.modules.engin.formula.validate.FormulaValidate;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.formlist.CAP4FormListManager;
import com.rentedex.cap4.form.modules.serialNumber.CAP4SerialNumberManager;
import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.cap4.form.po.CAPFormResource;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.form.vo.FormTreeNode;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.template.util.CAPFormDataRuntimeLock;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.ModuleType;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.appLog.AppLogAction;
import com.rentedex.ctp.common.appLog.manager.AppLogManager;
import com.rentedex.ctp.common.authenticate.domain.User;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.constants.Constants;
import com.rentedex.ctp.common.content.comment.Comment;
import com.rentedex.ctp.common.content.mainbody.MainbodyManager;
import com.rentedex.ctp.common.content.mainbody.MainbodyService;
import com.rentedex.ctp.common.content.mainbody.MainbodyType;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumBindManager;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.lock.manager.LockManager;
import com.rentedex.ctp.common.lock.manager.LockState;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.DataContainer;
import com.rentedex.ctp.common.po.affair.CtpAffair;
import com.rentedex.ctp.common.po.content.CtpContentAll;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumBean;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumBind;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.common.po.lock.Lock;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.po.template.CtpTemplateCategory;
import com.rentedex.ctp.common.template.manager.ComparatorTemplateBOPub;
import com.rentedex.ctp.common.template.manager.TemplateManager;
import com.rentedex.ctp.common.template.vo.TemplateCategory;
import com.rentedex.ctp.form.modules.engin.authorization.FormAuthModuleDAO;
import com.rentedex.ctp.form.modules.engin.base.formBase.FormOwnerDAO;
import com.rentedex.ctp.form.modules.engin.base.formBase.FormTableValueSignDAO;
import com.rentedex.ctp.form.modules.engin.formula.FormCustomFunctionDAO;
import com.rentedex.ctp.form.modules.engin.formula.FormulaConditionDAO;
import com.rentedex.ctp.form.modules.engin.formula.FormulaDAO;
import com.rentedex.ctp.form.modules.engin.relation.FormRelationDAO;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.modules.serialNumber.SerialNumberManager;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.form.po.CtpFormulaCondition;
import com.rentedex.ctp.form.po.FormModuleAuth;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.login.online.OnlineManager;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.dao.OrgHelper;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.portal.api.PortalApi;
import com.rentedex.ctp.privilege.manager.PrivilegeMenuManager;
import com.rentedex.ctp.report.utils.ReportDBUtils;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.UniqueList;
import com.rentedex.ctp.util.annotation.AjaxAccess;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.ctp.util.json.mapper.JSONMapper;
import com.rentedex.ctp.util.json.model.JSONValue;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpSession;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.hibernate.dialect.Dialect;

/**
 * 表单Manager
 *
 */
@SuppressWarnings({"deprecation", "unused", "unchecked", "serial", "rawtypes"})
public class CAP4FormManager {
    private static final Log                         LOGGER                             = CtpLogFactory
                                                                                                .getLog(CAP4FormManager.class);

    private MainbodyManager                          ctpMainbodyManager;
    private CAP4FormCacheManager                     cap4FormCacheManager;
    private FormTableValueSignDAO                    formTableValueSignDAO;
    private CAP4FormDataDAO                          cap4FormDataDAO;
    private CAP4FormDataManager                      cap4FormDataManager;
    private CAP4FormBindDesignManager                cap4FormBindDesignManager;
    private CAP4FormListManager                      cap4FormListManager;
    private LockManager                              lockManager;
    private OnlineManager                            onlineManager;
    private TemplateManager                          templateManager;

    /**
     * 表单资源
     */
    private CAP4FormResourceDAO                      cap4FormResourceDAO;

    /**
     * 公式
     */
    private FormulaDAO                               formulaDAO;

    /**
     * 公式条件
     */
    private FormulaConditionDAO                      formulaConditionDAO;

    /**
     * 表单拥有者/绑定关系
     */
    private FormOwnerDAO                             formOwnerDAO;
    
    // Injected through setRelationDAO, whose name differs from this field's; saveOrUpdateFormBean
    // and clearFormBeanData use it to replace or remove the relation rows stored under the form
    // id.
    private FormRelationDAO                          formRelationDAO;

    /**
     * 表单自定义函数
     */
    private FormCustomFunctionDAO                    formCustomFunctionDAO;

    // Binds the serial-number ids collected by cap4SerialNumberManager to the form id;
    // saveOrUpdateFormBean does this only on non-import saves (importOption 0).
    private SerialNumberManager                      serialNumberManager;

    // Supplies the set of serial-number ids referenced by a form bean, which serialNumberManager
    // then binds to that form.
    private CAP4SerialNumberManager                  cap4SerialNumberManager;

    /**
     * 自定义函数管理
     */
    private CAP4FormCustomFunctionManager            cap4FormCustomFunctionManager;
   
    /**
     * 枚举和表单关联关系Manager
     */
    private EnumBindManager                          enumBindManager;

    // Writes the definition row itself: insert for a new or imported form, update for an edit,
    // plus the separate modify-time update and the template query used by getMyOwnFlowTemplate.
    private CAP4FormDefinitionDAO                    cap4FormDefinitionDAO;

    // Holds module authorization rows for a form; saveOrUpdateFormBean replaces them,
    // clearFormBeanData deletes them, and checkRight counts rows that match a user's organization
    // ids.
    private FormAuthModuleDAO                        formAuthModuleDAO;

    // Tracks whether enums and enum items are referenced; saveOrDeleteEnumRef sets and clears the
    // enum-level flags, and saveOrUpdateFormData marks each item value a record stores.
    private EnumManager                              enumManagerNew;

    // Called only after an existing form is updated (not for a new one) so that business menus are
    // refreshed, together with the portal menu cache clear.
    private PrivilegeMenuManager                     privilegeMenuManager;

    private CAP4FormDesignManager                    cap4FormDesignManager;

    private AttachmentManager                        attachmentManager;

    private PortalApi                                portalApi;

    // Consulted by checkRight only for the report module type, and only while the report plugin is
    // present.
    private SeeyonreportApi                          seeyonreportApi;

    // Resolves the service detail that the two magic preview methods pass to FormulaUtil alongside
    // the form.
    private ICAP4MagicManager                        cap4MagicManager;

    // Lets checkRight refuse access when the business configuration found for a form exists but is
    // not valid.
    private BusinessManager                          businessManager4;

    public static final String                       FORM_ADVANCED_PLUGIN_ID            = "formAdvanced";

    // Static, so one value is shared by every instance. It is passed as needLog to the
    // editing-form calls and gates the info and debug logging of the session cache methods.
    // Nothing in this class reassigns it.
    private static boolean                           isLog                              = true;

    public FormBean getEditingForm(Long formId) {
        // Uses the class-wide isLog flag as the logging choice for the editing-form lookup.
        return getEditingForm(isLog, formId);
    }

    public FormBean getEditingForm(boolean needLog, Long formId) {
        // A null result means the form is not being edited; preExcFormula, hasDifferSubTable and
        // getForm fall back to the published cache in that case.
        return cap4FormDesignManager.getEditingForm(needLog, formId);
    }

    public void saveEditingForm(FormBean bean) {
        cap4FormDesignManager.saveEditingForm(bean);
    }

    /**
     * 移除编辑中的缓存对象
     */
    @AjaxAccess
    public void removeEditForm(Long formId) {
        // saveOrUpdateFormBean calls this after persisting, so a later getForm with editing
        // preferred sees the freshly cached published definition instead of the stale editing
        // copy.
        cap4FormDesignManager.removeEditForm(isLog, formId);
    }

    @AjaxAccess
    @Deprecated
    public FormBean getForm(Long formId) {
        // Equivalent to getForm(formId, true): an unsaved designer copy wins over the published
        // definition.
        return getForm(formId, true);
    }

    /**
     * 获取表单定义缓存Bean
     * 优先获取编辑中的对象
     */
    public FormBean getForm(Long formId, boolean needEditing) {
        // checkInputData passes false here so that imported values are checked only against the
        // published definition, never against a copy still being designed.
        if (needEditing) {
            FormBean bean = (FormBean) getEditingForm(formId);
            if (bean != null) {
                return bean;
            }
        }
        return cap4FormCacheManager.getForm(formId);
    }

    public FormBean getFormByFormCode(String formCode) throws BusinessException {
        return cap4FormCacheManager.getFormByFormCode(formCode);
    }

    public FormBean getFormByFormCode(CtpTemplate ctpTemplate) throws BusinessException {
        return cap4FormCacheManager.getFormByTemplate(ctpTemplate);
    }

    public void mergeFormData(FormDataMasterBean masterData, FormDataMasterBean cacheData, FormBean formBean) {
        cap4FormDataManager.mergeFormData(masterData, cacheData, formBean);
    }

    public FlipInfo getFormMasterDataListByFormId(FlipInfo flipInfo, Map<String, Object> params) throws BusinessException, SQLException {
        try {
            flipInfo = getFormMasterDataListByFormId(flipInfo, params, false);
        } catch (Exception e) {
            LOGGER.error("无流程数据查询报错：" + e.getMessage(), e);
        }
        return flipInfo;
    }

    public FlipInfo getFormMasterDataListByFormId(FlipInfo flipInfo, Map<String, Object> params, boolean isExport) throws BusinessException, SQLException {
        return cap4FormDataManager.getFormMasterDataListByFormId(flipInfo, params, isExport);
    }

    /**
     * 获取格式化后的时间字符串
     * @param params
     * @return
     */
    public String getFormatDateValStr(Map<String, Object> params) throws Exception {
        DataContainer dc = new DataContainer();
        // A missing formId falls back to 0; this only matters when value is non-empty, because the
        // form is not read otherwise.
        Long formId = ParamUtil.getLong(params, "formId", 0L);
        String fieldName = ParamUtil.getString(params, "fieldName");
        String value = ParamUtil.getString(params, "value");
        // An empty or null value short-circuits to an empty result without touching the form
        // definition.
        if (!StringUtil.checkNull(value)) {
            FormBean formBean = getForm(formId);
            FormFieldBean field = formBean.getFieldBeanByName(fieldName);
            // Index 1 of the array from getDisplayValue is the text shown to users;
            // getMasterFieldValue reads index 0 for the stored value and index 2 for org formulas
            // from the same kind of array.
            Object[] objs = field.getDisplayValue(value);
            dc.put("result", String.valueOf(objs[1]));
        } else {
            dc.put("result", "");
        }
        // The caller receives a JSON object whose single result key holds either the formatted
        // text or an empty string.
        return dc.getJson();
    }

    public List<CtpContentAll> getViewList(ModuleType moduleType, Long formId) throws BusinessException {
        List<CtpContentAll> contentList = new ArrayList<CtpContentAll>();
        // Builds one pseudo content row per view of the form (editing copy preferred): the view
        // name is the title, the form id the content template id and the view id the module id.
        List<FormViewBean> formViewList = this.getForm(formId).getFormViewList();
        for (FormViewBean formViewBean : formViewList) {
            CtpContentAll contentAll = new CtpContentAll();
            contentAll.setTitle(formViewBean.getFormViewName());
            contentAll.setContentTemplateId(formId);
            contentAll.setModuleId(formViewBean.getId());
            contentAll.setModuleType(ModuleType.formView.getKey());
            contentAll.setContent("-1");
            contentAll.setContentType(MainbodyType.FORM.getKey());
            contentList.add(contentAll);
        }
        return contentList;
    }

    public List<CtpContentAll> getContentList(int moduleType, Long moduleId) throws BusinessException {
        // Translates the integer module key into its ModuleType before asking the shared
        // MainbodyService for the stored content rows of that module.
        List<CtpContentAll> contentList = MainbodyService.getInstance().getContentList(ModuleType.getEnumByKey(moduleType), moduleId);
        return contentList;
    }

    public boolean delFormData(Long formId, String ids, Long templateId) throws BusinessException, SQLException {
        return cap4FormDataManager.delFormData(formId, ids, templateId);
    }

    @AjaxAccess
    public boolean checkLock(Long fromId, String ids) throws BusinessException, SQLException {
        // The master table name always comes from the published cache, not from an editing copy,
        // so a renamed table in an unsaved design has no effect on lock lookups.
        return cap4FormDataDAO.findLock(ids, cap4FormCacheManager.getForm(fromId).getMasterTableBean().getTableName());
    }

    @AjaxAccess
    public List<Map> getLockState(Long fromId, String ids) throws BusinessException, SQLException {
        return cap4FormDataDAO.getLockState(ids, cap4FormCacheManager.getForm(fromId).getMasterTableBean().getTableName());
    }
    

    @AjaxAccess
    public boolean checkDelete(Long formId, String ids) throws BusinessException, SQLException {
        // ids is a comma-separated list; its part count is compared with how many rows the DAO
        // finds in the master table.
        String[] idList = ids.split(",");
        int dbCount = cap4FormDataDAO.isExistReturnCount(ids, cap4FormCacheManager.getForm(formId).getMasterTableBean().getTableName());
        // True only when every listed record still exists. Example: ids "11,12,13" with two rows
        // found gives 2 != 3, so false.
        return dbCount == idList.length ? true : false;
    }

    public boolean setLock(Long formId, String ids, Long templateId) throws NumberFormatException, BusinessException, SQLException {
        String returnStr = cap4FormDataManager.setLock(formId, ids, templateId);
        // The data manager reports the lock outcome as a string; only "1" maps to true, every
        // other code to false. setLockReturnString hands the raw code to Ajax callers instead.
        return "1".equals(returnStr);

    }

    @AjaxAccess
    public String setLockReturnString(Long formId, String ids, Long templateId) throws NumberFormatException, BusinessException, SQLException {
        return cap4FormDataManager.setLock(formId, ids, templateId);

    }

    public boolean unLock(Long formId, String ids, Long templateId) throws BusinessException, SQLException {
        return cap4FormDataManager.unLock(formId, ids, templateId);
    }

    public FormDataMasterBean getDataMasterBeanById(Long masterId, FormBean formBean, String[] fields) throws BusinessException, SQLException {
        return cap4FormDataDAO.selectDataByMasterId(masterId, formBean, fields);
    }

    /**
     * 判断主表数据是否存在
     * @param masterId
     * @param formBean
     * @return true 存在;false 不存在
     * @throws BusinessException
     */
    public boolean isHasFormDataMaster(FormBean formBean, long masterId) throws BusinessException {
        FormTableBean formTableBean = formBean.getMasterTableBean();
        // The count is taken from the master table only, so a record is reported as present
        // whenever its master row exists.
        int count = cap4FormDataDAO.selectRecordCount(formTableBean, masterId);
        return count > 0 ? true : false;
    }

    /**
     * 更新业务系统数据状态
     */
    public void updateDataState(ColSummary colSummary, CtpAffair affair, ColHandleType type, List<Comment> list) throws BusinessException, SQLException {
        cap4FormDataManager.updateDataState(colSummary, affair, type, list);
    }

    //获取协同/转发标题
    public String getCollSubjuet(Long formId, String collSubject, Long formRecordid, boolean isForward) throws BusinessException {
        return cap4FormBindDesignManager.getCollSubjuet(formId, collSubject, formRecordid, isForward);
    }

    public Object getMasterFieldValue(Long formId, Long masterId, String fieldName, boolean isShowValue, boolean isOrgFormulaValue) throws BusinessException, SQLException {
        // Reads the published definition and loads just the one requested field of the record.
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        FormDataMasterBean masterBean = getDataMasterBeanById(masterId, formBean, new String[] { fieldName });
        Object obj = masterBean.getFieldValue(fieldName);
        FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
        Object[] value = fieldBean.getDisplayValue(obj);
        // isShowValue takes precedence over isOrgFormulaValue. Example: both true returns the
        // display text at index 1; only the second true returns index 2; both false returns the
        // raw value at index 0.
        if (isShowValue) {
            return value[1];
        } else if (isOrgFormulaValue) {
            return value[2];//调取OrgFormula时使用
        } else {
            return value[0];
        }

    }

    public void procDefaultValue(Long formId, Long dataId, Long authId, Long moduleId, Object formData) throws SQLException, BusinessException {
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        // Disabled forms are skipped entirely, so no default values are computed or saved for
        // them.
        if (formBean.isEnabled()) {
            FormDataMasterBean masterBean = null;
            // The record is looked up in order: the current user's thread or session cache, then
            // the formData argument, then the database, so an in-progress edit wins over the
            // stored row.
            masterBean = getSessioMasterDataBean(dataId);
            if (null == masterBean) {
                if (null != formData) {
                    masterBean = (FormDataMasterBean) formData;
                } else {
                    masterBean = getDataMasterBeanById(dataId, formBean, (String[]) null);
                }
            }
            // Records the module id on the bean as the moduleId extra attribute, as
            // procDefaultValueAsValidate also does.
            masterBean.putExtraAttr("moduleId", moduleId);
            // Without a matching authorization view nothing is calculated or written.
            FormAuthViewBean auth = formBean.getAuthViewBeanById(authId);
            if (masterBean != null && auth != null) {
                // Runs all calculations under the view's authorization and then writes the master
                // data; unlike procDefaultValueAsValidate, which passes false as the fifth
                // argument and never persists, this path stores the result and then rebinds the
                // session attachments.
                cap4FormDataManager.calcAll(formBean, masterBean, auth, false, true, true, true);
                cap4FormDataManager.insertOrUpdateMasterData(masterBean);
                LOGGER.info("procDefaultValue更新表单数据：" + dataId);
                procDefaultValueAttachment(masterBean, moduleId);
            }
        }
    }

    // Moves the attachments held on the cached record onto the module: each gets moduleId as its
    // reference, stored attachments sharing any of their sub-references are deleted, and the
    // session attachments are then created, so the stored set for those sub-references is replaced
    // rather than added to.
    private void procDefaultValueAttachment(FormDataMasterBean masterBean, Long moduleId) {
        List<Attachment> attachments = masterBean.getSessionAttachments(null);
        // With no session attachments nothing is deleted or created.
        if (Strings.isNotEmpty(attachments)) {
            Set<Long> subReferences = new HashSet<Long>();
            for (Attachment attachment : attachments) {
                subReferences.add(attachment.getSubReference());
                attachment.setReference(moduleId);
            }
            // subReferences collects each distinct sub-reference once, so the lookup below runs a
            // single query for all of them.
            if (subReferences.size() > 0) {
                List<Attachment> exitsAttachments = attachmentManager.getBySubReference(new ArrayList<Long>(subReferences));
                if (Strings.isNotEmpty(exitsAttachments)) {
                    List<Long> exitIds = new ArrayList<Long>();
                    for (Attachment attachment : exitsAttachments) {
                        exitIds.add(attachment.getId());
                    }
                    attachmentManager.deleteByIds(exitIds);
                    LOGGER.info("procDefaultValueAttachment moduleId " + moduleId + " , dataId " + masterBean.getId() + ", delete " + exitsAttachments);
                }
            }
            attachmentManager.create(attachments, false);
        }
    }

    public FormDataMasterBean procDefaultValueAsValidate(FormBean formBean, FormDataMasterBean masterBean, FormAuthViewBean auth, Long moduleId) throws BusinessException {
        // Mutates and returns the same bean passed in; no copy is made and nothing is written to
        // the database.
        FormDataMasterBean formMasterData = masterBean;
        formMasterData.putExtraAttr("moduleId", moduleId);
        if (auth != null) {
            cap4FormDataManager.calcAll(formBean, formMasterData, auth, false, false, true, true);
        }
        return formMasterData;
    }
    
    public List<FormTreeNode> getUnFlowFormBindList(Map<String, Object> map) throws BusinessException {
    	// The data parameter arrives URL-encoded; it is decoded in place as UTF-8 before the list
    	// manager reads it. If decoding fails the error is logged and the encoded text is passed
    	// on unchanged.
    	if(MapUtils.isNotEmpty(map) && map.containsKey("data")){
    		try {
				map.put("data", URLDecoder.decode((String) map.get("data"), "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				LOGGER.error("decode datay error", e);
			}
    	}
    	return cap4FormListManager.getUnFlowFormBindList(map);
    }
    
    /**
     * 获取单位下第一个父分类为表单或协同的模板分类
     * @param srcCategoryId
     * @param accountId
     * @return
     */
    public long getOneCtpTemplateCategoryId(long srcCategoryId, Long accountId) {
        List<CtpTemplateCategory> templateCategoryList = new ArrayList<CtpTemplateCategory>();
        long categoryId = 0;
        try {
            templateCategoryList = this.getFormCategoryListByAccount(accountId);
        } catch (BusinessException e) {
            LOGGER.info("获取单位表单分类异常。srcCategoryId=" + srcCategoryId + ";accountId=" + accountId);
            categoryId = srcCategoryId;
        }
        List<Long> categoryTypes = new ArrayList<Long>();
        categoryTypes.add(Long.valueOf(ModuleType.form.getKey()));
        categoryTypes.add(Long.valueOf(ModuleType.collaboration.getKey()));
        // Parent ids are compared with ModuleType keys, so only categories sitting directly under
        // one of those two module roots qualify; order follows the sorted list from
        // getFormCategoryListByAccount.
        if (!templateCategoryList.isEmpty()) {
            for (CtpTemplateCategory c : templateCategoryList) {
                Long parentId = c.getParentId();
                if (categoryTypes.contains(parentId)) {
                    categoryId = c.getId();
                    break;
                }
            }
        }
        return categoryId;
    }

    public List<CtpTemplateCategory> getFormCategoryListByAccount(Long accountId) throws BusinessException {
        // Categories are always fetched for the collaboration module type, regardless of the
        // form's own type.
        return getCategoryListByMyAccount(ModuleType.collaboration, accountId);
    }
    
    public List<CtpTemplateCategory> getFormCategoryListByMyAccount() throws BusinessException {
        User user = AppContext.getCurrentUser();
        Long accountId = user.getLoginAccount();
        // Members for whom isV5Member is false are given the account from
        // OrgHelper.getVJoinAllowAccount instead of their login account.
        if(!user.isV5Member()){
         accountId = OrgHelper.getVJoinAllowAccount();
        }
        return this.getCategoryListByMyAccount(ModuleType.collaboration, accountId);
    }
    
    // Fetches the module's categories for the account, drops those flagged deleted (a null flag
    // counts as not deleted), sorts them with ComparatorTemplateBOPub through TemplateCategory
    // wrappers, and converts them back to persistent objects. The manager bean is looked up from
    // AppContext rather than the injected field.
    public List<CtpTemplateCategory> getCategoryListByMyAccount(ModuleType moduleType, Long accountId) throws BusinessException{
        TemplateManager templateManager = (TemplateManager) AppContext.getBean("templateManager");
        List<ModuleType> categoryList = new ArrayList<ModuleType>(); 
        categoryList.add(moduleType);
        List<CtpTemplateCategory> resultList = new ArrayList<CtpTemplateCategory>();
        List<TemplateCategory> returnTemplateCategorys = new ArrayList<TemplateCategory>();
        List<CtpTemplateCategory> formTemplateCategorys = templateManager.getCategorys(accountId, categoryList);
        for(CtpTemplateCategory category : formTemplateCategorys){
            if(!(category.isDelete() !=null && category.isDelete())){
                returnTemplateCategorys.add(new TemplateCategory(category));
            }
        }
        ComparatorTemplateBOPub comparator = new ComparatorTemplateBOPub();
        Collections.sort(returnTemplateCategorys, comparator);
        for(TemplateCategory category : returnTemplateCategorys){
            resultList.add(category.toPO());
        }
        return resultList;
    }

    public List<CtpTemplateCategory> getFlowTemplateCategoryListByMyAccount() throws BusinessException {
        TemplateManager templateManager = (TemplateManager) AppContext.getBean("templateManager");
        List<ModuleType> CategoryList = new ArrayList<ModuleType>();
        CategoryList.add(ModuleType.collaboration);
        CategoryList.add(ModuleType.cap4UnflowForm);
        CategoryList.add(ModuleType.cap4Form);
        // Unlike getCategoryListByMyAccount, this covers three module types for the current
        // account and neither filters deleted categories nor sorts.
        List<CtpTemplateCategory> formTemplateCategorys = templateManager.getCategorys(AppContext.currentAccountId(), CategoryList);
        return formTemplateCategorys;
    }

    /**
     * @param formBean
     * @param cacheMasterData 并将clone出来的对象存放在map {"cloneDataBean"，clone出来那份}
     */
    @Deprecated
    public void putSessioMasterDataBean(FormBean formBean, FormDataMasterBean cacheMasterData) {
        // Both flags default to true: the record is cloned and also stored in the session.
        this.putSessioMasterDataBean(formBean, cacheMasterData, true, true);
    }

    /**
     * @param formBean
     * @param cacheMasterData 并将clone出来的对象存放在map {"cloneDataBean"，clone出来那份}
     * @param needAdd2Seeion  是否存放在session中
     */
    @Deprecated
    public void putSessioMasterDataBean(FormBean formBean, FormDataMasterBean cacheMasterData, boolean needAdd2Seeion) {
        this.putSessioMasterDataBean(formBean, cacheMasterData, needAdd2Seeion, true);
    }

    /**
     * @param formBean
     * @param cacheMasterData 并将clone出来的对象存放在map {"cloneDataBean"，clone出来那份}
     * @param needAdd2Seeion  是否存放在session中
     * @param needCloneMasterData 是否需要clone 表单数据
     */
    public void putSessioMasterDataBean(FormBean formBean, FormDataMasterBean cacheMasterData, boolean needAdd2Seeion, boolean needCloneMasterData) {
        // The clone is stored on the original under the cloneDataBean extra attribute, giving a
        // snapshot of the record as it was when cached; a clone failure is logged and caching
        // continues without it.
        if (needCloneMasterData) {
            try {
                FormDataMasterBean cloneBean = (FormDataMasterBean) cacheMasterData.clone();
                cacheMasterData.putExtraAttr("cloneDataBean", cloneBean);
            } catch (CloneNotSupportedException e) {
                LOGGER.error("clone 数据错误", e);
            }
        }

        // The key combines the current user id and the record id, for example user 7 and record
        // 1001 give "7_1001", so two users editing the same record keep separate cached copies.
        String key = createSessionMasterDataKey(cacheMasterData.getId());
        StringBuilder sb = new StringBuilder();
        sb.append("添加表单数据: ");
        if (needAdd2Seeion) {
            HttpSession session = AppContext.getRawSession();
            if (session != null) {
                AppContext.putSessionContext(key, cacheMasterData);
                sb.append(" key:").append(key).append(" session: ").append(session.getId().substring(0, 10));
            } else {
                LOGGER.debug("session 为空，添加缓存数据失败");
            }
        }
        AppContext.putThreadContext(key, cacheMasterData);
        if (isLog)
            LOGGER.info(sb);
    }

    // Looks in the current thread first and falls back to the session; returns null when neither
    // holds the bean or when any exception occurs, so callers treat a lookup failure like a
    // missing cache entry.
    public FormDataMasterBean getSessioMasterDataBean(Long formMasterId) {
        try {
            String key = createSessionMasterDataKey(formMasterId);
            FormDataMasterBean data = (FormDataMasterBean) AppContext.getThreadContext(key);
            StringBuilder sb = new StringBuilder();
            sb.append("1.获取表单数据:thread:" + key);
            if (data == null) {
                sb.append("；2.thread为空,session:" + key);
                HttpSession session = AppContext.getRawSession();
                if (session != null) {
                    data = (FormDataMasterBean) AppContext.getSessionContext(key);
                    sb.append(" session key :").append(session.getId().substring(0, 10));
                }
                if (data == null) {
                    sb.append("；3.session为空: " + key);
                }
            }
            // The trace is written only when isLog is set and debug logging is enabled, to avoid
            // building log output on every lookup.
            if (isLog) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(sb);
                }
            }
            return data;
        } catch (Exception e) {
            LOGGER.error("get the session formdata error! the masterId is" + formMasterId, e);
            return null;
        }
    }

    // Only in distributed mode is the bean written back into the session context, keyed for the
    // current user; in single-node mode the call has no effect.
    public void saveSessioMasterDataBean(Long formMasterId, FormDataMasterBean formDataMasterBean) {
        if (SystemEnvironment.isDistributedMode()) {
            AppContext.putSessionContext(createSessionMasterDataKey(formMasterId), formDataMasterBean);
        }
    }

    public void removeSessionMasterDataBean(Long formMasterId) {
        // Uses the current user's id, so only that user's cached copy of the record is removed.
        this.removeSessionMasterDataBean(formMasterId, AppContext.currentUserId());
    }

    // Clears the thread and session copies and the runtime lock entry for the record, then
    // releases the record lock when userId holds it and the lock's source is blank, equals the
    // current login sign, or equals the one other source literal tested.
    public void removeSessionMasterDataBean(Long formMasterId, Long userId) {
        String formDataSessionKey = createSessionMasterDataKey(formMasterId, userId);
        AppContext.removeThreadContext(formDataSessionKey);
        AppContext.removeSessionArrribute(formDataSessionKey);
        CAPFormDataRuntimeLock.getInstance().remove(formMasterId);
        HttpSession session = AppContext.getRawSession();
        StringBuilder sb = new StringBuilder();
        if (session != null) {
            sb.append("session key : " + session.getId().substring(0, 10));
        }
        sb.append(" 移除表单数据thread/session 缓存: " + formDataSessionKey);
        LOGGER.info(sb.toString());
        // getLock itself releases an expired lock and returns null, so only a live lock reaches
        // the ownership checks.
        Lock lock = this.getLock(formMasterId);
        if (lock != null) {
            // A lock held by another user is never released here, whatever its source.
            if (lock.getOwner() == userId) {
                if (Strings.isEmpty(lock.getFrom())) {
                    this.unlockFormData(formMasterId);
                } else {
                    if (lock.getFrom().equals(Constants.login_sign.stringValueOf(AppContext.getCurrentUser().getLoginSign()))) {
                        this.unlockFormData(formMasterId);
                    } else if ("wechat".equals(lock.getFrom())) {
                        this.unlockFormData(formMasterId);
                    }
                }
            }
        }
    }

    /**
     * 移除表单组件Cache 缓存对象
     * @param param
     * @return
     */
    public String removeSessionMasterData(Map<String, Object> param) {
        DataContainer dc = new DataContainer();
        // A missing masterDataId falls back to 0; any exception is turned into success false with
        // the error text rather than propagated, so the Ajax caller always gets JSON.
        Long formMasterId = ParamUtil.getLong(param, "masterDataId", 0L);
        try {
            removeSessionMasterDataBean(formMasterId);
            dc.add("success", "true");
        } catch (Exception e) {
            dc.add("success", "false");
            dc.add("errorMsg", StringUtil.toString(e));
        }
        return dc.getJson();
    }

    private String createSessionMasterDataKey(Long formMasterId) {
        return this.createSessionMasterDataKey(formMasterId, AppContext.currentUserId());
    }

    private String createSessionMasterDataKey(Long formMasterId, Long userId) {
        // Produces "userId_recordId"; formMasterId must not be null because longValue is called on
        // it.
        return userId + "_" + formMasterId.longValue();
    }

    public boolean lockFormData(Long masterDataId) {
        return this.lockFormData(masterDataId, null, null);
    }

    public boolean lockFormData(Long masterDataId, Long userId, String from) {
        // Null arguments default to the current user and that user's login sign, so the lock
        // records both who took it and from which client type.
        userId = null == userId ? AppContext.currentUserId() : userId;
        from = null == from ? Constants.login_sign.stringValueOf(AppContext.getCurrentUser().getLoginSign()) : from;
        return lockManager.lock(userId, masterDataId, from);
    }

    public boolean lockFormDataWithHeartbeat(Long masterDataId, Long userId, String from) {
        userId = null == userId ? AppContext.currentUserId() : userId;
        from = null == from ? Constants.login_sign.stringValueOf(AppContext.getCurrentUser().getLoginSign()) : from;
        // Same defaults as lockFormData, but goes through the lock manager overload that takes the
        // heartbeat flag set to true.
        return lockManager.lock(userId, masterDataId, -1, from, true);
    }

    public Lock getLock(Long masterDataId) {
        // Only the first lock returned for the record is examined.
        List<Lock> locks = lockManager.getLocks(masterDataId);
        Lock l = null;
        if (locks != null && locks.size() > 0) {
            l = locks.get(0);
            if (l != null) {
                // Any state other than an effective lock counts as expired; it is released as a
                // side effect and null is returned, so callers never see a stale lock.
                if (!LockState.effective_lock.equals(lockManager.isValid(l))) {
                    //锁已失效，直接解锁并视为无锁
                    unlockFormData(masterDataId);   
                    l=null;
                }
            }
        }
        return l;
    }

    /**
     * 编辑前锁定校验
     * @param dataId
     * @return
     * @throws BusinessException
     */

    @AjaxAccess
    public String checkDataLockForEdit(String dataId, String formIdStr, String rightId) throws BusinessException {
        // Returns an empty string when either id is blank; checkUnFlowFormFieldCanEdit currently
        // returns true, so otherwise the result is exactly that of the lock check.
        if(Strings.isNotBlank(dataId) && Strings.isNotBlank(formIdStr)){
            boolean hasEditFlag = checkUnFlowFormFieldCanEdit(Long.valueOf(formIdStr), rightId);
            if(hasEditFlag){
                return checkDataLockForEdit(dataId);
            }
        }
        return "";
    }
    
    public String checkDataLockForEdit(String dataId) throws BusinessException {
        // The caller's own lock is not reported and the message is localized.
        return this.checkDataLockFormEdit(dataId, false, true);
    }

    // Returns who holds the record lock, as a localized message or a bare name, or an empty string
    // when the current user may edit. With includeSelf the caller's own lock is also reported.
    // Example: a lock the caller took on one client type, checked from another, has a different
    // source, so it is reported with the caller's own name.
    public String checkDataLockFormEdit(String dataId, boolean includeSelf, boolean needI18n) throws BusinessException {
        if (Strings.isNotBlank(dataId)) {
            OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
            Lock lock = this.getLock(Long.valueOf(dataId));
            if (lock != null) {
                User currentUser = AppContext.getCurrentUser();
                boolean isOne = lock.getOwner() == currentUser.getId();
                String from = Constants.login_sign.stringValueOf(currentUser.getLoginSign());
                String returnStr = "";
                // includeSelf reports the caller's own lock even when it was taken from the same
                // client.
                if (includeSelf && isOne) {
                    if (needI18n) {
                        returnStr = ResourceUtil.getString("form.formlist.editdataerror", currentUser.getName());
                    } else {
                        returnStr = currentUser.getName();
                    }
                } else if (!isOne || lock.getFrom() == null || !lock.getFrom().equals(from)) {
                    V3xOrgMember member = orgManager.getMemberById(lock.getOwner());
                    if (member != null) {
                        if (needI18n) {
                            returnStr = ResourceUtil.getString("form.formlist.editdataerror", member.getName());
                        } else {
                            returnStr = member.getName();
                        }
                    }

                }
                return returnStr;
            }
        }
        return "";
    }
    
    /**
     * 无流程表单字段是否可编辑，当前始终返回true
     */
    public boolean checkUnFlowFormFieldCanEdit(Long formId, String rightId){
        return true;
    }

    /**
     * 判断能否删除一批数据
     * @param dataIds 数据id,以','分隔
     * @return
     * @throws BusinessException
     */
    public String checkDataLock(String dataIds) throws BusinessException {
        // Stops at the first record locked by someone else or from another client. A single id
        // gets the plain message; several ids get a message with the 1-based position, so for
        // "5,6,7" blocked at 6 the position is 2.
        if (Strings.isNotBlank(dataIds)) {
            String[] ids = dataIds.split(",");
            OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");
            for (int i = 0; i < ids.length; i++) {
                Lock lock = this.getLock(Long.valueOf(ids[i]));
                if (lock != null) {
                    boolean isOne = (lock.getOwner() == AppContext.currentUserId());
                    String from = Constants.login_sign.stringValueOf(AppContext.getCurrentUser().getLoginSign());
                    if (!isOne || lock.getFrom() == null || !lock.getFrom().equals(from)) {
                        V3xOrgMember member = orgManager.getMemberById(lock.getOwner());
                        if (ids.length == 1) {
                            return ResourceUtil.getString("form.formlist.deldataerror", member.getName());
                        } else {
                            return ResourceUtil.getString("form.formlist.deldataerrormore", (i + 1), member.getName());
                        }
                    }
                }
            }
        }
        return "";
    }

    public void unlockFormData(Long masterDataId) {
        lockManager.unlock(masterDataId);
    }

    public boolean canEdit(Long rightId, Long formId) {
        // True as soon as any field in the view has edit or add access; only then are sub tables
        // checked.
        boolean retVal = false;
        FormBean form = cap4FormCacheManager.getForm(formId);
        // The published definition is used, and the authorization view must exist for rightId,
        // since every field's access is read from it.
        FormAuthViewBean formAuth = form.getAuthViewBeanById(rightId);//获取表单数据的权限信息
        List<FormFieldBean> fields = form.getAllFieldBeans();
        for (FormFieldBean field : fields) {
            FormAuthViewFieldBean fieldAuth = formAuth.getFormAuthorizationField(field.getName());
            String fieldAccess = fieldAuth.getAccess();
            if (fieldAccess.equalsIgnoreCase(Enums.FieldAccessType.edit.getKey()) || fieldAccess.equalsIgnoreCase(Enums.FieldAccessType.add.getKey())) {
                retVal = true;
                break;
            }
        }
        if (!retVal) {
            List<FormTableBean> tableList = form.getTableList();
            //判断明细子表是否有新增和删除的权限
            for (FormTableBean tableBean : tableList) {
                // The master table is skipped; a sub table whose rows may be added or deleted also
                // makes the record editable.
                if (!tableBean.isMainTable()) {
                    if (formAuth.allowAdd(tableBean.getTableName()) || formAuth.allowDelete(tableBean.getTableName())) {
                        retVal = true;
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * 获取分类树结构的option HTML
     * @param accountId
     * @param parentCategoryId 需排除的分类及其子分类
     * @param showRoot 是否显示根节点
     * @return
     * @throws BusinessException
     */
    public StringBuilder getCategory2HTML(Long accountId, Long parentCategoryId, boolean showRoot) throws BusinessException {
        StringBuilder categoryHTML = new StringBuilder();

        List<CtpTemplateCategory> templeteCategories = getFormCategoryListByMyAccount();
        if (parentCategoryId != null) {
            List<CtpTemplateCategory> notNeedCategorys = getSubCategorys(AppContext.currentAccountId(), parentCategoryId);
            notNeedCategorys.add(templateManager.getCtpTemplateCategory(parentCategoryId));
            templeteCategories.removeAll(notNeedCategorys);
        }
        StringBuilder sb = new StringBuilder();
        // The optional root option carries the literal value "2" and the localized bind label.
        if (showRoot) {
            categoryHTML.append("<option value=\"2\">").append(ResourceUtil.getString("form.bindseeyon.label")).append("</option>");
        }
        // Only categories whose parent id is the form or collaboration module key start the tree
        // at level 1.
        List<Long> categoryTypes = new ArrayList<Long>();
        categoryTypes.add(Long.valueOf(ModuleType.form.getKey()));
        categoryTypes.add(Long.valueOf(ModuleType.collaboration.getKey()));
        return sb.append(this.category2HTML(templeteCategories, categoryHTML, categoryTypes, 1));
    }

    /**
     * 根据单位和父类别ID查询类别,不论有没有权限用于判断子类别关系
     * @param accountId
     * @param id
     * @return
     * @throws BusinessException
     */
    private List<CtpTemplateCategory> getSubCategorys(Long accountId, Long id) throws BusinessException {
        // Collects only form-module categories whose parent id equals id, so only direct children
        // are returned; UniqueList keeps each category once.
        UniqueList list = new UniqueList();
        List<ModuleType> intList = new ArrayList<ModuleType>();
        intList.add(ModuleType.form);
        List<CtpTemplateCategory> templeteCategories = templateManager.getCategorys(accountId, intList);
        if (templeteCategories != null) {
            for (CtpTemplateCategory ctpTemplateCategory : templeteCategories) {
                if (ctpTemplateCategory != null) {
                    if (ctpTemplateCategory.getParentId() != null) {
                        if (ctpTemplateCategory.getParentId().equals(id)) {
                            list.add(ctpTemplateCategory);
                        }
                    }
                }
            }
        }
        return list;
    }

    // Depth-first: each category whose parent is in currentNode is printed and then its own
    // children are printed right after it at level + 1. Indentation is four non-breaking spaces
    // per level, so level 1 gets 4 and level 2 gets 8. Names are trimmed and HTML-escaped in both
    // title and text.
    private StringBuilder category2HTML(List<CtpTemplateCategory> categories, StringBuilder categoryHTML, List<Long> currentNode, int level) throws BusinessException {
        for (CtpTemplateCategory category : categories) {
            Long parentId = category.getParentId();
            if (currentNode.contains(parentId)) {
                categoryHTML.append("<option value='" + category.getId() + "' title='" + Strings.toHTML(category.getName().trim()) + "'>");
                for (int i = 0; i < level; i++) {
                    categoryHTML.append("&nbsp;&nbsp;&nbsp;&nbsp;");
                }
                categoryHTML.append(Strings.toHTML(category.getName().trim()) + "</option>\n");

                List<Long> categoryTypes = new ArrayList<Long>();
                categoryTypes.add(category.getId());
                category2HTML(categories, categoryHTML, categoryTypes, level + 1);
            }
        }
        return categoryHTML;
    }

    /**
     * 检查表单是否启用
     * @param formId
     * @return
     */
    @AjaxAccess
    public boolean isEnabled(Long formId) {
        return cap4FormCacheManager.isEnabled(formId);
    }

    public boolean isEnabled(FormBean formBean) {
        return cap4FormCacheManager.isEnabled(formBean);
    }

    @AjaxAccess
    public String preExcFormulaMagic(Map<String, Object> params) throws BusinessException {
        // Flags arrive as integers and count as true only when equal to 1; formId falls back to 0
        // and oFormId to "0".
        String formulaStr = ParamUtil.getString(params, "formulaStr");
        long formId = ParamUtil.getLong(params, "formId", 0L);
        String oFormId = ParamUtil.getString(params, "oFormId", "0");
        String formulaType = ParamUtil.getString(params, "fType", "0");
        Integer allowSubFieldAloneUse = ParamUtil.getInt(params, "allowSubFieldAloneUse", 0);
        Integer checkSubFieldMethod = ParamUtil.getInt(params, "checkSubFieldMethod", 0);

        // A form under design is preferred so previews check formulas against unsaved fields.
        FormBean form = this.getEditingForm(formId);
        if (form == null) {
            form = cap4FormCacheManager.getForm(formId);
        }

        MagicServiceDetail magicDetail = cap4MagicManager.getServiceDetailById(oFormId);
        // oFormId is used here as a service id for the magic detail, not as a form id, and the
        // preview text is HTML-escaped before returning.
        return Strings.toHTML(FormulaUtil.preExcFormulaMagic(formulaStr, formulaType, form, magicDetail, allowSubFieldAloneUse == 1, checkSubFieldMethod == 1));
    }

    /**
     * 计算表达式
     */
    @AjaxAccess
    public String preExcFormula(String formulaStr, String formulaType, long formId, long oFormId, boolean allowSubFieldAloneUse, boolean checkSubFieldMethod) {
        FormBean form = this.getEditingForm(formId);
        if (form == null) {
            form = cap4FormCacheManager.getForm(formId);
        }
        FormBean oForm = null;
        // A second form is loaded only for a non-zero oFormId; 0 means the formula references no
        // other form.
        if (oFormId != 0) {
            oForm = cap4FormCacheManager.getForm(oFormId);
        }

        return Strings.toHTML(FormulaUtil.preExcFormula(formulaStr, formulaType, form, oForm, allowSubFieldAloneUse, checkSubFieldMethod));
    }
    
    @AjaxAccess
    public String preExcConditionMagic(Map<String, Object> params) throws BusinessException {
        String formulaStr = ParamUtil.getString(params, "formulaStr");
        String formulaType = ParamUtil.getString(params, "fType");
        long formId = ParamUtil.getLong(params, "formId", 0L);
        String oFormId = ParamUtil.getString(params, "oFormId");
        // Unlike preExcFormulaMagic, these flags are read as strings and count as true only when
        // exactly "1".
        boolean allowSubFieldAloneUse = "1".equals(ParamUtil.getString(params, "allowSubFieldAloneUse"));
        boolean checkSubFieldMethod = "1".equals(ParamUtil.getString(params, "checkSubFieldMethod"));
        String queryOrReportId = ParamUtil.getString(params, "queryOrReportId");

        FormBean form = this.getEditingForm(formId);
        if (form == null) {
            form = cap4FormCacheManager.getForm(formId);
        }

        MagicServiceDetail magicDetail = cap4MagicManager.getServiceDetailById(oFormId);
        return Strings.toHTML(FormulaUtil.preExcConditionMagic(formulaStr, formulaType, form, magicDetail, 
                allowSubFieldAloneUse, checkSubFieldMethod, queryOrReportId));
    }
    
    @AjaxAccess
    public String preExcCondition(String formulaStr, String formulaType, long formId, long oFormId, boolean allowSubFieldAloneUse, boolean checkSubFieldMethod, String queryOrReportId) {
        // Editing copy first, then the published cache, as in the other preview methods.
        FormBean form = this.getEditingForm(formId);
        if (form == null) {
            form = cap4FormCacheManager.getForm(formId);
        }
        FormBean oForm = null;
        if (oFormId != 0) {
            oForm = cap4FormCacheManager.getForm(oFormId);
        }

        return Strings.toHTML(FormulaUtil.preExcCondition(formulaStr, formulaType, form, oForm, allowSubFieldAloneUse, checkSubFieldMethod, queryOrReportId));
    }

    /**
     * 条件是否包含异表字段 
     * @param formId
     * @param condition
     * @return
     */
    @AjaxAccess
    public String hasDifferSubTable(long formId, String condition) throws BusinessException {
        FormBean form = this.getEditingForm(formId);
        if (null == form) {
            form = cap4FormCacheManager.getForm(formId);
        }

        // The condition is parsed against the chosen definition, and the boolean result is
        // returned as the text "true" or "false" for the Ajax caller.
        FormFormulaBean formulaBean = new FormFormulaBean(form);
        formulaBean.loadFromFormula(condition);

        boolean b = formulaBean.hasDifferSubTable();

        return String.valueOf(b);
    }

    /**
     * 表单分类下是否有表单
     * @param categoryId
     * @return
     * @throws BusinessException
     */
    public boolean hasFormInCategory(Long categoryId) throws BusinessException {
        return cap4FormListManager.checkCategorys(categoryId);
    }

    /**
     * 表单是否设置了校验规则
     * @param formId
     */
    public boolean hasCheckRule(Long formId) {
        boolean result = false;
        // True when the cache manager returns any check rule for the form.
        List<FormConditionActionBean> checkRules = cap4FormCacheManager.getFormCheckRule(formId);
        if (Strings.isNotEmpty(checkRules)) {
            result = true;
        }
        return result;
    }

    public boolean isFormCanBatchDeal(Long formId, Long rightId) {
        boolean result = true;
        FormBean bean = cap4FormCacheManager.getForm(formId);
        // A missing form counts as batch-capable; a form with any not-nullable field under rightId
        // does not.
        if (bean != null && bean.hasNotNullableField(rightId)) {
            result = false;
        }
        return result;
    }

    // Returns an empty string when the form has no check rules or the record passes them,
    // otherwise JSON with ruleError, fields, forceCheck and formType. A failing simple condition
    // makes getCheckRuleMsg fill the container and throw, so the result reaches the caller through
    // the catch block below.
    public String validate(Long formId, FormDataMasterBean cacheMasterData) throws BusinessException {
        DataContainer dc = new DataContainer();
        FormBean fb = cap4FormCacheManager.getForm(formId);
        List<FormConditionActionBean> checkRules = cap4FormCacheManager.getFormCheckRule(formId);
        if (Strings.isNotEmpty(checkRules)) {
            FormDataMasterBean masterBean = null;
            if (masterBean == null) {
                masterBean = cacheMasterData;
            }
            // The record's values as the condition engine sees them; both the whole rule and each
            // simple condition are evaluated against this one map.
            Map<String, Object> conditionMap = masterBean.getFormulaMap("componentType_condition");
            // getCheckRuleFormula returns a map with forceCheck, showDetail and the combined
            // checkRule formula.
            Map<String, Object> formulaMap = fb.getCheckRuleFormula(conditionMap);
            //检验规则的是否强制校验和是否总是显示
            int forceCheck = Integer.valueOf(formulaMap.get("forceCheck").toString());
            int showDetail = Integer.valueOf(formulaMap.get("showDetail").toString());

            FormFormulaBean formula = (FormFormulaBean) formulaMap.get("checkRule");
            String formulaStr = formula.getExecuteFormulaForGroove();
            try {
                // An empty executable formula skips evaluation, leaving the container empty so the
                // record passes.
                if (!StringUtil.checkNull(formulaStr)) {
                    String desc = formula.getFormulaDescription();
                    Object value = FormulaUtil.isMatch(formulaStr, conditionMap);
                    if(!(Boolean) value) {
                        LOGGER.info("校验不通过，校验规则为：" + formulaStr);

                        // Collects names like field0001 from the failed formula so each involved
                        // value can be logged; a missing value is logged as "null".
                        Pattern pattern = Pattern.compile("field[0-9]{4}");
                        Matcher matcher = pattern.matcher(formulaStr);
                        Set<String> fieldNameSet = new HashSet<String>();
                        while(matcher.find()) {
                            String name = matcher.group();
                            fieldNameSet.add(name);
                        }

                        for (String fieldName : fieldNameSet) {
                            Object obj = conditionMap.get(fieldName);
                            String fieldValue = String.valueOf(null != obj ? obj : "null");
                            LOGGER.info( fieldName + " = " + fieldValue);
                        }
                    }
                    if (!(Boolean) value) {
                        // The displayed formula is split into simple conditions and each is
                        // rebuilt and evaluated in turn; the first false one makes getCheckRuleMsg
                        // throw, so later conditions are not checked.
                        List<String> conditions = FormulaValidate.parseToSimpleConditions(formula.getFormulaForDisplay());
                        for (String condition : conditions) {
                            FormFormulaBean formulaBean = new FormFormulaBean(fb);
                            formulaBean.loadFromFormula(condition);
                            formulaStr = formulaBean.getExecuteFormulaForGroove();
                            value = FormulaUtil.isMatch(formulaStr, conditionMap);
                            getCheckRuleMsg(desc, fb, dc, (Boolean)value, condition, formulaBean, forceCheck, showDetail);
                        }
                    }
                }
            } catch (Exception e) {
                // A container already filled by getCheckRuleMsg keeps its message; only an
                // evaluation error with nothing recorded gets a generic ruleError and an empty
                // fields list.
                if (dc.isEmpty()) {
                    // A BusinessException whose code is "2012" gets the custom-function error tip;
                    // any other failure gets the check-rule formula error text, or the key itself
                    // when no text is found.
                    if (e instanceof BusinessException && "2012".equals(((BusinessException) e).getCode())) {
                        dc.add("ruleError", ResourceUtil.getString("form.data.exception.customfunc.error.tips") + "<br>(" + formula.getFormulaForDisplay() + ")");
                    } else {
                        String exceptionMessage = ResourceUtil.getStringByParams("form.baseinfo.checkRule.formula.error")!=null?
                                ResourceUtil.getStringByParams("form.baseinfo.checkRule.formula.error"):"form.baseinfo.checkRule.formula.error";
                        dc.add("ruleError", exceptionMessage + "<br>(" + formula.getFormulaForDisplay() + ")");
                    }
                    dc.add("fields", new ArrayList<String>());
                }
                dc.put("forceCheck", forceCheck);
                // Form types 2 and 3 are labelled "unflow", every other type "flow".
                dc.add("formType", (fb.getFormType() == 2 || fb.getFormType() == 3) ? "unflow" : "flow");
                LOGGER.error(e.getMessage() + " formId: " + fb.getFormName() + " dataId: " + cacheMasterData.getId(), e);
            }
        }
        return dc.isEmpty() ? "" : dc.getJson();
    }

    // Does nothing when value is true. Otherwise it fills dc with the description, optional
    // detail, the names of fields used in the condition, forceCheck and formType, and throws with
    // that JSON so validate stops at this condition.
    private void getCheckRuleMsg(String checkDesc, FormBean fb, DataContainer dc, Boolean value, String condition, FormFormulaBean formulaBean, int forceCheck, int showDetail) throws BusinessException {
        if (!value) {
            //默认提示信息
            if (Strings.isEmpty(checkDesc)) {
                // An empty rule description falls back to this fixed message.
                checkDesc = "表单数据不满足校验规则！";
            }
            List<String> fieldNameList = new ArrayList<String>();
            Set<FormFieldBean> fieldBeans = formulaBean.getInFormulaFormFieldBean();
            // The detail combines the localized prefix with the validation message FormulaValidate
            // builds for this single condition.
            String detailMsg = ResourceUtil.getString("form.forminputchoose.reaseme") + FormulaValidate.getValidateErrorMSG4CheckRule(condition, fb);
            // "@formulaDes@" becomes a line break and "&quot;" a plain quote before the
            // description is HTML-escaped. The detail part is appended only when showDetail is 1.
            String descMsg = Strings.toHTML(checkDesc.replaceAll("@formulaDes@", "\r\n").replaceAll("&quot;", "\""));
            // Example: showDetail 1 yields "desc<br><br>detail", any other value yields
            // "desc<br>".
            dc.add("ruleError", descMsg + "<br>" + (showDetail == 1 ? "<br>" + detailMsg : ""));
            if (Strings.isNotEmpty(fieldBeans)) {
                for (FormFieldBean formFieldBean : fieldBeans) {
                    fieldNameList.add(formFieldBean.getName());
                }
            }
            dc.add("fields", fieldNameList);
            dc.put("forceCheck", forceCheck);
            dc.add("formType", (fb.getFormType() == 2 || fb.getFormType() == 3) ? "unflow" : "flow");
            // Throwing is how the first failing condition ends validation; validate catches it and
            // returns the container's JSON.
            throw new BusinessException(dc.getJson());
        }
    }

    /**
     * 移除表单组件dee Session 缓存对象
     * @param param
     * @return
     */
    public String removeDeeSessionData(Map<String, Object> param) {
        DataContainer dc = new DataContainer();
        // Same contract as removeSessionMasterData: masterDataId defaults to 0 and errors are
        // returned as success false with the error text.
        Long formMasterId = ParamUtil.getLong(param, "masterDataId", 0L);
        try {
            removeDeeDataCache(formMasterId);
            dc.add("success", "true");
        } catch (Exception e) {
            dc.add("success", "false");
            dc.add("errorMsg", StringUtil.toString(e));
        }
        return dc.getJson();
    }

    public void removeDeeDataCache(Long formMasterId) {

    }

    /**
     * 按id查询表单表数据，表名不含form时返回null
     */
    public List<FormDataBean> selectDataById(Long[] id, String tableName, String[] fields) {
        if (StringUtil.checkNull(tableName) || tableName.toLowerCase().indexOf("form") == -1) {
            return null;
        }
        // The table bean comes from the published cache by name.
        FormTableBean tableBean = cap4FormCacheManager.getTable(tableName);
        List<FormDataBean> result = new ArrayList<FormDataBean>();
        try {
            List<Map<String, Object>> resMap = cap4FormDataDAO.selectDataById(id, tableBean, fields);
            // No rows gives an empty list; DAO failures are logged and also leave an empty list.
            // null is returned only for the table-name case.
            if (Strings.isEmpty(resMap)) { 
                return result;
            }
            for (Map<String, Object> m : resMap) {
                result.add(new FormDataBean(m, tableBean, new boolean[] { false }));
            }
           
        } catch (BusinessException e) {
            LOGGER.error(e.getMessage(), e);
           
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
           
        }
        return result;
    }

    public Long getFormIdByTemplate4FlowForm(CtpTemplate template) throws BusinessException {
        // The form id is the content template id of the first collaboration content row for the
        // template; 0 is returned when the template has no content.
        List<CtpContentAll> list = MainbodyService.getInstance().getContentList(ModuleType.collaboration, template.getId());
        if (Strings.isNotEmpty(list)) {
            CtpContentAll contentAll = (CtpContentAll) list.get(0);
            if (null != contentAll) {
                return contentAll.getContentTemplateId();
            }
        }
        return 0L;
    }

    public AttachmentManager getAttachmentManager() {
        return attachmentManager;
    }

    public void setAttachmentManager(AttachmentManager attachmentManager) {
        this.attachmentManager = attachmentManager;
    }

    public void saveOrUpdateFormBean(FormBean formBean) throws BusinessException {
        // importOption 0 is an ordinary, non-import save.
        this.saveOrUpdateFormBean(formBean, 0);
    }

    /**
     * 保存或更新表单定义
     * @param formBean
     * @param importOption 0为非导入，1、3为导入新建
     * @throws BusinessException
     */
    public void saveOrUpdateFormBean(FormBean formBean, int importOption) throws BusinessException {
        // fb is the definition before this save; it drives the column diff, the formulas to keep,
        // the enum reference diff and the edit log's form name, so it must be read before the
        // cache is reloaded.
        FormBean fb = cap4FormCacheManager.getForm(formBean.getId());
        try {
            CAPFormDefinition formDefinition = formBean.toFormDefinition();

            List<CAPFormResource> resourceList = formBean.toResource4FormBean();

            // A new owner row with a fresh id is built on every save; the update path deletes the
            // form's existing owner rows before inserting it.
            FormOwner formOwner = new FormOwner();
            formOwner.setVersion("4.0");
            formOwner.setId(UUIDLong.longUUID());
            formOwner.setFormId(formBean.getId());
            formOwner.setOwnerId(formBean.getOwnerId());
            formOwner.setOrgAccountId(AppContext.currentAccountId());

            User user = AppContext.getCurrentUser();

            List<FormModuleAuth> moduleAuthList = formBean.getAllModuleAuthList();

            AppLogManager appLogManager = (AppLogManager) AppContext.getBean("appLogManager");
            boolean isNew = false;
            int state = formBean.getState();
            // An existing form is updated in place unless this is an import with option 1 or 3,
            // which always takes the insert path.
            if (fb != null && importOption != 1 && importOption != 3) {
                //更新
                formDefinition.setModifyTime(DateUtil.currentDate());

                //处理字段类型修改字段权限失效问题或者更改字段类型问题
                dealChangeFieldType(formBean, fb, cap4FormDesignManager.bizConfigPublish(formBean));

                // dealChangeFieldType has already run the table DDL before this definition update,
                // comparing the edited tables with fb.
                cap4FormDefinitionDAO.update(formDefinition);
                // Only resources of the three listed property types are deleted before merging;
                // resources of other types are left as stored.
                int[] property_type = { Enums.FormResourcePropertyTypeEnum.DefaultInput.getKey(), Enums.FormResourcePropertyTypeEnum.View.getKey(),
                        Enums.FormResourcePropertyTypeEnum.Operation.getKey() };
                cap4FormResourceDAO.delete(formBean.getId(), property_type);
                cap4FormResourceDAO.merge(resourceList);

                formOwnerDAO.delete(formBean.getId());
                formOwnerDAO.insert(formOwner);

                formAuthModuleDAO.deleteByFormId(formBean.getId());
                // The module authorization rows were just deleted by form id; the list is detached
                // with DBAgent.evict before being saved again.
                DBAgent.evict(moduleAuthList);
                formAuthModuleDAO.saveOrUpdate(moduleAuthList);

                //修改前表单的关联关系和触发器引用的公式不能删除
                List<Long> businessFormulaId = this.getCtpFormulaIdFromRelationAndTrigger(fb);
                if (Strings.isEmpty(businessFormulaId)) {
                    // The formula ids come from fb's relations and triggers; with none, every
                    // formula of the module is deleted, otherwise the ids are passed to the DAO as
                    // the formulaId parameter.
                    formulaDAO.deleteByModuleId(formBean.getId());
                } else {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("formulaId", businessFormulaId);
                    formulaDAO.deleteByModuleId(formBean.getId(), params);
                }
                // The formula list for the new bean comes from the cache manager and is detached
                // before insert, as with the authorization rows.
                List<CtpFormula> formulaList = cap4FormCacheManager.getFormulaList(formBean);
                DBAgent.evict(formulaList);
                formulaDAO.insertList(formulaList);

                // Conditions, custom functions and relations are replaced by deleting every row
                // for the form and inserting the bean's current lists.
                formulaConditionDAO.deleteByModuleId(formBean.getId());
                List<CtpFormulaCondition> formulaConditionList = formBean.getFormulaConditionList();
                formulaConditionDAO.insertList(formulaConditionList);

                formCustomFunctionDAO.deleteByFormId(formBean.getId());
                formCustomFunctionDAO.insertList(formBean.getCustomFunctionList());

                formRelationDAO.deleteByModuleId(formBean.getId());
                List<FormRelation> relationList = formBean.getRelationList();
                formRelationDAO.insertList(relationList);

                if (user != null) {
                    // The edit log uses the name from the old definition fb.
                    appLogManager.insertLog(AppContext.getCurrentUser(), AppLogAction.Form_Edit, new String[] { AppContext.currentUserName(), fb.getFormName() });
                }
            } else {
                //新增
                isNew = true;
                // A new definition gets equal create and modify times.
                formDefinition.setCreateTime(DateUtil.currentDate());
                formDefinition.setModifyTime(DateUtil.currentDate());
                cap4FormDefinitionDAO.insert(formDefinition);

                cap4FormResourceDAO.insert(resourceList);

                List<CtpFormula> formulaList = cap4FormCacheManager.getFormulaList(formBean);
                formulaDAO.insertList(formulaList);

                List<CtpFormulaCondition> formulaConditionList = formBean.getFormulaConditionList();
                formulaConditionDAO.insertList(formulaConditionList);

                formCustomFunctionDAO.insertList(formBean.getCustomFunctionList());

                List<FormRelation> relationList = formBean.getRelationList();
                formRelationDAO.insertList(relationList);

                formOwnerDAO.insert(formOwner);
                //如果是导入表单则更新缓存
                if (importOption == 1 || importOption == 3) {
                    // Only imported forms add the owner to the cache directly here.
                    cap4FormCacheManager.addFormOwner(formOwner);
                }

                formAuthModuleDAO.saveOrUpdate(moduleAuthList);

                //创建主子表
                if (state == Enums.FormStateEnum.official.getKey()) {
                    cap4FormDataDAO.saveTable4Db(formBean);

                    //创建索引
                    cap4FormDataDAO.saveTableIndex4Db(formBean, null, false);
                }

                // A form published on creation logs a publish entry before the creation entry.
                if (formBean.getState() == Enums.FormStateEnum.official.getKey() && user != null) {
                    appLogManager.insertLog(user, AppLogAction.Form_Publish, new String[] { AppContext.currentUserName(), formBean.getFormName() });
                }

                if (user != null) {
                    appLogManager.insertLog(user, AppLogAction.Form_New, new String[] { AppContext.currentUserName(), formBean.getFormName() });
                }
            }

            //非导入时绑定流水号
            if (importOption == 0) {
                // Imports skip serial-number binding entirely.
                Set<Long> serialId = cap4SerialNumberManager.getSerialNumber4FormBean(formBean);
                serialNumberManager.bindingSerialNumber(new ArrayList<Long>(serialId), formBean.getId());
            }

            // Templates are saved on every path.
            cap4FormBindDesignManager.saveTemplate2DB(formBean);

            // Import option 1 skips enum syncing. Option 3 syncs with fromImport true, which
            // ignores the old definition's enums, so every enum of the new form gets a bind row
            // and none is released.
            if (importOption != 1) {
                boolean fromImport = importOption != 0 ? true : false;
                saveOrDeleteEnumRef(formBean, fb, fromImport);
            }

            // Order matters: the editing copy is removed, then the cached definition is evicted
            // and rebuilt, and finally cached data for the form is cleared, so later reads see the
            // new definition.
            removeEditForm(formBean.getId());

            cap4FormCacheManager.removeFormBean(formBean.getId());

            cap4FormCacheManager.initForm(formBean.getId());

            CAPFormDataCacheManager dataCacheManager = (CAPFormDataCacheManager) AppContext.getBean("capFormDataCacheManager");
            dataCacheManager.removeByFormId(formBean.getId());

            // Menu and portal caches are refreshed only when an existing form was updated.
            if (!isNew) {
                privilegeMenuManager.updateBiz();//刷新表单菜单
                portalApi.clearPortalMenusCache();
            }

        } catch (Exception e) {
            LOGGER.error("表单定义保存报错,表单id：" + formBean.getId());
            LOGGER.error(e.getMessage(), e);
            throw new BusinessException(e.getMessage());
        }
    }

    // Gathers formula ids still used by the form's relations (condition formulas with a non-zero
    // id, plus every collect-formula key) and by its triggers (null formulas skipped). The result
    // is a list, so an id used twice appears twice.
    private List<Long> getCtpFormulaIdFromRelationAndTrigger(FormBean formBean) {
        List<Long> formulaIdList = new ArrayList<Long>();
        // This local lookup from AppContext shadows the injected cache manager field inside the
        // method.
        CAP4FormCacheManager cap4FormCacheManager = (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
        for (Long relationId : formBean.getFormRelationshipIdList()) {
            FormRelationshipBean formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(relationId);
            if (formRelationshipBean != null) {
                for (FormRelationshipMapBean relationshipMapBean : formRelationshipBean.getRelationMapList()) {
                    if (relationshipMapBean.getConditionFormulaId() != 0) {
                        formulaIdList.add(relationshipMapBean.getConditionFormulaId());
                    }
                    Map<Long, FormFormulaBean> collectFormulaBean = relationshipMapBean.getCollectFormulaBean();
                    if (collectFormulaBean != null) {
                        for (Map.Entry<Long, FormFormulaBean> entry : collectFormulaBean.entrySet()) {
                            formulaIdList.add(entry.getKey());
                        }
                    }
                }
            }
        }
        for (Long triggerId : formBean.getFormTriggerIdList()) {
            FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(triggerId);
            if (triggerBean != null && Strings.isNotEmpty(triggerBean.getFormulaList())) {
                for (FormFormulaBean formula : triggerBean.getFormulaList()) {
                    if (formula == null) {
                        continue;
                    }
                    formulaIdList.add(formula.getFormulaId());
                }
            }
        }
        return formulaIdList;
    }

    /**
     * 清除表单定义相关记录
     */
    public void clearFormBeanData(Long formId) throws BusinessException {
        // Deletes the definition-side rows for the form in one pass; neither the definition row
        // nor the data tables are touched here.
        cap4FormResourceDAO.delete(formId);
        formOwnerDAO.delete(formId);
        formAuthModuleDAO.deleteByFormId(formId);
        formulaDAO.deleteByModuleId(formId);
        formulaConditionDAO.deleteByModuleId(formId);
        formCustomFunctionDAO.deleteByFormId(formId);
        formRelationDAO.deleteByModuleId(formId);
    }

    // Matches each edited table with the cached table of the same name and lets
    // compareToColumnAttr work on the edited table; modifyColumnSql later reads that table's
    // modifyField, clearField and modifyFieldPart extra attributes. Tables without a cached
    // counterpart are skipped. Then added, modified, re-indexed and dropped columns are written in
    // that order.
    private void dealChangeFieldType(FormBean editForm, FormBean cacheForm, boolean isPublish) throws BusinessException {
        for (FormTableBean editTable : editForm.getTableList()) {
            for (FormTableBean cacheTable : cacheForm.getTableList()) {
                if (editTable.getTableName().equals(cacheTable.getTableName())) {
                    //表结构用编辑中的把缓存里的字段特征值存入编辑表单方便与新的值对比
                    editTable.compareToColumnAttr(cacheTable, isPublish);
                    break;
                }
            }
        }
        //表单修改时主表增加字段
        cap4FormDataDAO.saveAddFields4Db(editForm);

        //表单修改时字段类型修改
        cap4FormDataDAO.saveModifyFields4Db(this.getModifyFieldSql(editForm));
        //删除或更新唯一索引
        cap4FormDataDAO.saveTableIndex4Db(editForm, cacheForm, true);
        //字段删除放在后面，因为索引字段要先删除相关索引数据
        //表单修改时主表删除字段
        cap4FormDataDAO.dropFields4Db(editForm);
    }

    // Collects the statements of every table in order into one list so they can be run in a single
    // call.
    private List<String> getModifyFieldSql(FormBean fb) throws BusinessException {

        List<String> listSQL = new LinkedList<String>();
        for (FormTableBean ftb : fb.getTableList()) {
            listSQL.addAll(this.modifyColumnSql(fb, ftb));
        }
        return listSQL;

    }

    // Builds statements in three groups, in order: cleared columns (dropped and re-added, so their
    // data is discarded), partly modified columns (content split first when data exists), and
    // fully modified columns. The last two both go through dealChangeField4db.
    public List<String> modifyColumnSql(FormBean editForm, FormTableBean formTableBean) throws BusinessException {
        Dialect dialect = SystemEnvironment.getDialect();
        List<String> modifyColumns = (List<String>) formTableBean.getExtraAttr("modifyField");
        List<String> clearColumns = (List<String>) formTableBean.getExtraAttr("clearField");
        List<String> modifyPartColumns = (List<String>) formTableBean.getExtraAttr("modifyFieldPart");

        List<String> sqlList = new LinkedList<String>();
        //需清理数据的字段：删除后重新添加
        if (null != clearColumns && clearColumns.size() > 0) {
            boolean needDropIndex = false;//是否删除索引
            // Only when the dialect's class name contains "sqlserver" is a single-column unique
            // index dropped and recreated around the drop-and-add.
            if (((Object) dialect).getClass().getName().toLowerCase().contains("sqlserver")) {
                needDropIndex = true;
            }
            for (String fieldName : clearColumns) {
                FormFieldBean field = formTableBean.getFieldBeanByName(fieldName);
                boolean isIndexField = false;
                if (needDropIndex) {
                    List<List<String>> uniqueList = editForm.getUniqueFieldList();
                    for (List<String> one : uniqueList) {
                        // Only unique groups made of this one field count; a multi-field unique
                        // group does not trigger the index handling.
                        if (one.size() == 1 && one.contains(fieldName)) {//查找只有一个字段的索引
                            isIndexField = true;
                            break;
                        }
                    }
                }
                String dropIndex = "";
                String addIndex = "";
                if (isIndexField) {
                    FormTableIndexBean formTableIndexBean = new FormTableIndexBean();
                    dropIndex = formTableIndexBean.dropColumnIndexSql(null, formTableBean.getTableName(), fieldName);
                    addIndex = formTableIndexBean.createColumnIndexSql(formTableBean.getTableName(), fieldName);
                }
                try {
                    if (isIndexField && Strings.isNotBlank(dropIndex)) {
                        sqlList.add(dropIndex);
                    }
                    // Example on the index path: the drop-index statement, then alter table T drop
                    // column f, then the add-column statement, then the create-index statement.
                    sqlList.add("alter table " + field.getOwnerTableName() + " drop column " + field.getName());
                    sqlList.add(formTableBean.getAddColumnSql(dialect, field));
                    if (isIndexField) {
                        sqlList.add(addIndex);
                    }
                } catch (Exception e) {
                    // Any failure while building these statements is wrapped so the definition
                    // save stops before any of them run.
                    throw new BusinessException("清理数据时出错", e);
                }
            }
        }

        //部分修改的字段
        if (null != modifyPartColumns && modifyPartColumns.size() > 0) {
            for (String fieldName : modifyPartColumns) {
                FormFieldBean field = formTableBean.getFieldBeanByName(fieldName);

                //检查数据
                boolean hasData = false;
                try {
                    // If the data check itself fails it is logged and hasData stays false, so the
                    // column is treated as empty by dealChangeField4db.
                    hasData = cap4FormDataDAO.checkFieldHasData(field.getOwnerTableName(), fieldName);
                } catch (SQLException e) {
                    LOGGER.error(e.getMessage(), e);
                }

                if (hasData) {
                    // Content-split statements for columns holding data are queued before the
                    // type-change statements for that same column.
                    sqlList.addAll(formTableBean.dealContentSplit(dialect, field));
                }
                //处理字段类型修改
                this.dealChangeField4db(hasData, formTableBean, sqlList, editForm, field);
            }
        }

        //修改的字段
        if (null != modifyColumns && modifyColumns.size() > 0) {
            for (String fieldName : modifyColumns) {
                FormFieldBean field = formTableBean.getFieldBeanByName(fieldName);
                //检查数据
                boolean hasData = false;
                try {
                    hasData = cap4FormDataDAO.checkFieldHasData(field.getOwnerTableName(), field.getName());
                } catch (SQLException e) {
                    LOGGER.error(e.getMessage(), e);
                }

                //处理字段类型修改
                this.dealChangeField4db(hasData, formTableBean, sqlList, editForm, field);
            }
        }

        return sqlList;
    }

    /**
     * 字段类型改变或者转数据时处理数据库信息
     * @param hasData
     * @param formTableBean
     * @param sqlList
     * @param ffb	编辑表单的字段
     * @throws BusinessException 
     */
    private void dealChangeField4db(boolean hasData, FormTableBean formTableBean, List<String> sqlList, FormBean editForm, FormFieldBean ffb) throws BusinessException {
        Dialect dialect = SystemEnvironment.getDialect();
        String fieldName = ffb.getName();
        if (ReportDBUtils.isOracleRuntime() || ReportDBUtils.isPostgreSQLRuntime()) {
            // The old-type check reads the input type from the cached definition, which still holds
            // the old form, and the new-type check reads it from the edited field. Together they
            // decide whether values are formatted as text while being copied.
            FormFieldBean cacheField = cap4FormCacheManager.getForm(editForm.getId()).getFieldBeanByName(ffb.getName());
            try {
                FormFieldBean clonedField = ffb.clone();
                // The copy column is the edited field's clone with "_bak" appended, so it already
                // has the new type and length.
                clonedField.setName(clonedField.getName() + "_bak");

                //添加缓存的新字段和附加字段
                sqlList.add(formTableBean.getAddColumnSql(dialect, clonedField));//clone的字段名带有_bak
                // Example: a date field field0005 becoming text gives "update T set field0005_bak
                // = to_char(field0005,'yyyy-mm-dd')"; other combinations copy the value directly.
                // The old column is then dropped and the copy renamed back even when there is no
                // data.
                if (hasData) {
                    //修改缓存的临时字段
                    if (FormFieldComEnum.EXTEND_DATE.getKey().equals(cacheField.getInputType())
                            && (FormFieldComEnum.TEXT.getKey().equals(ffb.getInputType()) || FormFieldComEnum.TEXTAREA.getKey().equals(ffb.getInputType()))) {
                        //日期字段转字符字段
                        sqlList.add("update " + clonedField.getOwnerTableName() + " set " + clonedField.getName() + " = " + "to_char(" + ffb.getName() + "," + "'yyyy-mm-dd')");
                    } else if (FormFieldComEnum.EXTEND_DATETIME.getKey().equals(cacheField.getInputType())
                            && (FormFieldComEnum.TEXT.getKey().equals(ffb.getInputType()) || FormFieldComEnum.TEXTAREA.getKey().equals(ffb.getInputType()))) {
                        //日期时间字段转字符字段
                        sqlList.add("update " + clonedField.getOwnerTableName() + " set " + clonedField.getName() + " = " + "to_char(" + ffb.getName() + "," + "'yyyy-mm-dd hh24:mi')");
                    } else {//其他类型字段的数据复制
                        sqlList.add("update " + clonedField.getOwnerTableName() + " set " + clonedField.getName() + " = " + ffb.getName());
                    }
                }
                //删除表中旧的字段
                sqlList.add("alter table " + clonedField.getOwnerTableName() + " drop column " + ffb.getName());
                //修改缓存临时字段的名字
                sqlList.add("alter table " + clonedField.getOwnerTableName() + " rename column " + clonedField.getName() + " to " + ffb.getName() + " ");

            } catch (Exception e1) {
                // Clone failures abort the whole statement list for the save.
                throw new BusinessException("oracle修改字段时clone报错", e1);
            }
        } else if (ReportDBUtils.isSQLServerRuntime()) {
            //通过临时字段转存数据后删除并重建原字段
            List<List<String>> uniqueList = editForm.getUniqueFieldList();
            boolean isIndexField = false;
            for (List<String> one : uniqueList) {
                if (one.size() == 1 && one.contains(fieldName)) {//查找只有一个字段的索引
                    isIndexField = true;
                    break;
                }
            }
            String dropIndex = "";
            String addIndex = "";
            if (isIndexField) {
                FormTableIndexBean formTableIndexBean = new FormTableIndexBean();
                dropIndex = formTableIndexBean.dropColumnIndexSql(null, formTableBean.getTableName(), fieldName);
                addIndex = formTableIndexBean.createColumnIndexSql(formTableBean.getTableName(), fieldName);
            }
            // With data: add the "_bak" copy, fill it, drop the index and old column, re-add the
            // column with its new type, recreate the index, copy the values back, then drop the
            // copy.
            if (hasData) {
                FormFieldBean cacheField = cap4FormCacheManager.getForm(editForm.getId()).getFieldBeanByName(ffb.getName());
                try {
                    FormFieldBean fb = ffb.clone();
                    fb.setName(fb.getName() + "_bak");
                    sqlList.add(formTableBean.getAddColumnSql(dialect, fb));
                    // convert style 23 gives yyyy-mm-dd; style 120 cut to 16 characters gives
                    // yyyy-mm-dd hh:mi, matching the formats used on the Oracle path.
                    if (FormFieldComEnum.EXTEND_DATE.getKey().equals(cacheField.getInputType())
                            && (FormFieldComEnum.TEXT.getKey().equals(ffb.getInputType()) || FormFieldComEnum.TEXTAREA.getKey().equals(ffb.getInputType()))) {
                        //日期字段转字符字段
                        sqlList.add("update " + fb.getOwnerTableName() + " set " + fb.getName() + " = " + "convert(nvarchar(255), " + ffb.getName() + "," + "23)");
                    } else if (FormFieldComEnum.EXTEND_DATETIME.getKey().equals(cacheField.getInputType())
                            && (FormFieldComEnum.TEXT.getKey().equals(ffb.getInputType()) || FormFieldComEnum.TEXTAREA.getKey().equals(ffb.getInputType()))) {
                        //日期时间字段转字符字段
                        sqlList.add("update " + fb.getOwnerTableName() + " set " + fb.getName() + " = " + "left(" + "convert(nvarchar(255), " + ffb.getName() + "," + "120)" + ",16)");
                    } else {//其他类型字段的数据复制
                        sqlList.add("update " + fb.getOwnerTableName() + " set " + fb.getName() + " = " + ffb.getName());
                    }
                    if (isIndexField && Strings.isNotBlank(dropIndex)) {
                        sqlList.add(dropIndex);
                    }
                    sqlList.add("alter table " + fb.getOwnerTableName() + " drop column " + ffb.getName());
                    sqlList.add(formTableBean.getAddColumnSql(dialect, ffb));//重新添加原字段
                    if (isIndexField) {
                        sqlList.add(addIndex);
                    }
                    sqlList.add("update " + fb.getOwnerTableName() + " set " + ffb.getName() + " = " + fb.getName());
                    sqlList.add("alter table " + fb.getOwnerTableName() + " drop column " + fb.getName());
                } catch (Exception e1) {
                    throw new BusinessException("sqlserver修改字段时clone报错", e1);
                }
            } else {
                // Without data the column is simply dropped and re-added with its new type, with
                // the same index handling.
                if (isIndexField && Strings.isNotBlank(dropIndex)) {
                    sqlList.add(dropIndex);
                }
                sqlList.add("alter table " + ffb.getOwnerTableName() + " drop column " + ffb.getName());
                sqlList.add(formTableBean.getAddColumnSql(dialect, ffb));
                if (isIndexField) {
                    sqlList.add(addIndex);
                }
            }
        } else if (ReportDBUtils.isDMSQLRuntime()) {
            formTableBean.getDealFieldTypeChangeSql(dialect, sqlList, ffb, hasData);
        } else {//mysql
            // With data: add a "_bak" copy, fill it, drop the old column, then rename the copy
            // back with change column, applying the new type and size in the same step.
            if (hasData) {
                try {
                    FormFieldBean fb = ffb.clone();
                    //修改字段大小
                    int length = StringUtil.checkNull(fb.getFieldLength()) ? 0 : Integer.parseInt(fb.getFieldLength());
                    int digt = StringUtil.checkNull(fb.getDigitNum()) ? 0 : Integer.parseInt(fb.getDigitNum());
                    String columnType = Enums.FieldType.columnSql(dialect, ffb.getFieldType(), length/* 修改字段大小 */, length, digt);

                    //先创建缓存的字段，然后转存数据，然后重命名字段名字，最后修改字段类型和字段大小
                    fb.setName(fb.getName() + "_bak");
                    FormFieldBean cacheField = cap4FormCacheManager.getForm(editForm.getId()).getFieldBeanByName(ffb.getName());
                    sqlList.add(formTableBean.getAddColumnSql(dialect, fb));//添加缓存的新字段和附加字段
                    // Only a datetime field becoming text is special here, cut to 16 characters; a
                    // date field becoming text is copied as is.
                    if (FormFieldComEnum.EXTEND_DATETIME.getKey().equals(cacheField.getInputType())
                            && (FormFieldComEnum.TEXT.getKey().equals(ffb.getInputType()) || FormFieldComEnum.TEXTAREA.getKey().equals(ffb.getInputType()))) {
                        //日期时间字段转字符字段
                        sqlList.add("update " + fb.getOwnerTableName() + " set " + fb.getName() + " = left(" + ffb.getName() + ",16)");
                    } else {//其他类型字段的数据复制
                        sqlList.add("update " + fb.getOwnerTableName() + "  set  " + fb.getName() + " = " + ffb.getName());
                    }
                    sqlList.add("alter table " + fb.getOwnerTableName() + " drop column " + ffb.getName());//删除表中旧的字段
                    sqlList.add("alter table " + fb.getOwnerTableName() + " change column " + fb.getName() + " " + ffb.getName() + " " + columnType);//最后修改字段类型
                } catch (Exception e1) {
                    throw new BusinessException("mysql修改字段时clone报错", e1);
                }

            } else {
                // With no data the column is altered in place through modifyAColumnSql.
                sqlList.add(formTableBean.modifyAColumnSql(ffb, dialect));
            }
        }
    }

    /**
     * 处理枚举的引用
     * @param cacheForm
     * @param dbForm
     * @param fromImport
     * @throws BusinessException
     */
    public void saveOrDeleteEnumRef(FormBean cacheForm, FormBean dbForm, boolean fromImport) throws BusinessException {
        Set<Long> cacheBindEnum = new HashSet<Long>();
        Set<Long> oldBindEnum = new HashSet<Long>();
        long formId = 0L;
        if (cacheForm != null) {
            formId = cacheForm.getId();
            for (FormFieldBean ffb : cacheForm.getAllFieldBeans()) {
                long enumId = 0L;
                enumId=ffb.getEnumId();
                // Fields without an enum (id 0) and enum ids no longer found are skipped; the
                // missing ones are logged.
                if (enumId == 0L) {
                    continue;
                }
                CtpEnumBean ceb = enumManagerNew.getEnum(enumId);
                if (ceb == null) {
                    LOGGER.error("formName:" + cacheForm.getFormName() + ",fieldName:" + ffb.getName() + ",enumId:[" + enumId + " ] is not find enum;");
                    continue;
                }
                cacheBindEnum.add(Long.valueOf(enumId));
            }
        }
        // When both forms are given, formId ends up as dbForm's id; with fromImport the old set
        // stays empty, so nothing is released.
        if (dbForm != null && !fromImport) {
            formId = dbForm.getId();
            for (FormFieldBean ffb : dbForm.getAllFieldBeans()) {
                long enumId = 0L;
                enumId=ffb.getEnumId();
                if (enumId == 0L) {
                    continue;
                }
                CtpEnumBean ceb = enumManagerNew.getEnum(enumId);
                if (ceb == null) {
                    LOGGER.error("formName:" + dbForm.getFormName() + ",fieldName:" + ffb.getName() + ",enumId:[" + enumId + " ] is not find enum;");
                    continue;
                }
                oldBindEnum.add(Long.valueOf(enumId));
            }
        }
        //新引用
        Set<Long> updateBindEnum = new HashSet<Long>();
        updateBindEnum.addAll(cacheBindEnum);
        updateBindEnum.removeAll(oldBindEnum);

        List<CtpEnumBind> ctpEnumBindList = new ArrayList<CtpEnumBind>();
        for (Long enumId : updateBindEnum) {
            //更新引用状态
            enumManagerNew.updateEnumRef(enumId);
            CtpEnumBind ctpEnumBind = new CtpEnumBind();
            ctpEnumBind.setNewId();
            ctpEnumBind.setEnumId(enumId);
            ctpEnumBind.setIsEnumitem("N");
            ctpEnumBind.setModuleId(formId);
            ctpEnumBind.setModuleType(ApplicationCategoryEnum.form.getKey());
            ctpEnumBindList.add(ctpEnumBind);
        }
        enumBindManager.saveAllEnumBinds(ctpEnumBindList);

        //可能需要删除的引用
        updateBindEnum.clear();
        updateBindEnum.addAll(oldBindEnum);
        updateBindEnum.removeAll(cacheBindEnum);
        for (Long enumId : updateBindEnum) {
            boolean isUpdateEnum = true;
            List<CtpEnumBind> deleteBindList = new ArrayList<CtpEnumBind>();
            List<CtpEnumItem> itemList = enumManagerNew.getEmumItemByEmumId(enumId);
            for (CtpEnumItem ctpEnumItem : itemList) {
                List<CtpEnumBind> itemBindList = enumBindManager.selectAllEnumBinds(ctpEnumItem.getId());
                if (itemBindList != null) {
                    for (Iterator<CtpEnumBind> itemBindIt = itemBindList.iterator(); itemBindIt.hasNext();) {
                        CtpEnumBind bind = itemBindIt.next();
                        // A bind owned by another module keeps the enum marked referenced; only
                        // this form's binds are queued for deletion.
                        if (bind.getModuleId() != formId) {
                            isUpdateEnum = false;
                            continue;
                        }
                        deleteBindList.add(bind);
                    }
                }
            }
            //删除枚举引用
            List<CtpEnumBind> bindList = enumBindManager.selectAllEnumBinds(enumId);
            if (bindList != null) {
                for (Iterator<CtpEnumBind> bindIt = bindList.iterator(); bindIt.hasNext();) {
                    CtpEnumBind bind = bindIt.next();
                    if (bind.getModuleId() != formId) {
                        isUpdateEnum = false;
                        continue;
                    }
                    deleteBindList.add(bind);
                }
            }
            // Items and the enum are cleared only when every bind found belongs to this form.
            if (isUpdateEnum) {
                //更新枚举未引用
                for (CtpEnumItem ctpEnumItem : itemList) {
                    enumManagerNew.updateEnumItemRef(ctpEnumItem.getId(), "N");
                }
                enumManagerNew.updateEnumRef(enumId, "N");
            }
            if(!deleteBindList.isEmpty()){
                enumBindManager.deleteEnumBinds(deleteBindList);
            }
        }
    }

    /**
     * 无流程主表数据移动端查询接口，接收参数：表单id、模板id、初始页及查询条件
     * @param params
     *
     * @return
     */
    public String getFormMasterData4Mobile(Map<String, Object> params) {
        List<Map<String, Object>> listResult = new ArrayList<Map<String, Object>>();
        Map<String, Object> result = null;
        JSONValue jsonValue = null;
        FormBean fb = null;
        String retValue = "";
        try {
            FlipInfo flipInfo = new FlipInfo();
            // page defaults to 1 and is removed from params before the list query.
            int page = params.get("page") != null ? Integer.parseInt(params.get("page").toString()) : 1;
            flipInfo.setPage(page);
            params.remove("page");

            flipInfo = this.getFormMasterDataListByFormId(flipInfo, params, false);
            fb = params.get("formId") != null ? this.cap4FormCacheManager.getForm(Long.parseLong(params.get("formId").toString())) : null;
            FormBindAuthBean formBindAuthBean = fb.getBind().getFormBindAuthBean(String.valueOf(params.get("formTemplateId")));
            List<SimpleObjectBean> showFields = formBindAuthBean.getShowFieldList();

            List list = flipInfo.getData();
            if (Strings.isNotEmpty(list)) {
                // Rows are taken from index (page - 1) * size up to, but not including, page *
                // size of the returned data. Example: page 2 with size 20 keeps indices 20 to 39.
                int startAt = ((page - 1) * flipInfo.getSize());
                int endAt = page * flipInfo.getSize();
                Map<String, Object> fieldValMap = null;
                List<Map<String, Object>> listItemData = null;
                for (int k = 0; k < list.size(); k++) {
                    listItemData = new ArrayList<Map<String, Object>>();

                    if (k >= startAt && k < endAt) {
                        Map dataMap = (Map) list.get(k);
                        result = new HashMap<String, Object>();
                        result.put("listId", dataMap.get("id"));
                        if (fb != null) {
                            dataMap.keySet().iterator();
                            //按显示字段组装列表数据
                            for (SimpleObjectBean sob : showFields) {
                                String fname = sob.getName();
                                if (!StringUtil.checkNull(fname)) {
                                    String fshowName = sob.getValue();
                                    fieldValMap = new HashMap<String, Object>(2);
                                    fieldValMap.put("listTitle", fshowName);
                                    // A show-field name with a dot is looked up by the part after
                                    // the dot; the start member field is turned into its display
                                    // text; any other name is read as is.
                                    if (fname.indexOf(".") != -1) {
                                        fieldValMap.put("listContent", dataMap.get(fname.split("[.]")[1]));
                                    } else if (fname.equalsIgnoreCase(Enums.MasterTableField.start_member_id.getKey())) {
                                        Enums.MasterTableField masterTableField = Enums.MasterTableField.getEnumByKey(fname);
                                        fieldValMap.put("listContent", masterTableField.getFormFieldBean().getDisplayValue(dataMap.get(fname))[1]);
                                    } else {
                                        fieldValMap.put("listContent", dataMap.get(fname));
                                    }
                                    listItemData.add(fieldValMap);
                                }
                            }
                        }
                        result.put("listData", listItemData);
                        result.put("lockState", false);//锁定状态默认为false
                        listResult.add(result);
                    }
                }
                if (Strings.isNotEmpty(listResult)) {
                    jsonValue = JSONMapper.toJSON(listResult);
                    retValue = jsonValue.render(false);
                }
            }

        } catch (Exception e) {
            LOGGER.error("无流程数据移动端查询报错：", e);
        }

        return Strings.isNotEmpty(listResult) ? retValue : "";
    }

    /**
     * 检查session是否已被删除
     * @param formMasterId
     */
    public String checkSessioMasterDataExists(String formMasterId) {
        // A non-numeric id becomes 0 through NumberUtils.toLong, which finds no cached copy and
        // yields the localized "deleted" message.
        FormDataMasterBean cacheMasterData = this.getSessioMasterDataBean(NumberUtils.toLong(formMasterId));
        if (cacheMasterData == null) {
            return ResourceUtil.getString("form.cache.data.delete.label");
        } else {
            return "";
        }
    }

    /**
     * 检查session是否已被删除
     * @param formMasterId
     * @param formId
     */
    @AjaxAccess
    public String checkSessioMasterDataExists(String formMasterId, Long formId) throws BusinessException, SQLException {
        // Besides the cache, checks that the master row still exists; if it was deleted, the cache
        // and lock are cleared and a different message is returned.
        FormDataMasterBean cacheMasterData = this.getSessioMasterDataBean(NumberUtils.toLong(formMasterId));
        if (cacheMasterData == null) {
            return ResourceUtil.getString("form.cache.data.delete.label");
        } else {
            if (!this.checkDelete(formId, formMasterId)) {
                this.removeSessionMasterDataBean(Long.valueOf(formMasterId));
                return ResourceUtil.getString("form.exception.formdatadelete");
            }
        }
        return "";
    }

    public boolean hasAttachment(FormBean formBean) throws BusinessException {
        boolean hasAttachment = false;
        // A null form has no attachment fields; otherwise it stops at the first attachment field.
        if (formBean == null) {
            return hasAttachment;
        }
        List<FormFieldBean> allField = formBean.getAllFieldBeans();
        for (FormFieldBean tempField : allField) {
            if (tempField.isAttachment()) {
                hasAttachment = true;
                break;
            }
        }
        return hasAttachment;
    }

    // Collects the organization ids granted on no-flow bindings, considering only auth rows of the
    // BindAppForm module type, into six buckets by org type. Sets remove duplicates, so list order
    // is not defined; org types outside these six are not collected.
    public AuthorizationInfo getAuthByFormBean(FormBean formBean) {
        AuthorizationInfo ai = new AuthorizationInfo();
        Set<Long> ownerSet = new HashSet<Long>();
        Set<Long> departmentSet = new HashSet<Long>();
        Set<Long> teamSet = new HashSet<Long>();
        Set<Long> levelSet = new HashSet<Long>();
        Set<Long> accountSet = new HashSet<Long>();
        Set<Long> postSet = new HashSet<Long>();

        Map<String, FormBindAuthBean> unFlowMap = formBean.getBind().getUnFlowTemplateMap();
        for (Map.Entry<String, FormBindAuthBean> tempBind : unFlowMap.entrySet()) {
            List<FormModuleAuth> moduleAuthList = tempBind.getValue().getModuleAuthList();
            for (FormModuleAuth tempAuth : moduleAuthList) {
                //只处理绑定无流程的权限
                if (tempAuth.getModuleType().intValue() == com.rentedex.ctp.form.util.Enums.FormModuleAuthModuleType.BindAppForm.getKey()) {
                    if (tempAuth.getOrgType().intValue() == Enums.FormModuleAuthOrgType.Account.getKey()) {
                        accountSet.add(tempAuth.getOrgId());
                    }
                    if (tempAuth.getOrgType().intValue() == Enums.FormModuleAuthOrgType.Team.getKey()) {
                        teamSet.add(tempAuth.getOrgId());
                    }
                    if (tempAuth.getOrgType().intValue() == Enums.FormModuleAuthOrgType.Level.getKey()) {
                        levelSet.add(tempAuth.getOrgId());
                    }
                    if (tempAuth.getOrgType().intValue() == Enums.FormModuleAuthOrgType.Department.getKey()) {
                        departmentSet.add(tempAuth.getOrgId());
                    }
                    if (tempAuth.getOrgType().intValue() == Enums.FormModuleAuthOrgType.Post.getKey()) {
                        postSet.add(tempAuth.getOrgId());
                    }
                    if (tempAuth.getOrgType().intValue() == Enums.FormModuleAuthOrgType.Member.getKey()) {
                        ownerSet.add(tempAuth.getOrgId());
                    }
                }
            }
        }
        ai.setOwner(new ArrayList<Long>(ownerSet));
        ai.setAccount(new ArrayList<Long>(accountSet));
        ai.setDepartment(new ArrayList<Long>(departmentSet));
        ai.setLevel(new ArrayList<Long>(levelSet));
        ai.setTeam(new ArrayList<Long>(teamSet));
        ai.setPost(new ArrayList<Long>(postSet));

        return ai;
    }

    @AjaxAccess
    public String updateFieldValByName(String formId, String rightId, String dataId, String fieldName, String val) {
        String s = "";
        // Any null id or field name leaves the record untouched.
        if (null != dataId && null != formId && null != rightId && fieldName != null) {
            FormBean form = this.getForm(Long.parseLong(formId));
            FormDataMasterBean masterBean = this.getSessioMasterDataBean(Long.parseLong(dataId));
            FormAuthViewBean auth = form != null ? form.getAuthViewBeanById(Long.parseLong(rightId)) : null;
            if (masterBean != null && form != null && auth != null) {
                FormFieldBean field = masterBean.getFormTable().getFieldBeanByName(fieldName);
                FormAuthViewFieldBean fieldAuth = auth.getFormAuthorizationField(fieldName);
                boolean editable = fieldAuth != null && fieldAuth.getAccess() != null
                        && (Enums.FieldAccessType.edit.getKey().equalsIgnoreCase(fieldAuth.getAccess())
                                || Enums.FieldAccessType.add.getKey().equalsIgnoreCase(fieldAuth.getAccess()));
                if (field != null && editable) {
                    masterBean.addFieldValue(fieldName, val);
                    LOGGER.info("客开修改表单" + form.getFormName() + "的数据" + dataId + "修改值" + fieldName + " " + String.valueOf(val));
                }
            }
        }
        return s;
    }

    //新建一个正文，并从另外一个正文copy内容
    public List<Attachment> saveOfficeContent(long ref, long subRef, long newRef, long newSubRef, String title, boolean needUpdateFileName) {
        // Copies the attachments of the source reference pair onto the new pair, recorded as form
        // attachments for the current user and account.
        attachmentManager.copy(ref, subRef, newRef, newSubRef, ApplicationCategoryEnum.form.getKey(), AppContext.currentUserId(), AppContext.currentAccountId());
        List<Attachment> atts = attachmentManager.getByReference(newRef, newSubRef);
        if (needUpdateFileName && atts != null && atts.size() > 0) {
            for (Attachment att : atts) {
                // Each copied file is renamed to the title followed by "[正文].doc"; a null title
                // leaves just that suffix.
                att.setFilename(((title != null) ? title : "") + "[正文].doc");
                this.getAttachmentManager().update(att);
            }
        }
        return atts;
    }

    /**
     * 更新表单修改时间
     * @param formId
     * @param modifyTime
     * @throws BusinessException 
     */
    public void updateFormModifyTime(Long formId, Date modifyTime) throws BusinessException {
        cap4FormDefinitionDAO.updateFormModifyTime(formId, modifyTime);
    }

    // Finds the category to use in the target account: the form's category ids 5 and 6 are
    // returned unchanged. Otherwise categories with the same name in the account are searched,
    // preferring one with the same id and taking the first otherwise; with no namesake, or no
    // source category, getOneCtpTemplateCategoryId picks one.
    public long getNewCategory(FormBean form, Long accountId) throws BusinessException {
        long categoryId = form.getCategoryId();
        if (form.getCategoryId() == 5 || form.getCategoryId() == 6) {
            return categoryId;
        }
        long newCategoryId = -1;
        CtpTemplateCategory ctpTemplateCategory = templateManager.getCtpTemplateCategory(categoryId);
        if (ctpTemplateCategory != null) {
            List<CtpTemplateCategory> newCtpTemplateCategoryList = templateManager.getCategoryByName(ctpTemplateCategory.getName(), accountId);
            if (newCtpTemplateCategoryList != null && !newCtpTemplateCategoryList.isEmpty()) {
                for (CtpTemplateCategory temp : newCtpTemplateCategoryList) {
                    if (temp.getId() == categoryId) {
                        newCategoryId = temp.getId();
                        break;
                    }
                }
                if (newCategoryId == -1) {
                    newCategoryId = newCtpTemplateCategoryList.get(0).getId();
                }
            } else {
                newCategoryId = this.getOneCtpTemplateCategoryId(categoryId, accountId);
            }
        } else {
            newCategoryId = this.getOneCtpTemplateCategoryId(categoryId, accountId);
        }
        return newCategoryId;
    }

    /**
     * 无流程表单操作权限校验
     * @param formId
     * @param templateId
     * @param rightId
     * @param operation
     * @throws BusinessException
     */
    @AjaxAccess
    public String validUnflowOperation(Long formId, String templateId, String rightId, String operation) throws BusinessException {
        String msg = ResourceUtil.getString("bizconfig.use.authorize.forbidden");
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        if (!this.isEnabled(formBean)) {
            return msg;
        }
        FormBindAuthBean bindAuthBean = formBean.getBind().getFormBindAuthBean(templateId);
        if (null == bindAuthBean || !bindAuthBean.checkRight(AppContext.currentUserId())) {
            return msg;
        } else {
            if (Strings.isNotBlank(operation)) {
                // For the update operation rightId must match either the view value or the phone
                // value of some entry in the update list; a null rightId is refused.
                if (FormBindAuthBean.AuthName.UPDATE.getKey().equals(operation)) {
                    //修改时判断权限
                    boolean valid = false;
                    if (rightId == null) {
                        return msg;
                    }
                    for (SimpleObjectBean obj : bindAuthBean.getUpdateAuthList()) {
                        //有画面ID或手机端ID的情况
                        if (rightId.equals(obj.getValue()) || rightId.equals(obj.getPhoneValue())) {
                            valid = true;
                        } else {
                            continue;
                        }
                        break;
                    }
                    if (!valid) {
                        return msg;
                    } else {
                        return "";
                    }
                }
                SimpleObjectBean simpleObjectBean = bindAuthBean.getAuthObjByName(operation);
                // Any other operation needs an auth entry whose value is non-blank and not
                // "false".
                if (simpleObjectBean == null || "false".equals(simpleObjectBean.getValue()) || Strings.isBlank(simpleObjectBean.getValue())) {
                    return msg;
                }
            }
        }
        return "";
    }

    public List<String> getModifiedFields(FormDataMasterBean data, Long formId) throws SQLException, BusinessException {

        // The stored record is reloaded with all fields (fields null) so every field can be
        // compared with the incoming data.
        FormDataMasterBean oldBean = this.findDataById(data.getId(), formId, null);

        return data.getModifiedFields(oldBean);


    }

    public FormDataMasterBean findDataById(long masterId, long formId, String[] fields) throws BusinessException, SQLException {
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        return cap4FormDataDAO.selectDataByMasterId(masterId, formBean, fields);
    }

    public FormDataMasterBean findDataById(long masterId, FormBean formBean, String[] fields) throws BusinessException, SQLException {
        return cap4FormDataDAO.selectDataByMasterId(masterId, formBean, fields);
    }

    public void saveOrUpdateFormData(FormDataMasterBean data, Long formId, boolean saveDb) throws BusinessException, SQLException {
        this.saveOrUpdateFormData(data, formId, saveDb, null);
    }

    /**
     * 保存或更新表单数据，并更新枚举引用和流水号计算记录
     */
    public void saveOrUpdateFormData(FormDataMasterBean data, Long formId, boolean saveDb, List<String> modifiedField) throws BusinessException, SQLException {
        LOGGER.info("执行数据保存：表单id " + formId + "; 数据id " + data.getId() + "; 人员id " + AppContext.currentUserId());
        //更新数据
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        if (saveDb) {
            if (modifiedField != null) {
                List<String> temp = this.getModifiedFields(data, formId);
                modifiedField.addAll(temp);
            }
            cap4FormDataManager.insertOrUpdateMasterData(data);
        }
        List<FormFieldBean> allFields = formBean.getAllFieldBeans();
        for (FormFieldBean field : allFields) {
            boolean updateEnumTag = false;
            if (field.isEnumField())
                updateEnumTag = true;
            if (updateEnumTag) {
                // Every stored value of an enum field is marked as a referenced enum item; empty
                // values and "0" are skipped.
                List<Object> attValues = data.getDataList(field.getName());
                if (attValues.size() > 0) {
                    try {
                        for (Object objval : attValues) {
                            if (!StringUtil.checkNull(String.valueOf(objval)) && !"0".equals(String.valueOf(objval))) {
                                // Values go through BigDecimal so text such as "1234.0" still
                                // yields the item id 1234; one bad value is logged and ends the
                                // remaining values of that field only.
                                enumManagerNew.updateEnumItemRef(new BigDecimal(String.valueOf(objval)).longValue());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.error("更新枚举状态异常……", e);
                    }

                }

            }

        }

        // Serial calculation records attached to the record as the serialCalRecords extra
        // attribute are saved here.
        List<FormSerialCalculateRecord> serialRecordList = (List<FormSerialCalculateRecord>) data.getExtraAttr("serialCalRecords");
        if (Strings.isNotEmpty(serialRecordList)) {
            SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager) AppContext.getBean("serialCalRecordManager");
            serialCalRecordManager.save(serialRecordList);
        }

    }

    public List<FormModuleAuth> getFormModuleAuthByOrgList(com.rentedex.ctp.form.util.Enums.FormModuleAuthModuleType type, List<Long> orgList) throws BusinessException {
        return formAuthModuleDAO.selectModuleAuthByOrgList(type, orgList);
    }

    public List<FormBean> getForms() {
        return cap4FormCacheManager.getFormList();
    }

    public List<FormBean> getMyOwnForms(List<Enums.FormType> formType) {
        List<FormBean> fbList = new ArrayList<FormBean>();
        List<FormBean> allForms = this.getForms();
        Set<Enums.FormType> s = new HashSet<Enums.FormType>(formType);
        long userId = AppContext.currentUserId();
        for (FormBean fb : allForms) {
            Enums.FormType ft = Enums.FormType.getEnumByKey(fb.getFormType());
            // Keeps forms owned by the current user whose type is in the requested set.
            if (fb.getOwnerId() == userId && s.contains(ft)) {
                fbList.add(fb);
            }
        }
        return fbList;
    }

    public List<CtpTemplate> getMyOwnFlowTemplate(Map<String, Object> params, Long notTempalteId) throws BusinessException {
        List<Enums.FormType> formType = new ArrayList<Enums.FormType>();
        formType.add(Enums.FormType.processesForm);
        List<FormBean> fbList = getMyOwnForms(formType);
        // With no own flow forms an empty list is returned without querying templates.
        if(fbList.size()>0){
            return cap4FormDefinitionDAO.selectTemplate4Forms(params, fbList, notTempalteId);
        }
        return new ArrayList<CtpTemplate>();
    }

    public List<Attachment> getAllFormAttsByModuleId(Long moduleId) {
        AttachmentManager attachmentManager = (AttachmentManager) AppContext.getBean("attachmentManager");

        List<Attachment> allAtts = attachmentManager.getByReference(moduleId);
        List<Attachment> removeList = new ArrayList<Attachment>();
        // Only attachments of the cap4Form category are kept; the rest are put in the thread
        // context as removedAtt so later code in the same request can reach them.
        for (Attachment att : allAtts) {
            if (att.getCategory().intValue() != ApplicationCategoryEnum.cap4Form.getKey()) {
                removeList.add(att);
            }
        }
        AppContext.putThreadContext("removedAtt", removeList);
        allAtts.removeAll(removeList);
        return allAtts;
    }

    public boolean checkRight(Enums.FormModuleAuthModuleType moduleType, long moduleId, Long userId, Long formId) throws BusinessException {
        // Relation modules always pass; otherwise the form must be enabled and its business
        // configuration, when one exists, must be valid.
        if (moduleType == Enums.FormModuleAuthModuleType.Relation) return true;

        if (!cap4FormCacheManager.isEnabled(formId)) return false;

        BizConfigBean bizConfigBean = businessManager4.findBizConfigByFormId(formId);

        if (bizConfigBean != null && !bizConfigBean.isValid()) return false;

        return checkRight(moduleType, moduleId, userId);
    }

    public boolean checkRight(Enums.FormModuleAuthModuleType moduleType, long moduleId, Long userId) throws BusinessException {
        // Report modules defer to the report API while the report plugin is installed; everything
        // else counts authorization rows matching any of the user's organization ids.
        if (moduleType == Enums.FormModuleAuthModuleType.RentedexReport && AppContext.hasPlugin("seeyonreport")) {
            return seeyonreportApi.hasReportTemplateAuth(moduleId, userId);
        }
        List<Long> list = getUserDomainIDs(userId);
        int count = formAuthModuleDAO.selectAuthCountByOrgAndModuleId(list, moduleType.getKey(), moduleId);
        return count > 0;
    }

    public List<Long> getUserDomainIDs(Long userId) throws BusinessException {
        // A null userId means the current user; the eight listed org types define which of the
        // user's domain ids are returned.
        Long user = userId == null ? AppContext.currentUserId() : userId;
        OrgManager extendMemberOrgManager = (OrgManager) AppContext.getBean("orgManager");
        String[] orgType = new String[] { Enums.FormModuleAuthOrgType.Member.getText(), Enums.FormModuleAuthOrgType.Department.getText(),
                Enums.FormModuleAuthOrgType.Level.getText(), Enums.FormModuleAuthOrgType.Post.getText(), Enums.FormModuleAuthOrgType.Team.getText(),
                Enums.FormModuleAuthOrgType.Account.getText(), Enums.FormModuleAuthOrgType.BusinessAccount.getText(), Enums.FormModuleAuthOrgType.BusinessDepartment.getText() };

        return extendMemberOrgManager.getUserDomainIDs(user, orgType);
    }

    /**
     * 根据表单获取所有系统模板
     * @param formId
     * @return
     */
    public List<CtpTemplate> getFormSystemTemplate(long formId) throws BusinessException {
        TemplateManager templateManager = (TemplateManager) AppContext.getBean("templateManager");
        List<CtpTemplate> templateList = templateManager.getCtpTemplates(formId, false);
        List<CtpTemplate> templates = new ArrayList<CtpTemplate>();
        for (CtpTemplate ctpTemplate : templateList) {
            // Only templates flagged as system are returned.
            if (ctpTemplate.isSystem()) {
                templates.add(ctpTemplate);
            }
        }
        return templates;
    }

    /**
     * 逐个更新模板
     * @param templateList
     */
    public void updateTemplates(List<CtpTemplate> templateList) throws BusinessException {
        TemplateManager templateManager = (TemplateManager) AppContext.getBean("templateManager");
        if (templateList != null) {
            for (CtpTemplate c : templateList) {
                templateManager.updateCtpTemplate(c);
            }
        }
    }

    public void updateCategorys(long formId, long categoryId) throws BusinessException {
        List<CtpTemplate> templateList = getFormSystemTemplate(formId);
        // Every system template of the form is moved to categoryId and then updated one by one.
        for (CtpTemplate c : templateList) {
            c.setCategoryId(categoryId);
        }
        updateTemplates(templateList);
    }

    public boolean deleteFormData(long masterId, long formId) throws BusinessException, SQLException {
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        return cap4FormDataManager.deleteForm(masterId, formBean);
    }

    // The JSON is keyed by table name, with field display names inside; sub tables hold lists of
    // rows. Example: {"T1": {"Amount": "12"}, "S1": [{"Qty": "3"}]}. Each table is filtered by the
    // view, optionally checked for required fields, calculated with calcAll, marked
    // FLOW_UNOFFICIAL, and run through the check rules when validData is set.
    public FormDataMasterBean structureFormDataMasterBeanWithJson(Long formId, Long rightId, String dataJson, boolean validData) throws BusinessException {
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        FormAuthViewBean formAuthViewBean = formBean.getAuthViewBeanById(rightId);
        Map<String, Object> dataMap = (Map<String, Object>) JSONUtil.parseJSONString(dataJson);
        FormTableBean masterTable = formBean.getMasterTableBean();
        Map<String, Object> masterData = (Map<String, Object>) dataMap.get(masterTable.getTableName());
        Map<String, Object> fieldMasterData = new HashMap<String, Object>(16);
        if (masterData != null) {
            convertDataByAuth(formBean, masterTable, formAuthViewBean, masterData, fieldMasterData);
        }
        if (validData) {
            this.validateNotNullable(masterTable, formAuthViewBean, fieldMasterData);
        }
        // The master bean is built even when the JSON lacks the master table, in which case it
        // starts with no field values.
        FormDataMasterBean formDataMasterBean = new FormDataMasterBean(fieldMasterData, masterTable, new boolean[] {});
        List<FormTableBean> subTableList = formBean.getSubTableBean();
        List<Map<String, Object>> subTableData = null;
        List<FormDataSubBean> formDataSubBeanList = null;
        for (FormTableBean formTableBean : subTableList) {
            subTableData = CAPParamUtil.getParamsListByKey(dataMap, formTableBean.getTableName());
            if (subTableData != null && subTableData.size() > 0) {
                formDataSubBeanList = new ArrayList<FormDataSubBean>();
                for (Map<String, Object> map : subTableData) {
                    Map<String, Object> resultMap = new HashMap<String, Object>(16);
                    convertDataByAuth(formBean, formTableBean, formAuthViewBean, map, resultMap);
                    if (validData) {
                        this.validateNotNullable(formTableBean, formAuthViewBean, resultMap);
                    }
                    FormDataSubBean subBean = new FormDataSubBean(resultMap, formTableBean, formDataMasterBean, new boolean[] {});
                    formDataSubBeanList.add(subBean);
                }
                if (Strings.isNotEmpty(formDataSubBeanList)) {
                    formDataMasterBean.setSubData(formTableBean.getTableName(), formDataSubBeanList);
                }
            } else {
                // A sub table absent from the JSON is still checked with an empty map, so any of
                // its required fields without a default fails.
                if (validData) {
                    this.validateNotNullable(formTableBean, formAuthViewBean, new HashMap<String, Object>());
                }
            }
        }
        cap4FormDataManager.calcAll(formBean, formDataMasterBean, formAuthViewBean, false, false, false, true);
        formDataMasterBean.setState(Enums.FormDataStateEnum.FLOW_UNOFFICIAL.getKey());
        //执行表单校验规则
        if (validData) {
            String validateStr = this.validate(formId, formDataMasterBean);
            if (!"".equals(validateStr)) {
                // A check-rule failure surfaces as an exception whose message is validate's JSON.
                throw new BusinessException(validateStr);
            }
        }
        return formDataMasterBean;
    }

    // Copies values into resultMap keyed by field name, skipping unknown display names, read-only
    // fields, serial-number defaults, fields with conditions and handwriting fields, so those
    // never come from the request.
    private void convertDataByAuth(
            FormBean formBean,
            FormTableBean formTableBean,
            FormAuthViewBean formAuthViewBean,
            Map<String, Object> sourceMap,
            Map<String, Object> resultMap) throws BusinessException {
        for (Map.Entry<String, Object> entry : sourceMap.entrySet()) {
            String display = entry.getKey();
            FormFieldBean formFieldBean = formTableBean.getFieldBeanByDisplay(display);
            if (formFieldBean == null) {
                continue;
            }
            FormAuthViewFieldBean authorizationField = formAuthViewBean.getFormAuthorizationField(formFieldBean.getName());
            //只读字段不保存
            if (Enums.FieldAccessType.browse.getKey().equals(authorizationField.getAccess())) {
                continue;
            }
            //不保存流水号默认值字段
            if (authorizationField.isSerialNumberDefaultValue()) {
                continue;
            }
            //设置了条件的字段不保存
            if (Strings.isNotEmpty(formFieldBean.getFormConditionList())) {
                continue;
            }
            //手写签章字段不保存
            if ("handwrite".equals(formFieldBean.getInputType())) {
                continue;
            }
            resultMap.put(formFieldBean.getName(), entry.getValue());
        }
    }
    //校验字段非空
    private void validateNotNullable(FormTableBean formTableBean, FormAuthViewBean formAuthViewBean, Map<String, Object> dataMap) throws BusinessException {
        for (FormFieldBean formFieldBean : formTableBean.getFields()) {
            Object value = dataMap.get(formFieldBean.getName());
            FormAuthViewFieldBean authorizationField = formAuthViewBean.getFormAuthorizationField(formFieldBean.getName());
            if (authorizationField.isNotNullable() && authorizationField.getDefaultValue() == null && (value == null || Strings.isBlank(value.toString()))) {
                throw new BusinessException("【" + formFieldBean.getDisplay() + "】字段的值不能为空！");
            }
        }
    }

    public boolean checkInputData(long formId, long viewId, long operationId, Map<String, String> masterNameValues, List<Map<String, String>> slaveNameValues, long id) throws BusinessException {
        // Validates against the published definition only; a missing form returns false instead of
        // throwing.
        FormBean fb = getForm(formId, false);
        if (fb == null) {
            return false;
        }
        StringBuilder errorMsg = new StringBuilder();
        FormAuthViewBean auth = fb.getAuthViewBeanById(operationId);
        String masterError = checkMapInputDate(fb, masterNameValues, auth, id, false);
        // A message already present in the accumulated text is not appended twice, so identical
        // errors from several rows appear once.
        if (Strings.isNotBlank(masterError) && errorMsg.toString().indexOf(masterError) == -1) {
            errorMsg.append(masterError);
        }
        if (slaveNameValues != null) {
            for (Map<String, String> map : slaveNameValues) {
                String error = checkMapInputDate(fb, map, auth, id, true);
                if (Strings.isNotBlank(error) && errorMsg.toString().indexOf(error) == -1) {
                    errorMsg.append(error);
                }
            }
        }
        if (errorMsg.length() > 0) {
            LOGGER.error("校验数据出错:" + errorMsg.toString());
            throw new BusinessException(errorMsg.toString());
        }
        return true;
    }

    // Checks each entry by display name: format, conversion to a stored value, required access,
    // sub-table add permission, byte length for text and digits and scale for decimals. Errors are
    // accumulated as "display + reason;" and unknown display names are ignored.
    private String checkMapInputDate(FormBean fb, Map<String, String> map, FormAuthViewBean auth, long id, boolean isSub) throws BusinessException {
        StringBuilder errorMsg = new StringBuilder();
        if (map != null) {
            Map<String, Object> uniqueMap = new HashMap<String, Object>();
            for (Iterator<String> it = map.keySet().iterator(); it.hasNext();) {
                String display = it.next();
                FormFieldBean ffb = fb.getFieldBeanByDisplay(display);
                String data = map.get(display);
                Object objValue = null;
                if (ffb == null) {
                    continue;
                }
                //格式校验
                String res = FormFieldUtil.checkFormat(ffb.getInputType(), ffb.getFieldType(), data, false);
                if (res != null) {
                    errorMsg.append(display).append(ResourceUtil.getString(res)).append(";");
                    continue;
                }
                //获取保存值
                try {
                	ImpResultBean resultBean = ffb.getValue4Import(data, true);
                	if (null != resultBean) {
                		objValue = resultBean.getResult();
                	}
                } catch (Exception e1) {
                    LOGGER.error("查询表单值导常", e1);
                }
                // A non-blank input that yields no stored value is reported as an import error and
                // not checked further.
                if (objValue == null && Strings.isNotBlank(data)) {
                    errorMsg.append(display).append("导入数据异常").append(";");
                    continue;
                }
                //权限校验
                if (auth != null) {
                    FormAuthViewFieldBean fieldAuth = auth.getFormAuthorizationField(ffb.getName());
                    if (fieldAuth != null
                            && (Enums.FieldAccessType.add.getKey().equalsIgnoreCase(fieldAuth.getAccess()) || Enums.FieldAccessType.edit.getKey().equalsIgnoreCase(fieldAuth.getAccess()))) {
                        // An editable field not marked nullable must have non-blank input.
                        if (!fieldAuth.isNull() && Strings.isBlank(data)) {
                            errorMsg.append(display).append("不可为空").append(";");
                            continue;
                        }
                    }
                    //明细表是否可新增
                    if (isSub) {
                        String tableName = ffb.getOwnerTableName();
                        FormTableBean formTableBean = fb.getTableByTableName(tableName);
                        if (formTableBean != null) {
                            FormAuthorizationTableBean formAuthorizationTableBean = auth.getSubTableAuth(formTableBean.getDisplay());
                            if (formAuthorizationTableBean != null && !formAuthorizationTableBean.isAdd()) {
                                errorMsg.append(display).append("所在的重复表不允许添加;");
                                // A sub table that may not add rows ends the checks for this whole
                                // row with one message.
                                break;
                            }
                        }
                    }
                }
                if (objValue != null) {
                    String strVal = String.valueOf(objValue);
                    int strLength = 0;
                    try {
                        // Length is counted in UTF-8 bytes, so "表单" counts 6 against the field
                        // length, not 2.
                        strLength = strVal.getBytes("UTF-8").length;
                    } catch (UnsupportedEncodingException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                    if (Enums.FieldType.VARCHAR.getKey().equalsIgnoreCase(ffb.getFieldType())) {
                        int fieldLength = Integer.parseInt(ffb.getFieldLength());
                        if (strLength > fieldLength) {
                            errorMsg.append(display).append("-" + strVal + "-").append("数据长度(").append(strLength).append(")超过了表单设置长度(")
                                    .append(fieldLength).append(")");
                            continue;
                        }
                    }
                    if (Enums.FieldType.DECIMAL.getKey().equalsIgnoreCase(ffb.getFieldType())) {
                        // A decimal point does not count toward the length. Example: "123.45"
                        // counts 5; a minus sign still counts.
                        int length = strVal.length();
                        if (strVal.contains(".")) {
                            length--;
                        }
                        int fieldLength = Integer.parseInt(ffb.getFieldLength());
                        if (length > Integer.parseInt(ffb.getFieldLength())) {
                            errorMsg.append(display).append("-" + strVal + "-").append("数据长度(").append(length).append(")超过了表单设置长度(")
                                    .append(fieldLength).append(")");
                            continue;
                        }
                        FormRelation formRelation = ffb.getFormRelation();
                        boolean isRelationEnum = false;
                        if (formRelation != null && FormRelationEnums.ToRelationAttrType.data_relation_multiEnum.getKey() == formRelation.getToRelationAttrType()) {
                            isRelationEnum = true;
                        }
                        // Radio, select and multi-enum relation fields skip the decimal-places
                        // check.
                        if (!FormFieldComEnum.RADIO.getKey().equalsIgnoreCase(ffb.getInputType()) &&
                                !FormFieldComEnum.SELECT.getKey().equalsIgnoreCase(ffb.getInputType()) && !isRelationEnum) {
                            //处理数字小数位数
                            if (!FormFieldUtil.checkNumberDigitLength(ffb, strVal)) {
                                errorMsg.append(display).append("-" + strVal + "-").append("数字小数位不正确应为" + ffb.getDigitNum() + ";");
                            }
                        }
                    }
                }
            }
            if (!isSub && !uniqueMap.isEmpty()) {
                for (String display : uniqueMap.keySet()) {
                    String[] returnFields = { Enums.MasterTableField.id.getKey() };
                    Map<String, Object> valueMap = new HashMap<String, Object>();
                    valueMap.put(fb.getFieldBeanByDisplay(display).getName(), uniqueMap.get(display));
                    FormFieldBean ffb = fb.getFieldBeanByDisplay(display);
                    try {
                        List<Map> reList = cap4FormDataDAO.getValueByMap(returnFields, valueMap, ffb.getOwnerTableName(), "AND");
                        if (reList != null && reList.size() > 0) {
                            String reId = String.valueOf(reList.get(0).get(Enums.MasterTableField.id.getKey()));
                            if (id != Long.valueOf(reId)) {
                                errorMsg.append(display).append("未设置在唯一性数组中或唯一数组中有未设置数据唯一的值!");
                            }
                        } else {
                            if (id != -1) {
                                errorMsg.append(display).append("未设置在唯一性数组中!");
                            }

                        }

                    } catch (Exception e) {
                        errorMsg.append(display).append("查询出现异常" + ffb.getDigitNum() + ";");
                        LOGGER.error("查询出现异常", e);
                        throw new BusinessException("查询出现异常", e);
                    }
                }
            }
        }
        return errorMsg.toString();
    }

    // Returns "pc" and "phone" flags as "1" or "0". With a blank rightId they are read from the
    // HTML content's JSON, and a formRightInfo entry there is returned as is.
    public Map<String, String> getFormDataRightInfo(Long formId, String rightId, CtpContentAll ctpContentAll) throws BusinessException {

        boolean pc = false;
        boolean phone = false;
        if (Strings.isBlank(rightId)) {
            if (ctpContentAll == null || !ctpContentAll.getContentType().equals(MainbodyType.HTML.getKey())) {
                LOGGER.error("getFormRightInfo rightId is blank and content is null or is not html contentType");
            } else {
                Map<String, Object> map = (Map<String, Object>) JSONUtil.parseJSONString(ctpContentAll.getContent());
                if (map.get("formRightInfo") != null) {
                    return (Map<String, String>) map.get("formRightInfo");
                }
                String phoneValue = String.valueOf(Constants.login_sign.phone.value());
                String pcValue = String.valueOf(Constants.login_sign.pc.value());
                // A client type counts only when its sub-map under the login-sign key is
                // non-empty.
                if (map != null && map.get(phoneValue) != null) {
                    Map<String, Object> dataMap = (Map<String, Object>) map.get(phoneValue);
                    phone = !dataMap.isEmpty();
                }
                if (map != null && map.get(pcValue) != null) {
                    Map<String, Object> dataMap = (Map<String, Object>) map.get(pcValue);
                    pc = !dataMap.isEmpty();
                }
            }

        } else {
            FormBean formBean = cap4FormCacheManager.getForm(formId);
            //多个权限以下划线分隔，可带"."前缀
            if (rightId.indexOf("_") > -1 || rightId.indexOf(".") > -1) {
                String[] viewStrs = rightId.split("_");
                for (int i = 0; i < viewStrs.length; i++) {
                    String rightIdStr = viewStrs[i].indexOf(".") > -1 ? viewStrs[i].split("\\.")[1] : viewStrs[i];
                    FormAuthViewBean formAuthViewBean = formBean.getAuthViewBeanById(Long.parseLong(rightIdStr));
                    FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());
                    boolean hasField = formViewBean.hasFields();
                    if (formViewBean.isPhone() && !phone && hasField) {
                        phone = true;
                    }
                    if (formViewBean.isPc() && !pc && hasField) {
                        pc = true;
                    }
                    if (phone && pc) {
                        break;
                    }
                }
            } else {
                // A single right takes the view's phone and pc flags directly, whether or not the
                // view has fields.
                FormAuthViewBean formAuthViewBean = formBean.getAuthViewBeanById(Long.parseLong(rightId));
                FormViewBean formViewBean = formBean.getFormView(formAuthViewBean.getFormViewId());
                phone = formViewBean.isPhone();
                pc = formViewBean.isPc();
            }
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("pc", pc ? "1" : "0");
        map.put("phone", phone ? "1" : "0");
        return map;
    }

    public String getConditionJson(String formula) {
        return FormUtil.getConditionJson(formula);
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public FormTableValueSignDAO getFormTableValueSignDAO() {
        return formTableValueSignDAO;
    }

    public void setFormTableValueSignDAO(FormTableValueSignDAO formTableValueSignDAO) {
        this.formTableValueSignDAO = formTableValueSignDAO;
    }

    public CAP4FormDataDAO getCap4FormDataDAO() {
        return cap4FormDataDAO;
    }

    public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO) {
        this.cap4FormDataDAO = cap4FormDataDAO;
    }

    public CAP4FormDataManager getCap4FormDataManager() {
        return cap4FormDataManager;
    }

    public void setCap4FormDataManager(CAP4FormDataManager cap4FormDataManager) {
        this.cap4FormDataManager = cap4FormDataManager;
    }

    public CAP4FormBindDesignManager getCap4FormBindDesignManager() {
        return cap4FormBindDesignManager;
    }

    public void setCap4FormBindDesignManager(CAP4FormBindDesignManager cap4FormBindDesignManager) {
        this.cap4FormBindDesignManager = cap4FormBindDesignManager;
    }

    public CAP4FormListManager getCap4FormListManager() {
        return cap4FormListManager;
    }

    public void setCap4FormListManager(CAP4FormListManager cap4FormListManager) {
        this.cap4FormListManager = cap4FormListManager;
    }

    public LockManager getLockManager() {
        return lockManager;
    }

    public void setLockManager(LockManager lockManager) {
        this.lockManager = lockManager;
    }

    public void setCtpMainbodyManager(MainbodyManager ctpMainbodyManager) {
        this.ctpMainbodyManager = ctpMainbodyManager;
    }

    public TemplateManager getTemplateManager() {
        return templateManager;
    }

    public void setTemplateManager(TemplateManager templateManager) {
        this.templateManager = templateManager;
    }

    public OnlineManager getOnlineManager() {
        return onlineManager;
    }

    public void setOnlineManager(OnlineManager onlineManager) {
        this.onlineManager = onlineManager;
    }

    public void setCap4FormResourceDAO(CAP4FormResourceDAO cap4FormResourceDAO) {
        this.cap4FormResourceDAO = cap4FormResourceDAO;
    }

    public void setFormulaDAO(FormulaDAO formulaDAO) {
        this.formulaDAO = formulaDAO;
    }

    public void setFormulaConditionDAO(FormulaConditionDAO formulaConditionDAO) {
        this.formulaConditionDAO = formulaConditionDAO;
    }

    public void setFormOwnerDAO(FormOwnerDAO formOwnerDAO) {
        this.formOwnerDAO = formOwnerDAO;
    }

    public void setFormCustomFunctionDAO(FormCustomFunctionDAO formCustomFunctionDAO) {
        this.formCustomFunctionDAO = formCustomFunctionDAO;
    }

    public void setSerialNumberManager(SerialNumberManager serialNumberManager) {
        this.serialNumberManager = serialNumberManager;
    }

    public void setCap4SerialNumberManager(CAP4SerialNumberManager cap4SerialNumberManager) {
        this.cap4SerialNumberManager = cap4SerialNumberManager;
    }

    public CAP4FormCustomFunctionManager getCap4FormCustomFunctionManager() {
        return cap4FormCustomFunctionManager;
    }

    public void setCap4FormCustomFunctionManager(CAP4FormCustomFunctionManager cap4FormCustomFunctionManager) {
        this.cap4FormCustomFunctionManager = cap4FormCustomFunctionManager;
    }

    public void setEnumBindManager(EnumBindManager enumBindManager) {
        this.enumBindManager = enumBindManager;
    }

    public void setCap4FormDefinitionDAO(CAP4FormDefinitionDAO cap4FormDefinitionDAO) {
        this.cap4FormDefinitionDAO = cap4FormDefinitionDAO;
    }

    public void setFormAuthModuleDAO(FormAuthModuleDAO formAuthModuleDAO) {
        this.formAuthModuleDAO = formAuthModuleDAO;
    }

    public void setEnumManagerNew(EnumManager enumManagerNew) {
        this.enumManagerNew = enumManagerNew;
    }

    public void setRelationDAO(FormRelationDAO formRelationDAO) {
        this.formRelationDAO = formRelationDAO;
    }

    public void setPrivilegeMenuManager(PrivilegeMenuManager privilegeMenuManager) {
        this.privilegeMenuManager = privilegeMenuManager;
    }

    public void setPortalApi(PortalApi portalApi) {
        this.portalApi = portalApi;
    }

    public void setCap4FormDesignManager(CAP4FormDesignManager cap4FormDesignManager) {
        this.cap4FormDesignManager = cap4FormDesignManager;
    }

    public void setSeeyonreportApi(SeeyonreportApi seeyonreportApi) {
        this.seeyonreportApi = seeyonreportApi;
    }

    public ICAP4MagicManager getCap4MagicManager() {
        return cap4MagicManager;
    }

    public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
        this.cap4MagicManager = cap4MagicManager;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }
    

}
