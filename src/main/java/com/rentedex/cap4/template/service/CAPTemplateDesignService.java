/*
 * Backs the design screens for business templates: it lists an application's flow and non-flow
 * forms with their assigned template styles, reads and edits templates, their columns and the data
 * nodes (elements) inside them, stores per-path field selections and saves template authorization.
 * Each public method takes a parameter map of mostly string values, validates it, calls the
 * injected managers and answers with a map holding a code and a message, plus data on success. The
 * codes set directly here are 1000 success, 1001 missing or rejected parameter, 1003 error, 1004
 * nothing found and 1201 no authorization. Three write paths finish by asking the template manager
 * to rewrite template configuration once their update succeeds. No state is kept between calls
 * beyond the injected managers.
 */
package com.rentedex.cap4.template.service;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.business.FormAppBO;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.bo.CAPBusinessConfigBO;
import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.bo.CAPBusinessOrgBO;
import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.manager.CAPBusinessConfigManager;
import com.rentedex.cap4.template.manager.CAPBusinessElementManager;
import com.rentedex.cap4.template.manager.CAPBusinessManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateOrgManager;
import com.rentedex.cap4.template.po.CAPBusinessColumn;
import com.rentedex.cap4.template.po.CAPBusinessElement;
import com.rentedex.cap4.template.po.CAPBusinessTemplate;
import com.rentedex.cap4.template.util.CAPParamUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.taglibs.functions.Functions;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Relies on the inherited fastReturnQueryResult to turn a boolean outcome into the reply map. All
 * collaborators except the logger are injected through the setters at the end of the class and are
 * used without null checks, so they must be set before any public method is called.
 */
public class CAPTemplateDesignService extends AbstractCAPTemplateDesignService {

    private static final Log logger = CtpLogFactory.getLog(CAPTemplateDesignService.class);

    /**
     * Used here solely for owner authorization checks (checkBizOwnerAuth4Template), either for one
     * application id or for a collection of them; a false answer makes the calling method reply
     * 1201 before anything is persisted or returned as data.
     */
    private CAPBusinessManager capBusinessManager;
    /** 流程模板管理 */
    private CAPBusinessTemplateManager capBusinessTemplateManager;
    /** 组织架构管理 */
    private CAPBusinessTemplateOrgManager capBusinessTemplateOrgManager;
    /** 模板节点数据管理 */
    private CAPBusinessElementManager capBusinessElementManager;
    /** 模板栏目管理 */
    private CAPBusinessColumnManager capBusinessColumnManager;
    /** 节点字段映射规则管理 */
    private CAPBusinessConfigManager capBusinessConfigManager;
    /** 业务管理之表单应用管理 */
    private BusinessManager businessManager4;
    /** 表单缓存管理 */
    private CAP4FormCacheManager cap4FormCacheManager;

    /**
     * Fixed reply messages: MESSAGE2 is returned when multiUpdateColumnSingleField finds no
     * columns, MESSAGE12 when the application's form list is null, MESSAGE16 when a required data
     * list is missing, and MESSAGE_QUERY_ERROR when a column update fails.
     */
    private static final String MESSAGE2 = "the param goodId is null!!!";
    private static final String MESSAGE12 = "the buss not app!!!";
    private static final String MESSAGE16 = "the param data is null!!!";
    private static final String MESSAGE_QUERY_ERROR = "query error!!! ";
    /**
     * String flags written into the isConfig and canConfigWait entries: CODE_1 means the path has
     * configured fields or may be configured, CODE_0 the opposite. They are stored as text, not as
     * numbers or booleans.
     */
    private static final String CODE_0 = "0";
    private static final String CODE_1 = "1";
    // 默认样式
    private static final String DEFAULT_STYLE = "默认样式";
    // 审批事项
    private static final String FLOW_ALL_NAME = "审批事项";
    // 应用内所有表单
    private static final String APP_ALL_FORMS = "应用内所有表单";

    /**
     * Keys shared by request parameters and reply maps. Changing a value renames the key
     * everywhere the constant is used, but not where the same key is written as a literal, such as
     * the comparator's columnName or the templateId and bizId entries.
     */
    private static final String ID = "id";
    private static final String SORT = "sort";
    private static final String CLIENT = "client";
    private static final String TEMPLATE_TYPE_NAME = "templateTypeName";
    private static final String AUTH = "auth";
    private static final String COLUMN_NAME = "columnName";
    private static final String COLUMN_ID = "columnId";
    private static final String TEMPLATE_NAME = "templateName";
    private static final String SOURCE_PACKAGE = "sourcePackage";
    private static final String IS_CONFIG = "isConfig";
    private static final String TEMPLATE = "template";
    private static final String ORG_TYPE = "orgType";
    private static final String ORG_ID = "orgId";
    /**
     * Prefix for per-client keys in the classified element list; the client value is appended
     * directly, so a client of "1" yields the key configTypes1.
     */
    private static final String CONFIG_TYPES = "configTypes";
    private static final String MOBILE = "mobile";
    private static final String PC = "pc";
    private static final String FORM_ID = "formId";
    private static final String FORM_NAME = "formName";
    private static final String PATH_ID = "pathId";
    private static final String FLOW = "flow";
    private static final String UN_FLOW = "unflow";
    private static final String CAN_CONFIG_WAIT = "canConfigWait";
    private static final String DISPLAY = "display";
    private static final String FORM_FIELDS = "formFields";
    private static final String CONFIGED_FIELDS = "configedFields";
    private static final String FIELD_DISPLAY = "fieldDisplay";
    private static final String FIELD_NAME = "fieldName";
    private static final String TEMPLATE_IDS = "templateIds";

    /**
     * 更新模板文件
     */
    @Override
    public Map<String, Object> autoUpdateTemplate() {
        // The result of updateTemplateFile is not inspected; the reply is always built from a
        // literal true and a null result map, so its content comes wholly from the inherited
        // helper.
        capBusinessTemplateManager.updateTemplateFile(true);
        return fastReturnQueryResult(true, null);
    }

    /***
     * 自动规则匹配数据节点
     * params ：[{
     *     "bizId": "111111111111",
     *     "templateIds": ["111111111111,22222222222"]
     * } ]
     */
    @Override
    public Map<String, Object> autoMatchElementData(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        // bizId must arrive as a String: another type fails the cast with ClassCastException and
        // non-digits fail Long.valueOf with NumberFormatException; neither is caught, so both
        // reach the caller.
        Long bizId = params.get("bizId") != null ? Long.valueOf((String) params.get("bizId")) : null;
        List<Long> templateIds = CAPParamUtil.convertParamListStringToLong(params, TEMPLATE_IDS);

        // Both inputs are required; otherwise the reply is 1001 and the element manager is never
        // called.
        if (!Strings.isEmpty(templateIds) && bizId != null) {
            boolean execResult = false;
            try {
                // Matching is done by the element manager for the given templates; a
                // BusinessException is logged and swallowed, leaving execResult false so the reply
                // reports failure instead of throwing.
                execResult = capBusinessElementManager.autoMatchElementData(bizId, templateIds);

            } catch (BusinessException e) {
                logger.error(e);
            }

            // On this branch result is still empty when handed to the inherited helper.
            return fastReturnQueryResult(execResult, result);
        } else {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "templateIds or bizId"));
            return result;
        }
    }

    /***
     * 保存数据节点名称
     * params ：[{
     *     id:'',
     *     name:'',
     *     templateId:''
     * }]
     */
    @Override
    public Map<String, Object> saveElementName(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Each entry carries id, name and templateId as strings; a missing id or templateId
        // reaches Long.valueOf as null and throws NumberFormatException in the loop below, before
        // any lookup.
        List<Map> data = CAPParamUtil.getParamsListByKey(params, "data");
        if (Strings.isEmpty(data)) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "data"));
            return result;
        }
        // id2InputMap lets the loaded elements be matched back to their input entry by id. If the
        // same id appears twice, the later entry's name wins, while elementIds keeps both copies.
        Map<Long, Map<String, Object>> id2InputMap = new HashMap<Long, Map<String, Object>>();
        List<Long> elementIds = new ArrayList<Long>();
        // Template ids are gathered one per entry, duplicates included, and are used only after a
        // successful update to rewrite those templates' configuration.
        List<Long> templateIds = new ArrayList<Long>();
        for (Map<String, Object> map : data) {
            Long elementId = Long.valueOf((String) map.get("id"));
            elementIds.add(elementId);
            templateIds.add(Long.valueOf((String) map.get("templateId")));
            id2InputMap.put(elementId, map);
        }

        boolean queryResult = false;
        try {
            List<CAPBusinessElement> capBusinessElements = capBusinessElementManager
                    .getCAPBusinessElementsByElementIds(elementIds);
            // When none of the ids resolve to stored elements the method stops with 1004 and
            // nothing is written.
            if (Strings.isEmpty(capBusinessElements)) {
                result.put("code", "1004");
                result.put("message", "the data is null!!!");
                return result;
            }

            for (CAPBusinessElement element : capBusinessElements) {
                // An element with no input entry keeps its old name but is still part of the batch
                // update.
                Map<String, Object> map = id2InputMap.get(element.getId());
                if (map == null) {
                    continue;
                }
                element.setName((String) map.get("name"));
            }
            // A BusinessException from either manager call is logged below and leaves queryResult
            // false.
            queryResult = capBusinessElementManager.updateCAPBusinessElements(capBusinessElements);

        } catch (BusinessException e1) {
            logger.error(e1);
        }

        // The rewrite runs only after a successful update, so a failed or thrown update leaves
        // template configuration as it was. Example: data [{id:"5", name:"Sales", templateId:"9"}]
        // renames element 5 and then rewrites template 9.
        if (queryResult) {
            capBusinessTemplateManager.rewriteTemplateConfig(templateIds, true, true);
        }
        return fastReturnQueryResult(queryResult, result);
    }

    /***
     * 数据清除
     * params data['111111111','22222222222222']
     */
    @Override
    public Map<String, Object> clearElementDataConfig(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();

        // data is a list of element id strings; a null or empty list is answered with 1001.
        List<Long> elementsId = CAPParamUtil.convertParamListStringToLong(params, "data");

        if (elementsId == null || elementsId.size() == 0) {
            result.put("code", "1001");
            result.put("message", MESSAGE16);
            return result;
        } else {
            boolean queryResult = false;
            try {
                List<CAPBusinessElement> capBusinessElements = capBusinessElementManager
                        .getCAPBusinessElementsByElementIds(elementsId);
                // Ids that match no stored element give 1004 without any write.
                if (Strings.isEmpty(capBusinessElements)) {
                    result.put("code", "1004");
                    result.put("message", "the data is null!!!");
                    return result;
                }

                List<Long> cacheColumnIds = new ArrayList<Long>();
                for (CAPBusinessElement capBusinessElement : capBusinessElements) {
                    if (!cacheColumnIds.contains(capBusinessElement.getColumnId())) {
                        cacheColumnIds.add(capBusinessElement.getColumnId());
                    }
                    // Clearing sets dataInfo to null, dropping whatever multiSaveElementConfigType
                    // stored there; names and columns are untouched.
                    capBusinessElement.setDataInfo(null);
                }
                // Unlike saveElementName, no template configuration rewrite follows this update.
                queryResult = capBusinessElementManager.updateCAPBusinessElements(capBusinessElements);

            } catch (BusinessException e) {
                logger.error(e);
            }
            return fastReturnQueryResult(queryResult, result);
        }
    }

    /***
     * 保存流程栏目配置
     * params [{'pathId':'11111111111','data':[{
     *     fieldName:"formmain",
     *     fieldDisplay = "表单名称",
     *     alias:"申报人年龄"
     * }]}]
     */
    @Override
    public Map<String, Object> saveFlowFieldConfig(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();

        // pathId must be numeric text; the checks below run in order, so a missing pathId is
        // reported before a missing data list.
        Long pathId = params.get(PATH_ID) != null ? Long.valueOf((String) params.get(PATH_ID)) : null;
        List configFields = CAPParamUtil.getParamsListByKey(params, "data");
        if (pathId == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", PATH_ID));
            return result;
        }

        // Only a null list is rejected; an empty list passes and is stored, replacing any earlier
        // field selection with none.
        if (configFields == null) {
            result.put("code", "1001");
            result.put("message", MESSAGE16);
            return result;
        }

        // Saving is an upsert keyed by pathId: one config record per path, created on the first
        // save and updated afterwards.
        CAPBusinessConfigBO capBusinessConfigBO = capBusinessConfigManager.getCAPBusinessConfigBOByPathId(pathId);
        // The current user id is stored as text in the member fields.
        String userId = String.valueOf(AppContext.currentUserId());
        boolean queryResult = false;
        if (capBusinessConfigBO == null) {
            // A new record's dataInfo holds only the configedFields entry.
            Map<String, Object> dataInfo = new HashMap<String, Object>();
            dataInfo.put(CONFIGED_FIELDS, configFields);

            capBusinessConfigBO = new CAPBusinessConfigBO();
            capBusinessConfigBO.setCreateMemberId(userId);
            capBusinessConfigBO.setModifyMemberId(userId);
            capBusinessConfigBO.setDataInfo(dataInfo);
            capBusinessConfigBO.setPathId(String.valueOf(pathId));
            // The record id is a fresh longUUID rendered as text, like pathId.
            capBusinessConfigBO.setId(String.valueOf(UUIDLong.longUUID()));

            queryResult = capBusinessConfigManager.insertCAPBusinessConfigBO(capBusinessConfigBO);
        } else {
            // Existing dataInfo keys other than configedFields are kept; a null dataInfo is
            // replaced by an empty map before the field list is put in.
            Map<String, Object> dataInfo = capBusinessConfigBO.getDataInfo();
            dataInfo = dataInfo == null ? new HashMap<String, Object>() : dataInfo;
            dataInfo.put(CONFIGED_FIELDS, configFields);

            capBusinessConfigBO.setModifyMemberId(userId);
            capBusinessConfigBO.setDataInfo(dataInfo);
            queryResult = capBusinessConfigManager.updateCAPBusinessConfigBO(capBusinessConfigBO);
        }
        return fastReturnQueryResult(queryResult, result);
    }

    /***
     * 获取流程栏目配置信息
     * params [{'pathId':'11111111111', "formId":""}]
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getFlowFieldConfig(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();

        // Both formId and pathId are required: the form supplies the available fields and the path
        // supplies the saved selection.
        Long formId = params.get(FORM_ID) != null ? Long.valueOf((String) params.get(FORM_ID)) : null;
        Long pathId = params.get(PATH_ID) != null ? Long.valueOf((String) params.get(PATH_ID)) : null;
        if (pathId == null || formId == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "pathId or formId"));
            return result;
        }
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        // The saved config may be absent, in which case configedFields stays the empty list
        // created below and every field is flagged 0.
        CAPBusinessConfigBO capBusinessConfigBO = capBusinessConfigManager.getCAPBusinessConfigBOByPathId(pathId);
        List<Map<String, Object>> configedFields = new ArrayList<Map<String, Object>>();

        // configedFieldsObject indexes saved entries by fieldName so each form field can be looked
        // up; with duplicate names the later entry wins.
        Map<String, Object> configedFieldsObject = new HashMap<String, Object>();
        if (capBusinessConfigBO != null) {
            configedFields = capBusinessConfigBO.getConfigedFields();
            for (Map<String, Object> obj : configedFields) {
                configedFieldsObject.put(CAPParamUtil.getString(obj, FIELD_NAME), obj);
            }
        }

        List<FormFieldBean> formFieldBeans = formBean.getAllFieldBeans();
        List formFieldArray = new ArrayList<>();
        List<String> ignoreFields = getFlowFieldIgnoreFields();
        for (FormFieldBean formFieldBean : formFieldBeans) {
            // Only fields whose isMasterField is true are offered, minus those whose input type is
            // in the ignore list.
            if (formFieldBean.isMasterField() && !ignoreFields.contains(formFieldBean.getInputType())) {
                Map<String, Object> jsonObject = new HashMap<String, Object>();

                jsonObject.put(FIELD_NAME, formFieldBean.getName());
                jsonObject.put(DISPLAY, formFieldBean.getDisplay());
                Map<String, Object> configedField = (Map<String, Object>) configedFieldsObject
                        .get(formFieldBean.getName());
                // isConfig is "1" when a saved entry exists under this field name, else "0".
                jsonObject.put(IS_CONFIG, configedField != null ? CODE_1 : CODE_0);
                if (configedField != null) {
                    // The saved entry's fieldDisplay is overwritten with the form's current
                    // display, so renamed fields show their new label; this method does not write
                    // it back. Example: saved {fieldName:"field1", fieldDisplay:"Age",
                    // alias:"Applicant age"} with form display "Age of applicant" returns that
                    // entry with fieldDisplay "Age of applicant".
                    configedField.put(FIELD_DISPLAY, formFieldBean.getDisplay());
                }
                formFieldArray.add(jsonObject);
            }
        }

        Map<String, Object> data = new HashMap<String, Object>();
        data.put(FORM_FIELDS, formFieldArray);

        // Saved entries whose field no longer passes the filter above are still returned, keeping
        // the fieldDisplay they were saved with.
        data.put(CONFIGED_FIELDS, configedFields);

        result.put("code", "1000");
        result.put("message", "the operation is success!");
        result.put("data", data);
        return result;
    }

    /**
     * Input-type keys of attachment, image, document and map fields, which getFlowFieldConfig
     * leaves out of the selectable fields; a new list is built on every call.
     */
    private List<String> getFlowFieldIgnoreFields() {
        List<String> list = new ArrayList<String>();
        list.add(FormFieldComEnum.EXTEND_ATTACHMENT.getKey());
        list.add(FormFieldComEnum.EXTEND_IMAGE.getKey());
        list.add(FormFieldComEnum.EXTEND_DOCUMENT.getKey());
        list.add(FormFieldComEnum.MAP_LOCATE.getKey());
        list.add(FormFieldComEnum.MAP_MARKED.getKey());
        list.add(FormFieldComEnum.MAP_PHOTO.getKey());
        return list;
    }

    /***
     * 应用下的流程与无流程模板列表
     * params [{'bizId':'11111111111'}]
     */
    @Override
    public Map<String, Object> getUnflowAndFlowTemplates(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        // bizId is the application id; a missing one gives 1001 and a failed owner check 1201,
        // both before any form is read.
        Long bizId = params.get("bizId") != null ? Long.valueOf((String) params.get("bizId")) : null;
        if (bizId == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "bizId"));
            return result;
        }

        if (!capBusinessManager.checkBizOwnerAuth4Template(bizId)) {
            result.put("code", "1201");
            result.put("message", "this user is no auth");
            return result;
        }

        try {
            // A null form list is answered with 1003; an empty list still succeeds with just the
            // synthetic flow entry and an empty unflow list.
            List<FormAppBO> formAppBOS = businessManager4.getFormListByBizId(bizId);

            if (formAppBOS == null) {
                result.put("code", "1003");
                result.put("message", MESSAGE12);
                return result;
            }

            List<Map<String, Object>> unFlowList = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> flowList = new ArrayList<Map<String, Object>>();

            // 审批事项的所有模板，未配置模板时走默认模板。
            Map<String, Object> flowAll = new HashMap<String, Object>();
            // This first flow entry stands for all approval items of the application: its pathId
            // and formId are both the bizId, it starts with default styles on both clients,
            // canConfigWait is 0 and it starts without an isConfig key.
            flowAll.put("name", FLOW_ALL_NAME);
            flowAll.put(PATH_ID, String.valueOf(bizId));
            flowAll.put("templateType", String.valueOf(CAPBusinessEnum.TemplateType.TP_FLOW.getType()));
            flowAll.put(TEMPLATE_TYPE_NAME, CAPBusinessEnum.TemplateType.TP_FLOW.getName());
            flowAll.put(FORM_ID, String.valueOf(bizId));
            flowAll.put(FORM_NAME, APP_ALL_FORMS);
            flowAll.put(MOBILE, (getCAPBusinessTemplateJSONForFlowOrUnFlow(null)));
            flowAll.put(PC, (getCAPBusinessTemplateJSONForFlowOrUnFlow(null)));
            flowAll.put(CAN_CONFIG_WAIT, CODE_0);
            flowList.add(flowAll);

            // Collects the ids of listed flow forms only; they drive the config lookup below, and
            // the synthetic entry's bizId is not added.
            Set<Long> flowPathIds = new HashSet<Long>();
            for (FormAppBO formAppBO : formAppBOS) {
                // Forms whose source type is neither the non-flow nor the process key are left out
                // of both lists.
                if (Enums.FormType.unFlowForm.getKey() == formAppBO.getSourceType()) {
                    // A form missing from the cache is logged and skipped, so it appears in
                    // neither list.
                    FormBean formBean = cap4FormCacheManager.getForm(formAppBO.getFormAppmainId());
                    if (formBean != null) {
                        // Non-flow entries carry default styles but no canConfigWait or isConfig
                        // key.
                        Map<String, Object> jsonObject = new HashMap<String, Object>();
                        jsonObject.put("name", formAppBO.getName());
                        jsonObject.put(PATH_ID, String.valueOf(formAppBO.getId()));
                        jsonObject.put("templateType", String.valueOf(CAPBusinessEnum.TemplateType.TP_UNFLOW.getType()));
                        jsonObject.put(TEMPLATE_TYPE_NAME, CAPBusinessEnum.TemplateType.TP_UNFLOW.getName());
                        jsonObject.put(FORM_ID, String.valueOf(formAppBO.getFormAppmainId()));
                        jsonObject.put(FORM_NAME, formBean.getFormName());
                        jsonObject.put(MOBILE, (getCAPBusinessTemplateJSONForFlowOrUnFlow(null)));
                        jsonObject.put(PC, (getCAPBusinessTemplateJSONForFlowOrUnFlow(null)));
                        unFlowList.add(jsonObject);

                    } else {
                        logger.error("getUnflowAndFlowTemplates is formBean null , unflow , bizId is  " + bizId
                                + " , formId is " + formAppBO.getFormAppmainId());
                    }
                } else if (Enums.FormType.processesForm.getKey() == formAppBO.getSourceType()) {
                    FormBean formBean = cap4FormCacheManager.getForm(formAppBO.getFormAppmainId());
                    if (formBean != null) {
                        flowPathIds.add(Long.valueOf(formAppBO.getId()));
                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("name", formAppBO.getName());
                        map.put(PATH_ID, String.valueOf(formAppBO.getId()));
                        map.put("templateType", String.valueOf(CAPBusinessEnum.TemplateType.TP_FLOW.getType()));
                        map.put(TEMPLATE_TYPE_NAME, CAPBusinessEnum.TemplateType.TP_FLOW.getName());
                        map.put(FORM_ID, String.valueOf(formAppBO.getFormAppmainId()));
                        map.put(FORM_NAME, formBean.getFormName());
                        map.put(MOBILE, (getCAPBusinessTemplateJSONForFlowOrUnFlow(null)));
                        map.put(PC, (getCAPBusinessTemplateJSONForFlowOrUnFlow(null)));
                        // Flow form entries may be configured and start with isConfig 0 until a
                        // saved config says otherwise.
                        map.put(CAN_CONFIG_WAIT, CODE_1);
                        map.put(IS_CONFIG, CODE_0);
                        flowList.add(map);
                    } else {
                        logger.error("getUnflowAndFlowTemplates is formBean null , flow , bizId is  " + bizId
                                + " , formId is " + formAppBO.getFormAppmainId());
                    }
                }

            }

            // Custom templates of the application replace the default style maps in the matching
            // entries.
            List<CAPBusinessTemplateBO> capBusinessTemplateBOList = capBusinessTemplateManager
                    .getCAPBusinessTemplatesByBizId(bizId);
            if (capBusinessTemplateBOList != null && capBusinessTemplateBOList.size() > 0) {
                // Matching is by pathId and template type, so a flow template whose pathId equals
                // the bizId lands on the synthetic entry.
                addCAPBusinessCustomTemplate(flowList, capBusinessTemplateBOList,
                        CAPBusinessEnum.TemplateType.TP_FLOW.getType());
                addCAPBusinessCustomTemplate(unFlowList, capBusinessTemplateBOList,
                        CAPBusinessEnum.TemplateType.TP_UNFLOW.getType());
            }
            if (!flowPathIds.isEmpty()) {
                List<CAPBusinessConfigBO> capBusinessConfigBOS = capBusinessConfigManager
                        .getCAPBusinessConfigBOsByPathIds(flowPathIds);
                if (capBusinessConfigBOS != null && !capBusinessConfigBOS.isEmpty()) {
                    Map<String, String> pathIdToConfiged = new HashMap<String, String>();
                    for (CAPBusinessConfigBO capBusinessConfigBO : capBusinessConfigBOS) {
                        // A path counts as configured only if its saved field list is non-empty;
                        // an empty saved list maps to 0. Example: path 7 with two saved fields
                        // gets isConfig 1.
                        if (capBusinessConfigBO.getConfigedFields().size() > 0) {
                            pathIdToConfiged.put(capBusinessConfigBO.getPathId(), CODE_1);
                        } else {
                            pathIdToConfiged.put(capBusinessConfigBO.getPathId(), CODE_0);
                        }
                    }
                    for (Map<String, Object> map : flowList) {
                        // Entry path ids are held as text, so the lookup converts them to text as
                        // well; entries without a saved config keep their current isConfig value
                        // or none.
                        String configed = pathIdToConfiged.get(String.valueOf(map.get(PATH_ID)));
                        if (configed != null) {
                            map.put(IS_CONFIG, configed);
                        }
                    }
                }
            }

            Map<String, Object> data = new HashMap<String, Object>();
            data.put(UN_FLOW, unFlowList);
            data.put(FLOW, flowList);

            result.put("code", "1000");
            result.put("message", "the operation is success!");
            result.put("data", data);
        } catch (BusinessException e) {
            logger.error(e);
            result.put("code", "1003");
            result.put("message", "query error!!! ");
        }

        return result;
    }

    /**
     * For every entry, each template with the same pathId and the given type overwrites the
     * entry's mobile or pc map; a client equal to the mobile platform type goes to mobile and any
     * other client to pc. If several templates match the same entry and client, the one later in
     * capBusinessTemplateBOList wins. Entries are changed in place.
     */
    private void addCAPBusinessCustomTemplate(List list, List<CAPBusinessTemplateBO> capBusinessTemplateBOList,
                                              Integer type) {
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Map<String, Object> map = (Map<String, Object>) iterator.next();
            for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOList) {
                if (capBusinessTemplateBO.getPathId().equals(CAPParamUtil.getString(map, PATH_ID))
                        && String.valueOf(type).equals(capBusinessTemplateBO.getTemplateType())) {
                    String client = capBusinessTemplateBO.getClient()
                            .equals(String.valueOf(CAPBusinessEnum.Platform.MOBILE.getType())) ? MOBILE : PC;

                    map.put(client, getCAPBusinessTemplateJSONForFlowOrUnFlow(capBusinessTemplateBO));
                }
            }
        }
    }

    /**
     * With no template the map holds only the default style name under goodName; otherwise it
     * gives id, name, goodName and goodId as text, with goodName falling back to the template name
     * when blank. Example: name "Blue" and goodName "" give goodName "Blue".
     */
    private static Map<String, Object> getCAPBusinessTemplateJSONForFlowOrUnFlow(
            CAPBusinessTemplateBO capBusinessTemplateBO) {
        Map<String, Object> boObject = new HashMap<String, Object>();
        if (capBusinessTemplateBO == null) {
            boObject.put("goodName", DEFAULT_STYLE);
        } else {
            boObject.put(ID, String.valueOf(capBusinessTemplateBO.getId()));
            boObject.put("name", capBusinessTemplateBO.getName());
            boObject.put("goodName", Strings.isBlank(capBusinessTemplateBO.getGoodName())
                    ? capBusinessTemplateBO.getName() : capBusinessTemplateBO.getGoodName());
            boObject.put("goodId", String.valueOf(capBusinessTemplateBO.getGoodId()));
        }
        return boObject;
    }

    /***
     * 批量保存节点类型映射信息
     * [{“elementIds”:[""],info:{"所使用的模板皮肤ID": {templateId:'',columnId:'',name:'',templateName:'',goodName:''}}}]
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> multiSaveElementConfigType(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        // info is expected to be a Map; another type fails this cast with ClassCastException.
        Map info = (Map) params.get("info");
        List<Long> elementsId = CAPParamUtil.convertParamListStringToLong(params, "elementIds");

        // Both info and a non-empty id list are required, else 1001.
        if (info != null && !Strings.isEmpty(elementsId)) {
            boolean queryResult = false;
            try {
                List<CAPBusinessElement> capBusinessElements = capBusinessElementManager
                        .getCAPBusinessElementsByElementIds(elementsId);
                // Only a null element list gives 1004; an empty one reaches the update with
                // nothing to change.
                if (capBusinessElements == null) {
                    result.put("code", "1004");
                    result.put("message", "the data is null!!!");
                    return result;
                }
                Map<String, Object> jsonObject = new HashMap<String, Object>();
                // info is copied key by key into a new map, each key turned into its String form,
                // before serializing.
                Iterator it = info.keySet().iterator();

                while (it.hasNext()) {
                    String key = it.next().toString();
                    jsonObject.put(key, info.get(key));
                }

                List<Long> cacheColumnIds = new ArrayList<Long>();
                for (CAPBusinessElement capBusinessElement : capBusinessElements) {
                    if (!cacheColumnIds.contains(capBusinessElement.getColumnId())) {
                        cacheColumnIds.add(capBusinessElement.getColumnId());
                    }
                    // Every selected element gets the same JSON text, replacing its previous
                    // dataInfo whole; clearElementDataConfig undoes this by setting it to null.
                    capBusinessElement.setDataInfo(JSONUtil.toJSONString(jsonObject));
                }
                // No template configuration rewrite follows, and a BusinessException is logged
                // with queryResult left false.
                queryResult = capBusinessElementManager.updateCAPBusinessElements(capBusinessElements);
            } catch (BusinessException e) {
                logger.error(e);
            }
            return fastReturnQueryResult(queryResult, result);
        } else {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "info or elementIds"));
            return result;
        }
    }

    /***
     * 获取节点已经配置的类型信息
     * {bizId:'',type:'',client;''}
     * 返回：[{id:模板id：sort:模板排序号}]
     */
    @Override
    public Map<String, Object> getElementConfigTypes(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        Long bizId = params.get("bizId") != null ? Long.valueOf((String) params.get("bizId")) : null;
        // type and client must be numeric text; client is optional and is passed on as null when
        // absent, leaving its handling to the element manager.
        Integer type = params.get("type") != null ? Integer.valueOf((String) params.get("type")) : null;
        Integer client = params.get(CLIENT) != null ? Integer.valueOf((String) params.get(CLIENT)) : null;

        if (bizId == null || type == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "bizId or type"));
            return result;
        } else {
            List jsonArray = null;
            try {
                // The manager's list is returned as data unchanged; on BusinessException the reply
                // is 1003 naming getCAPBusinessDataIds.
                jsonArray = capBusinessElementManager.getCAPBusinessDataIds(bizId, type, client);
            } catch (BusinessException e) {
                logger.error(e);
                result.put("code", "1003");
                result.put("message", "method {METHOD} error!!! ".replace("{METHOD}", "getCAPBusinessDataIds"));
                return result;
            }
            result.put("code", "1000");
            result.put("message", "the operation is success!");
            result.put("data", jsonArray);
            return result;
        }
    }

    /***
     * 获取模版里的所有数据节点
     * 通过模板ID来获取，未指定模板时取应用下的全部模板
     * 参数：
     * {templateIds:[''], bizId:''}
     */
    public Map<String, Object> getElements(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<Long> templateIds = CAPParamUtil.convertParamListStringToLong(params, TEMPLATE_IDS);

        // bizId is required even when templates are chosen by id, because the classified result
        // looks up configured types per application.
        Long bizId = CAPParamUtil.getLong(params, "bizId");
        if (bizId == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "bizId"));
            return result;
        }
        List<CAPBusinessTemplateBO> capBusinessTemplateBOList = null;
        // Given templateIds select exactly those templates, with no filter by bizId; otherwise
        // every template of the application is loaded.
        if (Strings.isNotEmpty(templateIds)) {
            capBusinessTemplateBOList = capBusinessTemplateManager.getCAPBusinessTemplateBOsByIds(templateIds);
        } else {
            // 未指定模板时按应用加载全部模板
            capBusinessTemplateBOList = capBusinessTemplateManager.getCAPBusinessTemplatesByBizId(bizId);
        }
        // No templates found leads to 1004.
        if (Strings.isEmpty(capBusinessTemplateBOList)) {
            result.put("code", "1004");
            result.put("message", "the data is null!!!");
            return result;
        }
        try {
            // Unlike getElementsByTemplateIds, this returns elements grouped by type and sorted
            // within each group.
            List jsonDataArray = getClassifyElementsByCAPBusinessTemplateBOList(bizId, capBusinessTemplateBOList);
            result.put("code", "1000");
            result.put("message", "the operation is success!");
            result.put("data", jsonDataArray);
        } catch (BusinessException e) {
            logger.error(e);
            result.put("code", "1003");
            result.put("message", e.getMessage());
        }
        return result;
    }

    /***
     * 获取模版里的所有数据节点
     * 通过模板ID来获取
     * 参数：
     * {templateIds:['']}
     */
    @Override
    public Map<String, Object> getElementsByTemplateIds(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<Long> templateIds = CAPParamUtil.convertParamListStringToLong(params, TEMPLATE_IDS);
        if (Strings.isEmpty(templateIds)) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", TEMPLATE_IDS));

            return result;
        }
        try {
            List<CAPBusinessTemplateBO> capBusinessTemplateBOList = capBusinessTemplateManager
                    .getCAPBusinessTemplateBOsByIds(templateIds);
            // The result is a flat element list in template, column, element order as the managers
            // return them, with no grouping or sorting.
            List<Map<String, Object>> jsonDataArray = getElementsByCAPBusinessTemplateBOList(
                    capBusinessTemplateBOList);
            result.put("code", "1000");
            result.put("message", "the operation is success!");
            result.put("data", jsonDataArray);
        } catch (BusinessException e) {
            // The parameter map is logged with the exception, and the exception message becomes
            // the reply message.
            logger.error("getElementsByTemplateIds BusinessException, params=" + params.toString(), e);
            result.put("code", "1003");
            result.put("message", e.getMessage());
        }

        return result;
    }

    /***
     * 获取模版里的所有数据节点
     * 通过应用ID来获取
     * 参数：
     * {bizId:''}
     */
    @Override
    public Map<String, Object> getElementsByBizId(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        Long bizId = null;
        if (params.get("bizId") != null) {
            // bizId goes through String.valueOf first, so a Number works here as well as a String,
            // unlike the direct casts in other methods.
            bizId = Long.valueOf(String.valueOf(params.get("bizId")));
        }
        if (bizId == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "bizId"));

            return result;
        }
        try {
            // An application without templates yields 1000 with an empty list rather than 1004.
            List<CAPBusinessTemplateBO> capBusinessTemplateBOList = capBusinessTemplateManager
                    .getCAPBusinessTemplatesByBizId(bizId);
            List<Map<String, Object>> jsonDataArray = getElementsByCAPBusinessTemplateBOList(
                    capBusinessTemplateBOList);
            result.put("code", "1000");
            result.put("message", "the operation is success!");
            result.put("data", jsonDataArray);
        } catch (BusinessException e) {
            logger.error(e);
            result.put("code", "1003");
            result.put("message", e.getMessage());
        }

        return result;
    }

    /**
     * 数据节点类型的显示顺序
     */
    private List<CAPBusinessEnum.ColumnType> getAllElementTypeSorts() {
        // This order fixes the order of groups in the classified element list; element types not
        // listed here are gathered but never output.
        List<CAPBusinessEnum.ColumnType> list = new ArrayList<CAPBusinessEnum.ColumnType>();
        list.add(CAPBusinessEnum.ColumnType.MENU_COLLECTION);
        list.add(CAPBusinessEnum.ColumnType.SHORT_CUT);
        list.add(CAPBusinessEnum.ColumnType.BUSINESS_TARGET);
        list.add(CAPBusinessEnum.ColumnType.QUERY_RESULT);
        list.add(CAPBusinessEnum.ColumnType.CACL_RESULT);
        list.add(CAPBusinessEnum.ColumnType.FLOW_LIST);
        list.add(CAPBusinessEnum.ColumnType.UNFLOW_LIST);
        return list;
    }

    /**
     * Builds one group per element type in the order of getAllElementTypeSorts. Each group has
     * name, elementType, its element maps as data, and, for each client owning elements of that
     * type, a configTypes entry with the already configured data ids. Managers are called once per
     * template, once per column and once per type and client pair.
     */
    private List<Map<String, Object>> getClassifyElementsByCAPBusinessTemplateBOList(Long bizId,
                                                                                     List<CAPBusinessTemplateBO> capBusinessTemplateBOList) throws BusinessException {
        // 数据节点分类显示,1.按节点类型分类,2.分类内按栏目名称、节点名称排序
        List<Map<String, Object>> jsonDataArray = new ArrayList<Map<String, Object>>();
        // typeMap maps the element type text to its element maps; typeClientMap maps the same key
        // to the set of template clients seen. Both are written for every element.
        Map<String, List> typeMap = new HashMap<String, List>();
        Map<String, Set<String>> typeClientMap = new HashMap<String, Set<String>>();
        for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOList) {
            List<CAPBusinessColumnBO> capBusinessColumnBOs = capBusinessColumnManager
                    .getCAPBusinessColumnBOsByTemplateId(Long.valueOf(capBusinessTemplateBO.getId()));
            for (CAPBusinessColumnBO capBusinessColumnBO : capBusinessColumnBOs) {
                List<CAPBusinessElementBO> capBusinessElementBOs = capBusinessElementManager
                        .getCAPBusinessElementBOsByColumnId(Long.valueOf(capBusinessColumnBO.getId()));
                for (CAPBusinessElementBO capBusinessElementBO : capBusinessElementBOs) {

                    // Get-or-create: a new list is put back under its type so later elements join
                    // it.
                    List<Map<String, Object>> elementList = typeMap.get(capBusinessElementBO.getElementType());
                    if (elementList == null) {
                        elementList = new ArrayList<Map<String, Object>>();
                    }
                    Map<String, Object> jsonObject = capBusinessElementBO.exportToMapForDesign();
                    jsonObject.put(COLUMN_NAME, capBusinessColumnBO.getName());
                    jsonObject.put(COLUMN_ID, capBusinessColumnBO.getId());
                    jsonObject.put("templateId", capBusinessTemplateBO.getId());
                    jsonObject.put(TEMPLATE_NAME, capBusinessTemplateBO.getName());
                    jsonObject.put(CLIENT, capBusinessTemplateBO.getClient());
                    // The bizId entry is filled from the template's getEggId.
                    jsonObject.put("bizId", capBusinessTemplateBO.getEggId());
                    elementList.add(jsonObject);
                    typeMap.put(capBusinessElementBO.getElementType(), elementList);

                    Set<String> typeClientSet = typeClientMap.get(capBusinessElementBO.getElementType());
                    if (typeClientSet == null) {
                        typeClientSet = new HashSet<String>();
                    }
                    typeClientSet.add(capBusinessTemplateBO.getClient());
                    typeClientMap.put(capBusinessElementBO.getElementType(), typeClientSet);

                }
            }
        }
        for (Iterator iterator = typeMap.keySet().iterator(); iterator.hasNext();) {
            List<Map<String, Object>> elementList = typeMap.get(iterator.next().toString());
            // Within a type, elements sort by column name and then by element name using the
            // Locale.CHINA collator, so Chinese text follows collation order rather than char
            // codes. Example: columns "B" and "A" put A's elements first; two elements in column A
            // are then ordered by their names.
            Collections.sort(elementList, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> argA, Map<String, Object> argB) {
                    // A new Collator instance is fetched on each comparison.
                    Collator collatorInstance = Collator.getInstance(Locale.CHINA);
                    int flag = collatorInstance.compare(CAPParamUtil.getString(argA, "columnName"),
                            CAPParamUtil.getString(argB, "columnName"));
                    if (flag == 0) {
                        return collatorInstance.compare(CAPParamUtil.getString(argA, "name"),
                                CAPParamUtil.getString(argB, "name"));
                    } else {
                        return flag;
                    }
                }
            });
        }
        List<CAPBusinessEnum.ColumnType> types = getAllElementTypeSorts();
        for (CAPBusinessEnum.ColumnType columnType : types) {
            // Types are looked up by the decimal text of their number, matching how element types
            // are stored as keys: type 3 is found under "3".
            List<Map<String, Object>> elementList = typeMap.get(String.valueOf(columnType.getType()));
            if (elementList != null) {
                Map<String, Object> jsonObject = new HashMap<String, Object>();
                jsonObject.put("name", columnType.getName());
                jsonObject.put("elementType", columnType.getType());
                jsonObject.put("data", elementList);

                // 查询已经配置过的客户端
                Set<String> stringSet = typeClientMap.get(String.valueOf(columnType.getType()));
                for (Iterator iterator = stringSet.iterator(); iterator.hasNext();) {
                    String client = (String) iterator.next();
                    List elementConfigTypes = new ArrayList();
                    try {
                        // A failed lookup is logged and leaves an empty list, so one bad pair does
                        // not abort the result; a client that is not numeric text makes
                        // Integer.valueOf throw NumberFormatException, which this catch does not
                        // handle.
                        elementConfigTypes = capBusinessElementManager.getCAPBusinessDataIds(bizId,
                                columnType.getType(), Integer.valueOf(client));
                    } catch (BusinessException e) {
                        logger.error("method getElementConfigTypes is error AND param elementType is "
                                + columnType.getType() + " AND param bizId is " + bizId, e);
                    }
                    // Example: elements of one type from templates with clients "1" and "2" give
                    // the keys configTypes1 and configTypes2.
                    jsonObject.put(CONFIG_TYPES + client, elementConfigTypes);
                }
                jsonDataArray.add(jsonObject);
            }
        }
        return jsonDataArray;
    }

    /**
     * Flattens templates into one list of element maps, each labeled with its column, template,
     * package name taken from goodName, bizId and client; nothing is sorted.
     */
    private List<Map<String, Object>> getElementsByCAPBusinessTemplateBOList(
            List<CAPBusinessTemplateBO> capBusinessTemplateBOList) throws BusinessException {
        List<Map<String, Object>> jsonDataArray = new ArrayList<Map<String, Object>>();
        for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOList) {
            List<CAPBusinessColumnBO> capBusinessColumnBOs = capBusinessColumnManager
                    .getCAPBusinessColumnBOsByTemplateId(Long.valueOf(capBusinessTemplateBO.getId()));
            for (CAPBusinessColumnBO capBusinessColumnBO : capBusinessColumnBOs) {
                List<CAPBusinessElementBO> capBusinessElementBOs = capBusinessElementManager
                        .getCAPBusinessElementBOsByColumnId(Long.valueOf(capBusinessColumnBO.getId()));
                for (CAPBusinessElementBO capBusinessElementBO : capBusinessElementBOs) {
                    Map<String, Object> jsonObject = capBusinessElementBO.exportToMapForDesign();
                    jsonObject.put(COLUMN_NAME, capBusinessColumnBO.getName());
                    jsonObject.put(COLUMN_ID, capBusinessColumnBO.getId());
                    jsonObject.put(TEMPLATE_NAME, capBusinessTemplateBO.getName());
                    jsonObject.put("templateId", capBusinessTemplateBO.getId());
                    jsonObject.put(SOURCE_PACKAGE, capBusinessTemplateBO.getGoodName());
                    jsonObject.put("bizId", capBusinessTemplateBO.getEggId());
                    jsonObject.put(CLIENT, capBusinessTemplateBO.getClient());
                    jsonDataArray.add(jsonObject);
                }
            }
        }
        return jsonDataArray;
    }

    /***
     * 获取模板授权人
     */
    @Override
    public Map<String, Object> getTemplateOrgAuth(Long templateId) {
        Map<String, Object> result = new HashMap<String, Object>();
        // A null id gives 1001; otherwise success is reported even when the template has no
        // authorization, with an empty data list.
        if (templateId == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "templateId"));
        } else {
            List<CAPBusinessOrgBO> capBusinessOrgBOs = capBusinessTemplateOrgManager
                    .getCAPBusinessOrgBOsByTemplateId(templateId);
            List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
            for (CAPBusinessOrgBO capBusinessOrgBO : capBusinessOrgBOs) {
                datas.add(capBusinessOrgBO.exportToSimpleMap());
            }
            result.put("code", "1000");
            result.put("message", "the operation is success!");
            result.put("data", datas);
        }
        return result;
    }

    /***
     * 批量设置模板授权
     * [{data:[{orgType:'',orgId:''}],
     * "templateIds":["11","22"]}]
     * 保存成功后返回第一个模板的授权
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> multiSaveTemplateOrgAuth(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        List dataList = CAPParamUtil.getParamsListByKey(params, "data");
        // templateIds are kept as raw strings here and parsed one by one in the loop; the empty
        // check only guards against having no ids at all.
        List<String> templateIds = CAPParamUtil.getParamsListByKey(params, "templateIds");
        if (Strings.isEmpty(templateIds)) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "templateIds"));
            return result;
        }
        List<Long> longTemplateIds = new ArrayList<Long>();
        List<CAPBusinessOrgBO> capBusinessOrgBOS = new ArrayList<CAPBusinessOrgBO>();
        Long userId = AppContext.currentUserId();

        // Every template id is collected even when dataList is empty, so the save then receives
        // all the ids with no org records.
        for (Iterator iterator = templateIds.iterator(); iterator.hasNext();) {
            String templateId = (String) iterator.next();
            longTemplateIds.add(Long.valueOf(templateId));
            if (dataList == null || dataList.size() <= 0) {
                continue;
            }
            for (Iterator iterator1 = dataList.iterator(); iterator1.hasNext();) {
                Map<String, Object> map = (Map<String, Object>) iterator1.next();
                String orgType = String.valueOf(map.get(ORG_TYPE));
                // orgType is stored in its text form and orgId must parse as a long.
                Long orgId = Long.valueOf(String.valueOf(map.get(ORG_ID)));
                if (orgId == null || orgType == null) {
                    logger.error("method saveTemplateOrgAuth is error AND param templateId is " + templateId
                            + ",param dataList is" + dataList.toString());
                } else {
                    // One record per template and org pair, each with a fresh longUUID id and the
                    // current user as creator: 2 templates and 3 orgs make 6 records.
                    CAPBusinessOrgBO capBusinessOrgBO = new CAPBusinessOrgBO();
                    capBusinessOrgBO.setId(String.valueOf(UUIDLong.longUUID()));
                    capBusinessOrgBO.setOrgId(String.valueOf(orgId));
                    capBusinessOrgBO.setOrgType(String.valueOf(orgType));
                    capBusinessOrgBO.setCreateMemberId(String.valueOf(userId));
                    capBusinessOrgBO.setTemplateId(String.valueOf(templateId));
                    capBusinessOrgBOS.add(capBusinessOrgBO);
                }
            }
        }

        // All template ids and all new records go to the org manager in one call.
        boolean query = capBusinessTemplateOrgManager.saveCAPBusinessTemplateOrgs(longTemplateIds, capBusinessOrgBOS);
        Map<String, Object> queryResult = fastReturnQueryResult(query, result);
        if (query) {
            // 返回第一个模板的授权
            List<CAPBusinessOrgBO> capBusinessOrgBOList = capBusinessTemplateOrgManager
                    .getCAPBusinessOrgBOsByTemplateId((long) longTemplateIds.get(0));
            List<Map<String, Object>> authArray = new ArrayList<Map<String, Object>>();
            for (CAPBusinessOrgBO capBusinessOrgBO : capBusinessOrgBOList) {
                authArray.add(capBusinessOrgBO.exportToSimpleMap());
            }
            queryResult.put("data", authArray);
        }
        return queryResult;
    }

    /***
     * 批量删除模板
     * {templateIds: [], bizId:""}
     */
    @Override
    public Map<String, Object> multiDeleteTemplate(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<Long> templateIds = CAPParamUtil.convertParamListStringToLong(params, TEMPLATE_IDS);
        // bizId is read through String.valueOf, so numbers as well as strings are accepted.
        Long bizId = params.get("bizId") != null ? Long.valueOf(String.valueOf(params.get("bizId"))) : null;
        if (bizId == null || Strings.isEmpty(templateIds)) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "templateIds or bizId"));
            return result;
        }

        // The owner check covers only the given bizId.
        if (!capBusinessManager.checkBizOwnerAuth4Template(bizId)) {
            result.put("code", "1201");
            result.put("message", "this user is no auth");
            return result;
        }

        List<CAPBusinessTemplate> capBusinessTemplates = capBusinessTemplateManager
                .getCAPBusinessTemplatesByIds(templateIds);

        // The loaded templates are passed with the bizId, and the manager's boolean decides the
        // reply.
        boolean deleteResult = capBusinessTemplateManager.deleteCAPBusinessTemplates(bizId, capBusinessTemplates);
        return fastReturnQueryResult(deleteResult, result);
    }

    /***
     * 编辑多个模板的单个属性。如name,sort,state
     * 当operation = "state" 时，value字段不为空
     * param:{templateIds:[],operation:'',value:''}
     */
    public Map<String, Object> multiUpdateTemplateSingleField(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        List templateIds = CAPParamUtil.convertParamListStringToLong(params, TEMPLATE_IDS);
        // An absent operation or value becomes the text "null", not null; a "null" operation fails
        // the allowed check and is rejected with 1001.
        String operation = String.valueOf(params.get("operation"));
        String value = String.valueOf(params.get("value"));

        // The double negative means: proceed only if operation is non-blank and is one of name,
        // sort or state.
        if (!(Strings.isBlank(operation) || !getUpdateTemplateAllowOperation().contains(operation))) {
            if (templateIds == null || templateIds.size() == 0) {
                result.put("code", "1001");
                result.put("message", "the data is null!!!");
                return result;
            }
            List<CAPBusinessTemplate> capBusinessTemplates = capBusinessTemplateManager
                    .getCAPBusinessTemplatesByIds(templateIds);
            if (capBusinessTemplates == null || capBusinessTemplates.size() == 0) {
                result.put("code", "1004");
                result.put("message", "the data is null!!!");
                return result;
            }

            try {
                Long modifyMemberId = AppContext.currentUserId();
                Set<Long> bizIds = new HashSet<Long>();
                List<Long> forCacheTemplateIds = new ArrayList<Long>();
                for (CAPBusinessTemplate capBusinessTemplate : capBusinessTemplates) {
                    // name takes value as text; sort and state parse it with Integer.valueOf,
                    // which throws NumberFormatException on non-numeric text, and that exception
                    // type is not caught below.
                    if ("name".equals(operation)) {
                        capBusinessTemplate.setName(value);
                    } else if (SORT.equals(operation)) {
                        capBusinessTemplate.setSort(Integer.valueOf(value));
                    } else if ("state".equals(operation)) {
                        capBusinessTemplate.setState(Integer.valueOf(value));
                    }
                    // Every template also records the current user as modifier.
                    capBusinessTemplate.setModifyMember(modifyMemberId);
                    // Application ids and template ids are gathered for the auth check and the
                    // later rewrite.
                    bizIds.add(capBusinessTemplate.getEggId());
                    forCacheTemplateIds.add(capBusinessTemplate.getId());
                }
                // Authorization is checked after the in-memory changes but before any write, so a
                // refusal leaves storage untouched.
                if (!capBusinessManager.checkBizOwnerAuth4Template(bizIds)) {
                    result.put("code", "1201");
                    result.put("message", "this user is no auth");
                    return result;
                }

                boolean excuResult = capBusinessTemplateManager.updateCAPBusinessTemplates(capBusinessTemplates);
                if (excuResult) {
                    List<Long> idLongs = new ArrayList<Long>();
                    idLongs.addAll(bizIds);
                    // After a successful update the changed templates' configuration is rewritten;
                    // the flags differ from those used by the column and element paths.
                    capBusinessTemplateManager.rewriteTemplateConfig(forCacheTemplateIds, false, false);
                }

                result = fastReturnQueryResult(excuResult, result);

                return result;
            } catch (BusinessException e) {
                result.put("code", "1003");
                result.put("message", "method {METHOD} error!!! ".replace("{METHOD}", "multiUpdateTemplateSingleField"));
                return result;
            }
        } else {
            result.put("code", "1001");
            result.put("message", "the operation is null or denied!!!");
            return result;
        }
    }

    /**
     * Allowed operations for the template bulk edit; each one has a branch in the update loop.
     */
    private static List<String> getUpdateTemplateAllowOperation() {
        List<String> result = new ArrayList<String>();
        result.add("name");
        result.add(SORT);
        result.add("state");
        return result;
    }

    /***
     * 查询某个项目下的某个类别的模板
     */
    @Override
    public Map<String, Object> getCAPBusinessTemplates(Long bizId, Integer templateType) {
        Map<String, Object> result = new HashMap<String, Object>();
        if (bizId == null) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", "bizId"));
            return result;
        }
        // Requires bizId and owner authorization before listing.
        if (!capBusinessManager.checkBizOwnerAuth4Template(bizId)) {
            result.put("code", "1201");
            result.put("message", "this user is no auth");
            return result;
        }
        List<Map<String, Object>> jsonArray = new ArrayList<Map<String, Object>>();
        List<CAPBusinessTemplateBO> capBusinessTemplateBOs = capBusinessTemplateManager
                .getCAPBusinessTemplatesByBizId(bizId);
        for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOs) {
            // templateType is compared as text with the stored type, so a null templateType
            // becomes "null", matches nothing and gives an empty list.
            if (String.valueOf(templateType).equals(capBusinessTemplateBO.getTemplateType())) {
                Map<String, Object> boObject = capBusinessTemplateBO.exportToMapForDesign();
                // authName stays empty and auth an empty list when the template has no org
                // records.
                String authName = "";
                List<CAPBusinessOrgBO> capBusinessOrgBOS = capBusinessTemplateOrgManager
                        .getCAPBusinessOrgBOsByTemplateId(Long.valueOf(capBusinessTemplateBO.getId()));
                List<Map<String, Object>> authArray = new ArrayList<Map<String, Object>>();
                if (Strings.isNotEmpty(capBusinessOrgBOS)) {
                    // The display text is built by Functions.showOrgEntities from the records'
                    // orgId and orgType properties.
                    authName = Functions.showOrgEntities(capBusinessOrgBOS, "orgId", "orgType", null);
                    for (CAPBusinessOrgBO capBusinessOrgBO : capBusinessOrgBOS) {
                        authArray.add(capBusinessOrgBO.exportToSimpleMap());
                    }
                }
                boObject.put("authName", authName);
                boObject.put(AUTH, authArray);
                jsonArray.add(boObject);
            }
        }
        result.put("code", "1000");
        result.put("message", "the operation is success!");
        result.put("data", jsonArray);
        return result;
    }

    /**
     * 编辑栏目的单个属性。如name, state
     */
    @Override
    public Map<String, Object> multiUpdateColumnSingleField(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        // columnIds, operation and value follow the same conventions as the template bulk edit,
        // with absent values turned into the text "null".
        List<Long> columnIds = CAPParamUtil.convertParamListStringToLong(params, "columnIds");
        String operation = String.valueOf(params.get("operation"));
        String value = String.valueOf(params.get("value"));

        // The operation must be non-blank and in getUpdateColumnAllowOperation(); only name and
        // state have branches below, so any other allowed operation changes just the modifier.
        if (!(Strings.isBlank(operation) || !getUpdateColumnAllowOperation().contains(operation))) {
            if (Strings.isEmpty(columnIds)) {
                result.put("code", "1001");
                result.put("message", String.format("this param %s is null!", "columnIds"));
                return result;
            }
            try {
                List<CAPBusinessColumn> capBusinessColumns = capBusinessColumnManager
                        .getCAPBusinessColumnsByColumnIds(columnIds);
                // No matching columns gives 1004 with MESSAGE2.
                if (capBusinessColumns == null || capBusinessColumns.size() == 0) {
                    result.put("code", "1004");
                    result.put("message", MESSAGE2);
                    return result;
                }

                Long modifyMemberId = AppContext.currentUserId();
                // Distinct template ids of the columns; they serve both the auth lookup and the
                // rewrite after saving.
                List<Long> templateIds = new ArrayList<Long>();
                for (CAPBusinessColumn capBusinessColumn : capBusinessColumns) {
                    if (!templateIds.contains(capBusinessColumn.getTemplateId())) {
                        templateIds.add(capBusinessColumn.getTemplateId());
                    }
                }
                List<CAPBusinessTemplateBO> capBusinessTemplateBOS = capBusinessTemplateManager
                        .getCAPBusinessTemplateBOsByIds(templateIds);

                List<Long> bizIds = new ArrayList<Long>();
                for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOS) {
                    // Application ids come from each owning template's getEggId, and all of them
                    // must pass the owner check.
                    bizIds.add(Long.valueOf(capBusinessTemplateBO.getEggId()));
                }
                // Unlike the template edit, this check runs before any column is modified.
                if (!capBusinessManager.checkBizOwnerAuth4Template(bizIds)) {
                    result.put("code", "1201");
                    result.put("message", "this user is no auth");
                    return result;
                }

                for (CAPBusinessColumn capBusinessColumn : capBusinessColumns) {
                    if ("name".equals(operation)) {
                        capBusinessColumn.setName(value);
                    } else if ("state".equals(operation)) {
                        capBusinessColumn.setState(Integer.valueOf(value));
                    }
                    capBusinessColumn.setModifyMember(modifyMemberId);
                }
                boolean excuResult = capBusinessColumnManager.updateCAPBusinessColumns(capBusinessColumns);
                // The reply is set directly here instead of through fastReturnQueryResult.
                result.put("code", excuResult ? "1000" : "1003");
                result.put("message", excuResult ? "the operation is success!" : MESSAGE_QUERY_ERROR);
                if (excuResult) {
                    // Only on success are the affected templates' configurations rewritten.
                    capBusinessTemplateManager.rewriteTemplateConfig(templateIds, true, false);
                }
                return result;
            } catch (BusinessException e) {
                logger.error(e);
                result.put("code", "method {METHOD} error!!! ");
                result.put("message", "method {METHOD} error!!! ".replace("{METHOD}", "multiUpdateColumnSingleField"));
                return result;
            }
        } else {
            result.put("code", "1001");
            result.put("message", "the operation is null or denied!!!");
            return result;
        }
    }

    /***
     * 根据模板ID获取栏目列表
     * [templateId]
     */
    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> getColumnsByTemplateIds(Map<String, Object> params) {
        Map<String, Object> result = new HashMap<String, Object>();
        List<Long> templateIds = CAPParamUtil.convertParamListStringToLong(params, TEMPLATE_IDS);
        if (Strings.isEmpty(templateIds)) {
            result.put("code", "1001");
            result.put("message", String.format("this param %s is null!", TEMPLATE_IDS));
            return result;
        }
        try {
            // Columns are grouped by template in the order the manager returns the templates.
            List<CAPBusinessTemplateBO> capBusinessTemplateBOList = capBusinessTemplateManager
                    .getCAPBusinessTemplateBOsByIds(templateIds);
            List list = new ArrayList();
            for (CAPBusinessTemplateBO capBusinessTemplateBO : capBusinessTemplateBOList) {
                // Each template's columns are sorted in place with SortCreateDateComparator before
                // export.
                List<CAPBusinessColumnBO> capBusinessColumnBOs = capBusinessColumnManager
                        .getCAPBusinessColumnBOsByTemplateId(Long.valueOf(capBusinessTemplateBO.getId()));
                // 排序栏目
                Collections.sort(capBusinessColumnBOs, new CAPBusinessColumnBO.SortCreateDateComparator());

                for (CAPBusinessColumnBO capBusinessColumnBO : capBusinessColumnBOs) {
                    Map<String, Object> boObject = capBusinessColumnBO.exportToMapForDesign();
                    // Each column map gets a nested template object with the owning template's
                    // name, client, goodName and goodId, so the flat list still shows where each
                    // column belongs.
                    Map<String, Object> templateObject = new HashMap<String, Object>();
                    templateObject.put("name", capBusinessTemplateBO.getName());
                    templateObject.put(CLIENT, capBusinessTemplateBO.getClient());
                    templateObject.put("goodName", capBusinessTemplateBO.getGoodName());
                    templateObject.put("goodId", capBusinessTemplateBO.getGoodId());
                    boObject.put(TEMPLATE, templateObject);
                    list.add(boObject);
                }
            }
            result.put("code", "1000");
            result.put("message", "the operation is success!");
            result.put("data", list);
        } catch (BusinessException e) {
            logger.error(e);
            result.put("code", "1003");
            result.put("message", e.getMessage());
        }

        return result;
    }

    // for IOC
    public void setCapBusinessTemplateManager(CAPBusinessTemplateManager capBusinessTemplateManager) {
        this.capBusinessTemplateManager = capBusinessTemplateManager;
    }

    // for IOC
    public void setCapBusinessTemplateOrgManager(CAPBusinessTemplateOrgManager capBusinessTemplateOrgManager) {
        this.capBusinessTemplateOrgManager = capBusinessTemplateOrgManager;
    }

    // for IOC
    public void setCapBusinessElementManager(CAPBusinessElementManager capBusinessElementManager) {
        this.capBusinessElementManager = capBusinessElementManager;
    }

    // for IOC
    public void setCapBusinessColumnManager(CAPBusinessColumnManager capBusinessColumnManager) {
        this.capBusinessColumnManager = capBusinessColumnManager;
    }

    // for IOC
    public void setCapBusinessConfigManager(CAPBusinessConfigManager capBusinessConfigManager) {
        this.capBusinessConfigManager = capBusinessConfigManager;
    }

    // for IOC
    public void setBusinessManager4(BusinessManager businessManager4) {
        // businessManager4 supplies the application's form list to getUnflowAndFlowTemplates.
        this.businessManager4 = businessManager4;
    }

    // for IOC
    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        // The form cache is read by getFlowFieldConfig and getUnflowAndFlowTemplates.
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    // for IOC
    public void setCapBusinessManager(CAPBusinessManager capBusinessManager) {
        this.capBusinessManager = capBusinessManager;
    }

}
