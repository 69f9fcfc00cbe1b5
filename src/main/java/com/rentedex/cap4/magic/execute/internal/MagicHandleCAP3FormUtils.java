/*
 * Static helpers that let a data-magic run query, create and update records of a form on the ctp
 * form model, and report how it went. Relation lookups page through target-form data.
 * queryForUpdate turns a field-to-value condition map into a parameterised where clause and groups
 * the matching master and sub row ids. The save paths create flow or unflow records from prepared
 * master beans. An update runs updateUnflowData, which writes fill-back fields with setFieldValue,
 * then dealData (refresh, validation with rollback, form log) and, only if that succeeds,
 * doSaveData (enum references, serial numbers, triggers), passing state through the
 * "triggerContext" attribute and AppContext thread-context keys.
 */
package com.rentedex.cap4.magic.execute.internal;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.apps.collaboration.constants.ColConstant;
import com.rentedex.apps.collaboration.po.ColSummary;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.form.modules.engin.relation.CAP4FormRelationActionManager;
import com.rentedex.cap4.form.modules.engin.relation.bo.CAP4RelationQueryParamsBO;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerManager;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.log.CapRunningLogManager;
import com.rentedex.cap4.form.util.Enums.CapLogType;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.magic.utils.MagicHandleFormUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.utils.UpdateArgsEntity;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.content.mainbody.MainbodyStatus;
import com.rentedex.ctp.common.ctpenumnew.manager.EnumManager;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.filemanager.manager.AttachmentManager;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.lbs.manager.LbsManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.common.po.filemanager.Attachment;
import com.rentedex.ctp.common.po.template.CtpTemplate;
import com.rentedex.ctp.common.processlog.ProcessLogAction;
import com.rentedex.ctp.common.processlog.manager.ProcessLogManager;
import com.rentedex.ctp.common.usermessage.MessageContent;
import com.rentedex.ctp.common.usermessage.MessageReceiver;
import com.rentedex.ctp.common.usermessage.UserMessageManager;
import com.rentedex.ctp.form.bean.FormAuthViewBean;
import com.rentedex.ctp.form.bean.FormBean;
import com.rentedex.ctp.form.bean.FormBindAuthBean;
import com.rentedex.ctp.form.bean.FormDataBean;
import com.rentedex.ctp.form.bean.FormDataMasterBean;
import com.rentedex.ctp.form.bean.FormDataSubBean;
import com.rentedex.ctp.form.bean.FormFieldBean;
import com.rentedex.ctp.form.bean.FormFieldComBean.FormFieldComEnum;
import com.rentedex.ctp.form.bean.FormTableBean;
import com.rentedex.ctp.form.modules.bind.FormLogManager;
import com.rentedex.ctp.form.modules.engin.base.formData.FormDataDAO;
import com.rentedex.ctp.form.modules.engin.base.formData.FormDataManager;
import com.rentedex.ctp.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.ctp.form.modules.engin.relation.FormRelationManager;
import com.rentedex.ctp.form.modules.serialNumber.SerialCalRecordManager;
import com.rentedex.ctp.form.modules.trigger.FormTriggerManager;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.form.po.FormSerialCalculateRecord;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.service.FormManager;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.form.util.FormTriggerUtil;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.datamagic.engine.domain.base.DataMagicContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;

/**
 * Holds no state besides the logger: every method is static and looks up the service beans it
 * needs from AppContext on each call, while data shared between calls travels in the maps passed
 * in or in the thread context.
 */
public class MagicHandleCAP3FormUtils {
    private static final Log LOGGER = CtpLogFactory.getLog(MagicHandleCAP3FormUtils.class);

    /**
     * Resolves a value to the stored value of an enum item. With a non-zero enumId and a non-empty
     * value, the value is read as an enum item id: value "123" loads item 123 and returns its
     * enumvalue. If no such item exists, or enumId is 0, the value comes back unchanged. A
     * non-numeric value makes Long.valueOf throw NumberFormatException, which queryForUpdate
     * catches.
     */
    private static Object getEnumValue(long enumId, Object value) throws BusinessException {
        if (enumId != 0 && !StringUtil.checkNull(String.valueOf(value))) {
            EnumManager enumManagerNew = (EnumManager)AppContext.getBean("enumManagerNew");
            CtpEnumItem item = enumManagerNew.getCtpEnumItem(Long.valueOf(value.toString()));
            if (item != null) {
                return item.getEnumvalue();
            }
        }

        return value;
    }

    /**
     * Fills one page of target-form records reachable through a relation and returns the same
     * FlipInfo. params must hold "targetFormId" and may hold "fromFormId", "fromDataId",
     * "fromRecordId", "fromRelationAttr", "customShowFields" and a FormRelationshipMapBean under
     * "formRelationshipMapBean". Conditions are filtered and turned into user conditions, then
     * either the master-data or the sub-data list query of CAP4FormRelationActionManager fills the
     * page.
     */
    public static FlipInfo getReletionList2Magic(Map<String, Object> params, List<Map<String, Object>> conditions, int page, int pageSize, String selectedToMasterDataId) throws BusinessException {
        FlipInfo info = new FlipInfo(page, pageSize);
        FormCacheManager formCacheManager = (FormCacheManager)AppContext.getBean("formCacheManager");
        CAP4FormRelationActionManager cap4FormRelationActionManager = (CAP4FormRelationActionManager)AppContext.getBean("cap4FormRelationActionManager");
        CollaborationApi collaborationApi = (CollaborationApi)AppContext.getBean("collaborationApi");
        long targetFormId = ParamUtil.getLong(params, "targetFormId");
        FormBean toFormBean = formCacheManager.getForm(targetFormId);
        // An unknown or uncached target form gives an empty page with total 0 rather than an
        // error.
        if (toFormBean == null) {
            info.setData(Collections.emptyList());
            info.setTotal(0);
            return info;
        } else {
            long fromFormId = ParamUtil.getLong(params, "fromFormId", 0L);
            List<String> customShowFields = new ArrayList<>();
            String fromRelationAttr = ParamUtil.getString(params, "fromRelationAttr");
            Long fromDataId = ParamUtil.getLong(params, "fromDataId");
            Long fromRecordId = ParamUtil.getLong(params, "fromRecordId");
            CAP4RelationQueryParamsBO cap4RelationQueryParamsBO = new CAP4RelationQueryParamsBO();
            // The relationship bean is the caller's own object, and its target form id is
            // overwritten here, so the change stays visible to the caller after return.
            Object fromRelationShip = params.get("formRelationshipMapBean");
            FormRelationshipMapBean formRelationshipMapBean = null;
            if (fromRelationShip != null) {
                formRelationshipMapBean = (FormRelationshipMapBean)fromRelationShip;
                formRelationshipMapBean.getRelationshipBean().setTargetFormId(targetFormId);
                FormFormulaBean formFormulaBean = formRelationshipMapBean.getConditionFormula();
                String subTableName = null;
                List<String> customShowFieldsTemp;
                // Only relation type 2 with a condition formula filters show fields. The first
                // condition field found in a sub table of the target form fixes subTableName.
                // Requested show fields are then kept only if they are master fields or belong to
                // that sub table. A show field of sub table B is dropped when the condition uses
                // sub table A. With no sub-table condition field, every show field the form knows
                // is kept. In all other cases customShowFields stays empty.
                if (formFormulaBean != null && formRelationshipMapBean.getRelationshipBean().getRelationType() == 2) {
                    Map<String, String> contionFieldMap = FormUtil.getRelationFormulaFieldMap(formFormulaBean);
                    Iterator<Map.Entry<String, String>> fieldIterator = contionFieldMap.entrySet().iterator();

                    while(fieldIterator.hasNext()) {
                        Map.Entry<String, String> entry = fieldIterator.next();
                        String fieldName = entry.getValue();
                        FormFieldBean formFieldBean = toFormBean.getFieldBeanByName(fieldName);
                        if (formFieldBean != null && formFieldBean.isSubField()) {
                            subTableName = formFieldBean.getOwnerTableName();
                            break;
                        }
                    }

                    // A missing or wrongly typed "customShowFields" entry throws inside this try;
                    // the exception is logged at info level and the list keeps whatever was
                    // collected before it.
                    try {
                        customShowFieldsTemp = (List)params.get("customShowFields");
                        Iterator<String> showFieldIterator = customShowFieldsTemp.iterator();

                        while(showFieldIterator.hasNext()) {
                            String k = showFieldIterator.next();
                            FormFieldBean ffb = toFormBean.getFieldBeanByName(k);
                            if (ffb == null) {
                                continue;
                            } else if (ffb.isMasterField()) {
                                customShowFields.add(k);
                            } else if (subTableName == null || subTableName.equals(ffb.getOwnerTableName())) {
                                customShowFields.add(k);
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.info(e.getLocalizedMessage());
                    }
                }
            }

            // Chooses which list query runs. The default is the master table. It switches to sub
            // data only when the selected field maps, through the first entry of the relation
            // field map, to a target field that exists and is not a master field.
            List<Map<String, String>> relationFieldMap = formRelationshipMapBean == null ? null : formRelationshipMapBean.getRelationFieldMap();
            boolean isRelMasterTable = true;
            if (relationFieldMap != null && !relationFieldMap.isEmpty() && Strings.isNotBlank(formRelationshipMapBean.getSelectedField())) {
                String toRelationAttr = relationFieldMap.get(0).get(formRelationshipMapBean.getSelectedField());
                FormFieldBean toRelationFieldBean = toFormBean.getFieldBeanByName(toRelationAttr);
                isRelMasterTable = toRelationFieldBean == null || toRelationFieldBean.isMasterField();
            }

            List<Map<String, Object>> queryConditions;
            // Conditions with a blank "fieldName" are dropped; a null or empty list passes through
            // unchanged to getUserConditions.
            if (conditions != null && !conditions.isEmpty()) {
                queryConditions = new ArrayList<>();
                Iterator<Map<String, Object>> conditionIterator = conditions.iterator();

                while(conditionIterator.hasNext()) {
                    Map<String, Object> c = conditionIterator.next();
                    String tempFieldName = ParamUtil.getString(c, "fieldName");
                    if (Strings.isNotBlank(tempFieldName)) {
                        queryConditions.add(c);
                    }
                }

                conditions = queryConditions;
            }

            // The target form bean is placed in the thread context under "magicCAP3FormBean" only
            // around the getUserConditions call; removing it straight after keeps it from leaking
            // into later work on the same thread.
            AppContext.putThreadContext("magicCAP3FormBean", toFormBean);
            queryConditions = FormSearchUtil.getUserConditions(null, conditions);
            AppContext.removeThreadContext("magicCAP3FormBean");
            cap4RelationQueryParamsBO.setFromFormId(fromFormId);
            cap4RelationQueryParamsBO.setFromDataId(fromDataId);
            cap4RelationQueryParamsBO.setFromRecordId(fromRecordId);
            cap4RelationQueryParamsBO.setCustomShowFields(customShowFields);
            cap4RelationQueryParamsBO.setFromRelationAttr(fromRelationAttr);
            cap4RelationQueryParamsBO.setFormRelationshipMapBean(formRelationshipMapBean);
            // A null or non-numeric selectedToMasterDataId leaves the selection unset. For process
            // forms the id is a collaboration summary id and is swapped for that summary's form
            // record id. For other forms it is used directly as the master data id.
            if (MagicPrivateUtils.isNumeric(selectedToMasterDataId)) {
                if (Enums.FormType.processesForm.getKey() == toFormBean.getFormType()) {
                    ColSummary colSummary = collaborationApi.getColSummary(Long.parseLong(selectedToMasterDataId));
                    cap4RelationQueryParamsBO.setSelectedToMasterDataId(colSummary.getFormRecordid());
                } else {
                    cap4RelationQueryParamsBO.setSelectedToMasterDataId(Long.parseLong(selectedToMasterDataId));
                }
            }

            if (isRelMasterTable) {
                cap4FormRelationActionManager.getFormRelationDataList(info, cap4RelationQueryParamsBO, queryConditions);
            } else {
                cap4FormRelationActionManager.getFormRelationSubDataList(info, cap4RelationQueryParamsBO, queryConditions);
            }

            return info;
        }
    }

    /**
     * Finds the target records, and their sub rows, that match every field-value pair in
     * condition. Each key naming a field of toFormBean adds a placeholder to an AND-joined clause;
     * other keys are ignored. Values are first bound as given and, only if that finds nothing,
     * bound again with enum fields resolved through getEnumValue. The result maps each matching
     * master bean to the distinct sub row ids found for it. Database and parsing errors are
     * logged, and whatever was collected so far is returned.
     */
    public static Map<FormDataMasterBean, List<Long>> queryForUpdate(DataMagicContext context, FormBean toFormBean, Map<String, Object> condition) {
        Map<FormDataMasterBean, List<Long>> result = new HashMap<>();
        List<Object> paramSQL = new ArrayList<>();
        List<Object> paramSQL4enum = new ArrayList<>();
        StringBuilder whereSb = new StringBuilder();
        FormTableBean targetSubTableBean = null;
        String sql = null;
        Iterator<Map.Entry<String, Object>> conditionIterator = condition.entrySet().iterator();

        while(conditionIterator.hasNext()) {
            Map.Entry<String, Object> entity = conditionIterator.next();
            String key = entity.getKey();
            FormFieldBean ffb = toFormBean.getFieldBeanByName(key);
            if (ffb != null) {
                try {
                    // Each accepted key appends "key = ? " plus " and ". With keys field0001 and
                    // field0005 the buffer becomes "field0001 = ?  and field0005 = ?  and " before
                    // trimming.
                    whereSb.append(key).append(" = ").append("? ");
                    whereSb.append(" and ");
                    paramSQL.add(entity.getValue());
                    paramSQL4enum.add(getEnumValue(toFormBean.getFieldBeanByName(key).getEnumId(), entity.getValue()));
                    // When several sub-table fields appear, the table of the last one visited
                    // wins, because targetSubTableBean is overwritten each time; master fields
                    // leave it unchanged.
                    if (!ffb.isMasterField()) {
                        String subTableName = ffb.getOwnerTableName();
                        targetSubTableBean = toFormBean.getTableByTableName(subTableName);
                    }
                } catch (BusinessException e) {
                    LOGGER.error(e.getLocalizedMessage(), e);
                    // The clause and paramSQL were already extended before getEnumValue failed.
                    // Adding the raw value keeps paramSQL4enum at one entry per placeholder,
                    // index-aligned with paramSQL.
                    if (paramSQL4enum.size() < paramSQL.size()) {
                        paramSQL4enum.add(entity.getValue());
                    }
                } catch (NumberFormatException e) {
                    LOGGER.error(e.getLocalizedMessage(), e);
                    if (paramSQL4enum.size() < paramSQL.size()) {
                        paramSQL4enum.add(entity.getValue());
                    }
                }
            }
        }

        sql = whereSb.toString();
        // Cuts the trailing "and " (four characters) left by the loop. At least one condition key
        // must name a field of the form: with an empty buffer the end index is -4 and substring
        // throws StringIndexOutOfBoundsException, outside the try below.
        sql = sql.substring(0, sql.length() - 4);

        try {
            FormDataDAO formDataDAO = (FormDataDAO)AppContext.getBean("formDataDAO");
            FormManager formManager = (FormManager)AppContext.getBean("formManager");
            LOGGER.info("数据魔方触发更新   条件sql param " + paramSQL);
            // Rows carry the master "id" and, when a sub table is involved, "slave_id"; the
            // enum-resolved retry runs only when this raw query returns no rows.
            List<Map> queryResult = formDataDAO.selectTargetDataId(toFormBean.getMasterTableBean(), targetSubTableBean, sql, paramSQL);
            if (Strings.isEmpty(queryResult)) {
                queryResult = formDataDAO.selectTargetDataId(toFormBean.getMasterTableBean(), targetSubTableBean, sql, paramSQL4enum);
            }

            if (queryResult != null) {
                Iterator<Map> rowIterator = queryResult.iterator();

                while(rowIterator.hasNext()) {
                    Map row = rowIterator.next();
                    // Rows resolving to an equal master bean share one map entry, and each sub row
                    // id is added once, so repeated rows do not duplicate ids.
                    FormDataMasterBean targetMasterBean = formManager.getDataMasterBeanById(Long.valueOf(String.valueOf(row.get("id"))), toFormBean, null);
                    if (targetMasterBean != null) {
                        if (row.containsKey("slave_id")) {
                            Long subId = Long.valueOf(String.valueOf(row.get("slave_id")));
                            List<Long> subIds = result.get(targetMasterBean);
                            if (subIds == null) {
                                subIds = new ArrayList<>();
                                result.put(targetMasterBean, subIds);
                            }

                            if (!subIds.contains(subId)) {
                                subIds.add(subId);
                            }
                        } else {
                            // A row without "slave_id" stores a fresh empty list, replacing any
                            // list already collected for that master.
                            result.put(targetMasterBean, new ArrayList<>());
                        }
                    }
                }
            }
        } catch (BusinessException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (NumberFormatException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return result;
    }

    /**
     * Allocates a new attachment reference id and records it in attachmentMap under the field name
     * and the source reference parsed from value; FormTriggerUtil.dealAttachment later consumes
     * this map. Field "field0010", value "77" and new id N give {field0010: {77: {N}}}, merged
     * with sets already there. With a null value nothing is recorded, but the new id is still
     * returned. A non-numeric value throws NumberFormatException.
     */
    public static Long getAttchSubReference(boolean isUpdate, Map<String, Map<Long, Set<Long>>> attachmentMap, FormFieldBean tempField, Object oldValue, Object sourceSub, Object value) throws BusinessException {
        Long newSub = UUIDLong.longUUID();
        if (newSub != null && value != null) {
            Map<Long, Set<Long>> temp = attachmentMap.get(tempField.getName());
            if (temp == null) {
                temp = new HashMap<>();
            }

            Long subReference = Long.parseLong(value.toString());
            Set<Long> tempList = temp.get(subReference);
            if (tempList == null) {
                tempList = new HashSet<>();
            }

            tempList.add(newSub);
            temp.put(subReference, tempList);
            attachmentMap.put(tempField.getName(), temp);
        }

        return newSub;
    }

    /**
     * Handles map-marker fields only: it records a pending map location under the field name and
     * the source location id parsed from value. Each entry is "newId_subRowId", or "newId_0"
     * without a sub bean, so value "55" for sub row 9 adds "N_9" to {field: {55: {...}}}. Empty
     * values are skipped, and other input types are left alone. The filled map is what
     * fillOtherInfo and dealData hand to FormTriggerUtil.dealMapLocate.
     */
    public static void fillMapLocateMap(FormFieldBean toFieldBean, Object value, Map<String, Map<Long, Set<String>>> mapLocateIdMap, FormDataSubBean newSubBean) {
        if (toFieldBean.getInputTypeEnum() == FormFieldComEnum.MAP_MARKED) {
            if (StringUtil.checkNull(String.valueOf(value))) {
                return;
            }

            Map<Long, Set<String>> temp = mapLocateIdMap.get(toFieldBean.getName());
            if (temp == null) {
                temp = new HashMap<>();
            }

            Long subReference = Long.parseLong(value.toString());
            Set<String> set = temp.get(subReference);
            if (set == null) {
                set = new HashSet<>();
            }

            String valueStr;
            Long newSub = UUIDLong.longUUID();
            if (newSubBean != null) {
                valueStr = newSub + "_" + newSubBean.getId();
            } else {
                valueStr = newSub + "_0";
            }

            set.add(valueStr);
            temp.put(subReference, set);
            mapLocateIdMap.put(toFieldBean.getName(), temp);
        }

    }

    /**
     * Validates and stores the prepared records of every sender as one batch. Returns the first
     * error text, or "" when all pass. Check rules run record by record and stop at the first
     * failure before anything is written. Otherwise the whole list is inserted or updated, then
     * validated together by FormTriggerUtil.validateData. A non-blank result there deletes the
     * same list again.
     */
    public static String validateData(FormBean formBean, Map<Long, List<FormDataMasterBean>> masterBeans) throws BusinessException, SQLException {
        String result = "";
        FormDataManager dataManager = (FormDataManager)AppContext.getBean("formDataManager");
        List<FormDataMasterBean> targetMasterList = new LinkedList<>();
        Iterator<Map.Entry<Long, List<FormDataMasterBean>>> masterIterator = masterBeans.entrySet().iterator();

        while(masterIterator.hasNext()) {
            Map.Entry<Long, List<FormDataMasterBean>> master = masterIterator.next();
            targetMasterList.addAll(master.getValue());
        }

        Iterator<FormDataMasterBean> targetIterator = targetMasterList.iterator();

        while(targetIterator.hasNext()) {
            FormDataMasterBean masterBean = targetIterator.next();
            result = FormTriggerUtil.validateFormCheckRule(formBean, masterBean);
            if (Strings.isNotBlank(result)) {
                break;
            }
        }

        if (Strings.isBlank(result)) {
            dataManager.insertOrUpdateMasterData(targetMasterList);
            result = FormTriggerUtil.validateData(formBean, targetMasterList, null);
            if (Strings.isNotBlank(result)) {
                dataManager.deleteMasterData(targetMasterList);
            }
        }

        return result;
    }

    /**
     * Prepares a new master record before it is saved. Its own id goes into "moduleId", and
     * trigger serial numbers get their defaults. The bean is put in the session and flagged
     * "needProduceValue". Org-field relations are resolved, form data is refreshed, and trigger
     * data is validated last. Map locations are bound only when mapLocateIdMap has entries;
     * LbsManager then sets the record's location rows to state 2.
     */
    public static void fillOtherInfo(FormBean toFormBean, FormDataMasterBean formDataMasterBean, FormAuthViewBean authViewBean, Map<String, Map<Long, Set<String>>> mapLocateIdMap) throws BusinessException {
        FormManager formManager = (FormManager)AppContext.getBean("formManager");
        FormRelationManager relationManager = (FormRelationManager)AppContext.getBean("formRelationManager");
        formDataMasterBean.putExtraAttr("moduleId", formDataMasterBean.getId());
        FormTriggerUtil.procDefaultValue4TriggerSerialNumber(toFormBean, formDataMasterBean, authViewBean);
        formManager.putSessioMasterDataBean(toFormBean, formDataMasterBean, false, false);
        formDataMasterBean.putExtraAttr("needProduceValue", "true");
        if (mapLocateIdMap != null && !mapLocateIdMap.isEmpty()) {
            FormTriggerUtil.dealMapLocate(formDataMasterBean.getId(), toFormBean, mapLocateIdMap);
            LbsManager lbsManager = (LbsManager)AppContext.getBean("lbsManager");
            lbsManager.updateStateByMasterDataId(formDataMasterBean.getId(), 2);
        }

        relationManager.dealAllOrgFieldRelation(toFormBean, formDataMasterBean, authViewBean, true, false);
        formManager.refreshFormData(toFormBean.getId(), formDataMasterBean, authViewBean, true, true, true, formDataMasterBean.getId(), true);
        FormTriggerUtil.validateTriggerData(toFormBean, formDataMasterBean);
    }

    /**
     * Saves each prepared record as a flow. The map key is the sender. Per record, refreshData
     * persists it with isFlow true, the collaboration API sends it automatically from the
     * template, office content is saved and a success line is logged. It always returns an empty
     * list. An exception in any step propagates and stops the remaining records. context must hold
     * a FormTriggerActionContext under "triggerContext".
     */
    public static List<Map<String, Object>> saveFlowDataBean(DataMagicContext context, Map<Long, List<FormDataMasterBean>> masterBeans, FormBean toFormBean, CtpTemplate template, Map<String, Map<Long, Set<Long>>> attachmentMap) throws BusinessException, SQLException {
        CollaborationApi service = (CollaborationApi)AppContext.getBean("collaborationApi");
        FormTriggerActionContext actionContext = (FormTriggerActionContext)context.getExtAttrs().get("triggerContext");
        Iterator<Map.Entry<Long, List<FormDataMasterBean>>> entryIterator = masterBeans.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<Long, List<FormDataMasterBean>> masterEntry = entryIterator.next();
            long sender = masterEntry.getKey();
            Iterator<FormDataMasterBean> beanIterator = masterEntry.getValue().iterator();

            while(beanIterator.hasNext()) {
                FormDataMasterBean formDataMasterBean = beanIterator.next();
                // refreshData runs before sending because, with isFlow true, it is where the
                // master row is inserted.
                refreshData(actionContext, toFormBean, formDataMasterBean, formDataMasterBean.getId(), attachmentMap, true);
                service.transSendColl(ColConstant.SendType.auto, template.getId(), sender, formDataMasterBean.getId(), null, formDataMasterBean.getId());
                FormTriggerUtil.saveOfficeContent(toFormBean, formDataMasterBean);
                saveFlowLog(actionContext, toFormBean, true, template.getSubject(), null, true);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Saves each prepared record without a flow. Add authorization for the unflow template is
     * fetched once before the loop. Per record, refreshData writes the form log (isFlow false),
     * saveDataAndContent stores data and content with the map key as sender, form triggers run for
     * that record and a success line is logged. It always returns an empty list; a failing record
     * throws and stops the rest.
     */
    public static List<Map<String, Object>> saveUnFlowDataBean(DataMagicContext context, Map<Long, List<FormDataMasterBean>> masterBeans, FormBean toFormBean, Long templateId, Map<String, Map<Long, Set<Long>>> attachmentMap) throws BusinessException, SQLException {
        FormDataManager dataManager = (FormDataManager)AppContext.getBean("formDataManager");
        FormTriggerManager triggerManager = (FormTriggerManager)AppContext.getBean("formTriggerManager");
        FormTriggerActionContext actionContext = (FormTriggerActionContext)context.getExtAttrs().get("triggerContext");
        FormTriggerUtil.getFormAuth4UnflowTemplate(toFormBean, templateId, Enums.FormAuthorizationType.add, FormBindAuthBean.AuthName.ADD);
        Iterator<Map.Entry<Long, List<FormDataMasterBean>>> entryIterator = masterBeans.entrySet().iterator();

        while(entryIterator.hasNext()) {
            Map.Entry<Long, List<FormDataMasterBean>> masterEntry = entryIterator.next();
            long sender = masterEntry.getKey();
            Iterator<FormDataMasterBean> beanIterator = masterEntry.getValue().iterator();

            while(beanIterator.hasNext()) {
                FormDataMasterBean formDataMasterBean = beanIterator.next();
                refreshData(actionContext, toFormBean, formDataMasterBean, formDataMasterBean.getId(), attachmentMap, false);
                dataManager.saveDataAndContent(toFormBean, formDataMasterBean, sender, templateId, "");
                // Triggers use the module type that belongs to the target form's type and run
                // right after each record's data is stored.
                triggerManager.doTrigger(Enums.FormType.getEnumByKey(toFormBean.getFormType()).getModuleType().getKey(), formDataMasterBean.getId().longValue(), toFormBean.getId().longValue(), false);
                saveFlowLog(actionContext, toFormBean, true, toFormBean.getFormName(), "", false);
            }
        }

        return Collections.emptyList();
    }

    /**
     * Holds the persistence work shared by both save paths. Location rows no longer in the data
     * are removed first. Flow records are then inserted here and their serial-number records
     * saved. Unflow records instead get an insert entry in the form log, whose failure is only
     * logged. Collected attachments go to FormTriggerUtil.dealAttachment with the source module id
     * and moduleId. A trigger record is written last.
     */
    private static void refreshData(FormTriggerActionContext context, FormBean toFormBean, FormDataMasterBean formDataMasterBean, long moduleId, Map<String, Map<Long, Set<Long>>> attachmentMap, boolean isFlow) throws BusinessException, SQLException {
        FormDataManager dataManager = (FormDataManager)AppContext.getBean("formDataManager");
        dataManager.deleteNotInFormDataLbs(formDataMasterBean, FormFieldComEnum.MAP_MARKED.getKey());
        if (isFlow) {
            dataManager.insertOrUpdateMasterData(formDataMasterBean);
        }

        if (isFlow) {
            List<FormSerialCalculateRecord> serialRecordList = (List)formDataMasterBean.getExtraAttr("serialCalRecords");
            if (Strings.isNotEmpty(serialRecordList)) {
                SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager)AppContext.getBean("serialCalRecordManager");
                serialCalRecordManager.save(serialRecordList);
            }
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(ResourceUtil.getString("form.trigger.triggerSet.unflow.log", new Object[]{context.getTitle(), ResourceUtil.getString("form.businesstype.trigger.create.unflow.label"), ResourceUtil.getString("form.oper.new.label")}));
            FormLogManager logManager = (FormLogManager)AppContext.getBean("formLogManager");
            String log = logManager.getLogs(formDataMasterBean, MainbodyStatus.STATUS_POST_SAVE, toFormBean);
            if (Strings.isNotBlank(log)) {
                sb.append(",").append(log);
            }

            try {
                logManager.saveOrUpdateLog(toFormBean.getId(), toFormBean.getFormType(), formDataMasterBean.getId(), 0L, Enums.FormLogOperateType.INSERT.getKey(), sb.toString(), formDataMasterBean.getStartMemberId(), formDataMasterBean.getStartDate());
            } catch (Exception e) {
                LOGGER.error("日志记录异常！", e);
            }
        }

        if (attachmentMap != null && !attachmentMap.isEmpty()) {
            FormTriggerUtil.dealAttachment(context.getModuleId(), moduleId, attachmentMap);
            updateImageAttType(moduleId);
        }

        // The description is "formId|moduleId|dataId"; both callers pass the data id as moduleId,
        // so form 100 and record 200 give "100|200|200". One record is written per sub data id the
        // action context holds.
        getNewRecord(context, Long.valueOf(moduleId), toFormBean.getId() + "|" + moduleId + "|" + formDataMasterBean.getId(), FormTriggerBean.TriggerState.TRIGGERED, context.getDateSubIds());
    }

    /**
     * Every attachment of the given reference whose MIME type contains "image" and whose type is
     * not already 0 is set to type 0 and updated one by one; the rest are left as they are.
     */
    private static void updateImageAttType(Long moduleId) {
        AttachmentManager attachmentManager = (AttachmentManager)AppContext.getBean("attachmentManager");
        List<Attachment> newAttList = attachmentManager.getByReference(moduleId);
        if (Strings.isNotEmpty(newAttList)) {
            Iterator<Attachment> attIterator = newAttList.iterator();

            while(attIterator.hasNext()) {
                Attachment att = attIterator.next();
                if (att.getMimeType().contains("image") && att.getType() != 0) {
                    att.setType(0);
                    attachmentManager.update(att);
                }
            }
        }

    }

    /**
     * Records the outcome of creating a flow or unflow record against the source form of the
     * action context. isFlow picks the running-log type and the message prefix; a success message
     * names templateName, a failure also carries reason. A process log entry is added only when
     * the source form is a flow form, using the process id of the collaboration summary found for
     * the context's module id. The running log is always written, and a failure is also saved as a
     * "triggerUnFlow" fail message on toFormBean.
     */
    private static void saveFlowLog(FormTriggerActionContext context, FormBean toFormBean, boolean isSuccess, String templateName, String reason, boolean isFlow) throws BusinessException {
        com.rentedex.cap4.form.bean.FormBean formBean = context.getFormBean();
        com.rentedex.cap4.form.bean.FormDataMasterBean masterBean = context.getMasterBean();
        // msg starts as reason, but both branches below rebuild it; only the failure text appends
        // the original reason after the prefix and template name.
        String msg = reason;
        CapLogType type = CapLogType.MAGICCREATEFLOW;
        String preStr = "新建流程";
        if (!isFlow) {
            preStr = "新建记录";
            type = CapLogType.MAGICCREATEUNFLOW;
        }

        if (isSuccess) {
            msg = preStr + "《" + templateName + "》成功！";
        } else {
            msg = preStr + "《" + templateName + "》失败！原因：" + msg;
        }

        if (formBean.isFlowForm()) {
            ProcessLogManager processLogManager = (ProcessLogManager)AppContext.getBean("processLogManager");
            processLogManager.insertLog(AppContext.getCurrentUser(), Long.parseLong(com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil.getColSummaryByContent(context.getModuleId()).getProcessId()), 1L, isFlow ? ProcessLogAction.createFlow : ProcessLogAction.createUnFlow, new String[]{msg});
        }

        saveLog(formBean, masterBean, msg, type, AppContext.currentUserId(), AppContext.currentAccountName(), AppContext.getRemoteAddr());
        if (!isSuccess) {
            saveFailMsg(toFormBean, "triggerUnFlow", context.getTitle() + " 动作[" + context.getActionBean().getName() + "]", reason, AppContext.getCurrentUser().getId());
        }

    }

    /**
     * With no sub data ids, writes a single trigger record for sub id 0. Otherwise it writes one
     * record per id, all with the same content id, description and state.
     */
    private static void getNewRecord(FormTriggerActionContext context, Long contentId, String desc, FormTriggerBean.TriggerState state, Collection<Long> subDataIds) throws BusinessException {
        if (Strings.isEmpty(subDataIds)) {
            getNewRecord(context, contentId, desc, state, 0L);
        } else {
            Iterator<Long> subIdIterator = subDataIds.iterator();

            while(subIdIterator.hasNext()) {
                Long subId = subIdIterator.next();
                getNewRecord(context, contentId, desc, state, subId);
            }
        }

    }

    /**
     * Writes one trigger execution record through CAP4FormTriggerManager; the collection overload
     * fans out to this one.
     */
    public static void getNewRecord(FormTriggerActionContext context, Long contentId, String desc, FormTriggerBean.TriggerState state, Long subDataId) throws BusinessException {
        CAP4FormTriggerManager cap4FormTriggerManager = (CAP4FormTriggerManager)AppContext.getBean("cap4FormTriggerManager");
        cap4FormTriggerManager.getNewRecord(context, contentId, desc, state, subDataId);
    }

    /**
     * Updates one existing record of toFormBean with the fill-back values in updateArgsEntity and
     * returns result maps carrying "success" and "msg". The record whose id is the entity's source
     * data id is loaded and snapshotted before any change. Master values and then sub rows are
     * written. dealData refreshes, validates and logs, and doSaveData runs only when dealData
     * reports success. An empty list means no record was found or dealData returned false; an
     * exception becomes a map with "success" "0".
     */
    public static List<Map<String, Object>> updateUnflowData(DataMagicContext context, FormBean toFormBean, UpdateArgsEntity updateArgsEntity) {
        List<Map<String, Object>> results = new ArrayList<>();

        try {
            Long sourceDataId = updateArgsEntity.getSourceDataId();
            FormDataDAO formDataDAO = (FormDataDAO)AppContext.getBean("formDataDAO");
            FormDataMasterBean targetMasterData = formDataDAO.selectDataByMasterId(sourceDataId, toFormBean, null);
            if (targetMasterData == null) {
                return results;
            }

            // The clone is the pre-update state. setFieldValue reads old attachment references
            // from it, the form log diff compares against it, and the private validateData writes
            // it back when validation fails.
            FormDataMasterBean oldTargetBean = (FormDataMasterBean)targetMasterData.clone();
            Map<String, Map<Long, Set<Long>>> attachmentMap = new HashMap<>();
            FormTriggerActionContext actionContext = (FormTriggerActionContext)context.getExtAttrs().get("triggerContext");
            // Only fields named in the action's fill-back settings are written, for master and sub
            // rows alike.
            Set<String> fillBackFieldList = getFillBackFieldList(actionContext);
            setFieldValue(oldTargetBean, toFormBean, targetMasterData, updateArgsEntity.getMasterData(), fillBackFieldList, attachmentMap);
            Map<String, List<Map<String, Object>>> subDataListMap = updateArgsEntity.getSubData();
            if (subDataListMap != null && !subDataListMap.isEmpty()) {
                Iterator<Map.Entry<String, List<Map<String, Object>>>> subIterator;
                Map.Entry<String, List<Map<String, Object>>> entry;
                String subTableName;
                List<Map<String, Object>> subDataList;
                // With needAddSlaveRow, each listed sub table first loses its null rows, then gets
                // one new row per data map. Each new row has a fresh id and is linked to the
                // master. Tables unknown to the target form and empty lists are skipped.
                if (actionContext.getActionBean().needAddSlaveRow()) {
                    subIterator = subDataListMap.entrySet().iterator();

                    while(subIterator.hasNext()) {
                        entry = subIterator.next();
                        subTableName = entry.getKey();
                        subDataList = entry.getValue();
                        if (Strings.isEmpty(subDataList)) {
                            continue;
                        }

                        FormTableBean toTableBean = toFormBean.getTableByTableName(subTableName);
                        if (toTableBean != null) {
                            com.rentedex.ctp.form.util.FormUtil.deleteNullDataOfSubdataBean(subTableName, targetMasterData, toFormBean, false);
                            Iterator<Map<String, Object>> subDataIterator = subDataList.iterator();

                            while(subDataIterator.hasNext()) {
                                Map<String, Object> subData = subDataIterator.next();
                                FormDataSubBean subDataBean = addNewSubBean(targetMasterData, toTableBean, UUIDLong.longUUID());
                                setFieldValue(oldTargetBean, toFormBean, subDataBean, subData, fillBackFieldList, attachmentMap);
                                targetMasterData.addSubData(subTableName, subDataBean);
                            }
                        }
                    }
                } else {
                    // Otherwise rows are updated in place: each data map names its row through
                    // "sourceDataId". A missing key falls back to a freshly generated id that
                    // normally matches no row, so that map only produces the warning below.
                    subIterator = subDataListMap.entrySet().iterator();

                    while(subIterator.hasNext()) {
                        entry = subIterator.next();
                        subTableName = entry.getKey();
                        subDataList = entry.getValue();
                        if (!Strings.isEmpty(subDataList)) {
                            FormTableBean toTableBean = toFormBean.getTableByTableName(subTableName);
                            if (toTableBean != null) {
                                Iterator<Map<String, Object>> subDataIterator = subDataList.iterator();

                                while(subDataIterator.hasNext()) {
                                    Map<String, Object> subData = subDataIterator.next();
                                    Long recordId = ParamUtil.getLong(subData, "sourceDataId", UUIDLong.longUUID());
                                    FormDataSubBean subDataBean = targetMasterData.getFormDataSubBeanById(subTableName, recordId);
                                    if (subDataBean == null) {
                                        LOGGER.warn("无法找到重表记录为 " + recordId + "的数据  无法更新");
                                    } else {
                                        setFieldValue(oldTargetBean, toFormBean, subDataBean, subData, fillBackFieldList, attachmentMap);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // mapLocateIdMap is null on this path, so no map locations are bound. changeField
            // receives the fill-back field set, which dealData uses for its log text.
            boolean success = dealData(actionContext, toFormBean, targetMasterData, oldTargetBean, fillBackFieldList, null, attachmentMap);
            Map<String, Object> resultData = new HashMap<>();
            if (success) {
                // doSaveData reads the modified-field list that dealData left in the thread
                // context, so it has to follow dealData on the same thread.
                doSaveData(actionContext, toFormBean, targetMasterData);
                resultData.put("success", "1");
                resultData.put("msg", "更新《" + toFormBean.getFormName() + "》成功！");
                results.add(resultData);
                // The running-log line names the action title, the target form and the trigger,
                // and is filed against the source form and master record of the action context.
                String log = new StringBuilder().append("《").append(actionContext.getTitle()).append("》").append("更新《").append(toFormBean.getFormName()).append("》成功！")
                        .append("关系《").append(actionContext.getTriggerBean().getName()).append("》.").toString();
                saveLog(actionContext.getFormBean(), actionContext.getMasterBean(), log, CapLogType.MAGICUPDATE);
            }
        } catch (Exception e) {
            Map<String, Object> resultData = new HashMap<>();
            resultData.put("success", "0");
            resultData.put("msg", e.getLocalizedMessage());
            results.add(resultData);
            LOGGER.warn("更新失败");
        }

        return results;
    }

    /**
     * Extracts target field names from the action's FillBack parameter. Each entry name is split
     * at dots and its second part kept, so "formmain_0012.field0003" gives "field0003". A missing
     * parameter or a name without a dot throws, which updateUnflowData turns into a failed result.
     */
    private static Set<String> getFillBackFieldList(FormTriggerActionContext actionContext) {
        Set<String> result = new HashSet<>();
        FormTriggerActionBean actionBean = actionContext.getActionBean();
        List<SimpleObjectBean> fillBackList = (List)actionBean.getParam(FormTriggerBean.ActionParam.FillBack.getKey());
        Iterator<SimpleObjectBean> fillBackIterator = fillBackList.iterator();

        while(fillBackIterator.hasNext()) {
            SimpleObjectBean sob = fillBackIterator.next();
            String[] valueArray = sob.getName().split("[.]");
            result.add(valueArray[1]);
        }

        return result;
    }

    /**
     * Builds a sub row holding only its id and formmain_id, the id of the master it belongs to;
     * the caller then fills fields and attaches it with addSubData.
     */
    private static FormDataSubBean addNewSubBean(FormDataMasterBean toMasterBean, FormTableBean toTableBean, Long recordId) {
        Map<String, Object> valueMap = new HashMap<>();
        valueMap.put(Enums.SubTableField.id.getKey(), recordId);
        valueMap.put(Enums.SubTableField.formmain_id.getKey(), toMasterBean.getId());
        return new FormDataSubBean(valueMap, toTableBean, toMasterBean, new boolean[]{true});
    }

    /**
     * Copies values from valueMap onto dataBean, which may be the master or a sub row. Attachment
     * fields do not take the value itself. The value is read as the source attachment reference,
     * and the field gets a reference id linked to that source in attachmentMap. Other fields take
     * the value as is.
     */
    private static void setFieldValue(FormDataMasterBean oldTargetBean, FormBean toFormBean, FormDataBean dataBean, Map<String, Object> valueMap, Set<String> fillBackFieldList, Map<String, Map<Long, Set<Long>>> attachmentMap) throws BusinessException {
        Iterator<Map.Entry<String, Object>> entryIterator = valueMap.entrySet().iterator();

        while(true) {
            while(true) {
                Map.Entry<String, Object> entry;
                FormFieldBean fieldBean;
                // only fields named "field..." that are configured for fill-back are written
                do {
                    do {
                        if (!entryIterator.hasNext()) {
                            return;
                        }

                        entry = entryIterator.next();
                    } while(!entry.getKey().startsWith("field"));
                } while(!fillBackFieldList.contains(entry.getKey()));

                String key = entry.getKey();
                Object value = entry.getValue();
                fieldBean = toFormBean.getFieldBeanByName(key);
                if (fieldBean != null && fieldBean.isAttachment(true, true)) {
                    Object oldValue = null;
                    // Multi-attachment OUTWRITE fields keep their existing reference id, read from
                    // the snapshot's master or from its sub row with the same id. Old value 500
                    // with value "77" records {field: {77: {500}}}, and the field stays 500.
                    // Without an old value, a new id is created and recorded the same way.
                    if (fieldBean.getInputTypeEnum() == FormFieldComEnum.OUTWRITE && "multiattachment".equals(fieldBean.getFormatType())) {
                        if (fieldBean.isMasterField()) {
                            oldValue = oldTargetBean.getFieldValue(key);
                        } else {
                            Map<String, Object> oldSubData = oldTargetBean.getSubDataMapById(fieldBean.getOwnerTableName(), dataBean.getId());
                            if (oldSubData != null) {
                                oldValue = oldSubData.get(key);
                            }
                        }

                        // getAttchSubReference already records the new id; the block below then
                        // adds that same id to the same set, which changes nothing further.
                        if (oldValue == null) {
                            oldValue = getAttchSubReference(true, attachmentMap, fieldBean, null, null, value);
                        }

                        if (oldValue != null && !StringUtil.checkNull(String.valueOf(value))) {
                            Map<Long, Set<Long>> temp = attachmentMap.get(fieldBean.getName());
                            if (temp == null) {
                                temp = new HashMap<>();
                            }

                            Long subReference = Long.parseLong(value.toString());
                            Set<Long> tempList = temp.get(subReference);
                            if (tempList == null) {
                                tempList = new HashSet<>();
                            }

                            tempList.add(Long.parseLong(oldValue.toString()));
                            temp.put(subReference, tempList);
                            attachmentMap.put(fieldBean.getName(), temp);
                        }

                        dataBean.addFieldValue(key, oldValue);
                    } else {
                        // Every other attachment field gets a brand-new reference id on each
                        // update, registered against the source reference in value.
                        Long newId = getAttchSubReference(true, attachmentMap, fieldBean, null, null, value);
                        dataBean.addFieldValue(key, newId);
                    }
                } else {
                    dataBean.addFieldValue(key, value);
                }
            }
        }
    }

    /**
     * Refreshes, validates and logs an updated record, returning true only when all of that
     * succeeds. A refresh exception returns false without any message. The form log diff is
     * computed against the snapshot, then the private validateData either stores the record or
     * restores the snapshot. A check-rule or uniqueness failure sends an error and returns false.
     * Otherwise the modified fields go into the thread context, attachments and location rows are
     * settled, and a modify entry is written to the form log.
     */
    private static boolean dealData(FormTriggerActionContext context, FormBean toFormBean, FormDataMasterBean targetMasterBean, FormDataMasterBean oldTargetBean, Set<String> changeField, Map<String, Map<Long, Set<String>>> mapLocateIdMap, Map<String, Map<Long, Set<Long>>> attachmentMap) throws BusinessException, SQLException, CloneNotSupportedException {
        FormManager formManager = (FormManager)AppContext.getBean("formManager");
        FormRelationManager relationManager = (FormRelationManager)AppContext.getBean("formRelationManager");
        targetMasterBean.setModifyDate(DateUtil.currentTimestamp());
        if (mapLocateIdMap != null && !mapLocateIdMap.isEmpty()) {
            FormTriggerUtil.dealMapLocate(targetMasterBean.getId(), toFormBean, mapLocateIdMap);
            LbsManager lbsManager = (LbsManager)AppContext.getBean("lbsManager");
            lbsManager.updateStateByMasterDataId(targetMasterBean.getId(), 2);
        }

        relationManager.dealAllOrgFieldRelation(toFormBean, targetMasterBean, null, false, false);

        try {
            formManager.refreshFormData(toFormBean.getId(), targetMasterBean, null, false, false, true);
        } catch (Exception e) {
            return false;
        }

        FormLogManager logManager = (FormLogManager)AppContext.getBean("formLogManager");
        String log = logManager.getLogs(targetMasterBean, MainbodyStatus.STATUS_POST_UPDATE, toFormBean, oldTargetBean);
        List<String> modifyFieldList = new ArrayList<>();
        String rule = validateData(toFormBean, targetMasterBean, modifyFieldList, oldTargetBean);
        String error = null;
        // Only "checkRule", "uniqueMarked" and "unique" map to a message; any other non-blank
        // result from validateData leaves error null, and the update carries on as a success.
        if ("checkRule".equals(rule)) {
            error = "form.baseinfo.checkRule.label";
        } else if ("uniqueMarked".equals(rule) || "unique".equals(rule)) {
            error = "form.unique.marked.label";
        }

        if (Strings.isNotBlank(error)) {
            // The rule name stays at the front of the text. sendErrorMsg checks it to decide on a
            // system message and strips the uniqueness markers before display.
            error = rule + "《" + context.getFormBean().getFormName() + "》更新《" + toFormBean.getFormName() + "》失败，更新的数据不符合表单" + ResourceUtil.getString(error) + "的规则定义，更新记录失败！";
            sendErrorMsg(context, toFormBean, error, true);
            return false;
        } else {
            // The key includes the record id, so updates of different records on one thread keep
            // separate lists; doSaveData reads the entry back for its trigger run.
            AppContext.putThreadContext("fill_back_modifyFields_" + targetMasterBean.getId(), modifyFieldList);
            if (attachmentMap != null && !attachmentMap.isEmpty()) {
                FormTriggerUtil.dealAttachment(context.getModuleId(), targetMasterBean.getId(), attachmentMap);
                updateImageAttType(targetMasterBean.getId());
            }

            FormDataManager dataManager = (FormDataManager)AppContext.getBean("formDataManager");
            dataManager.deleteNotInFormDataLbs(targetMasterBean, FormFieldComEnum.MAP_MARKED.getKey());
            StringBuilder info = new StringBuilder();
            info.append(ResourceUtil.getString("form.trigger.triggerSet.unflow.log", new Object[]{"《" + context.getTitle() + "》", ResourceUtil.getString("form.businesstype.trigger.update.label"), ResourceUtil.getString("form.trigger.triggerSet.modify.label")}));

            // Uses the form log diff when there is one. Otherwise it lists the display names of
            // the fill-back fields, with the trailing comma cut, or adds a note that no field
            // could be modified. A fill-back field missing from the form throws here, and the
            // catch appends an error note instead.
            try {
                if (Strings.isNotBlank(log)) {
                    info.append(",").append(log);
                } else {
                    StringBuilder fieldNames = new StringBuilder();
                    Iterator<String> fieldIterator = changeField.iterator();

                    while(fieldIterator.hasNext()) {
                        String changedField = fieldIterator.next();
                        FormFieldBean fieldBean = toFormBean.getFieldBeanByName(changedField);
                        fieldNames.append(fieldBean.getDisplay()).append(",");
                    }

                    if (Strings.isNotBlank(fieldNames.toString())) {
                        fieldNames.setLength(fieldNames.length() - 1);
                        info.append("域：").append(fieldNames.toString());
                    } else {
                        info.append(",但当前表单《").append(toFormBean.getFormName()).append("》没有符合条件的可修改的数据域！");
                    }
                }
            } catch (Exception e) {
                LOGGER.error(context.getTriggerBean().getName() + "日志记录异常", e);
                info.append(",日志记录异常");
            }

            logManager.saveOrUpdateLog(toFormBean.getId(), toFormBean.getFormType(), targetMasterBean.getId(), targetMasterBean.getId(), 0L, Enums.FormLogOperateType.MODIFY.getKey(), info.toString(), targetMasterBean.getStartMemberId(), targetMasterBean.getStartDate());
            return true;
        }
    }

    /**
     * Returns blank when the record passes and the failing rule text otherwise. Check rules run
     * first, and nothing is written if they fail. Then the fields changed against the old bean are
     * added to changeFieldList. The record is saved and validated with that list, and on failure
     * the old bean is saved back in its place.
     */
    private static String validateData(FormBean formBean, FormDataMasterBean masterBean, List<String> changeFieldList, FormDataMasterBean oldDataBean) throws BusinessException, SQLException {
        String result = FormTriggerUtil.validateFormCheckRule(formBean, masterBean);
        if (Strings.isBlank(result)) {
            if (changeFieldList != null) {
                // The list is filled before the second validation, so the caller holds it even
                // when that validation fails.
                changeFieldList.addAll(masterBean.getModifiedFields(oldDataBean));
            }

            FormDataManager dataManager = (FormDataManager)AppContext.getBean("formDataManager");
            dataManager.insertOrUpdateMasterData(masterBean);
            List<FormDataMasterBean> dataList = new ArrayList<>();
            dataList.add(masterBean);
            result = FormTriggerUtil.validateData(formBean, dataList, changeFieldList);
            if (Strings.isNotBlank(result)) {
                dataManager.insertOrUpdateMasterData(oldDataBean);
            }
        }

        return result;
    }

    /**
     * Finishes a successful update. Enum item ids are collected without duplicates from select and
     * radio fields, and from relation fields pointing at multi-enum data or at member data shown
     * as select or radio. Each collected id gets its reference updated, and errors there are only
     * logged. Serial-number records are saved, form triggers run with the modified fields dealData
     * stored, and a trigger record is written.
     */
    private static void doSaveData(FormTriggerActionContext context, FormBean toFormBean, FormDataMasterBean targetMasterBean) throws BusinessException, SQLException {
        Set<Object> needUpdateEnumsSet = new LinkedHashSet<>();
        List<FormFieldBean> allFields = toFormBean.getAllFieldBeans();
        Iterator<FormFieldBean> fieldIterator = allFields.iterator();

        while(fieldIterator.hasNext()) {
            FormFieldBean field = fieldIterator.next();
            boolean updateEnumTag = false;
            FormRelation dataRelation;
            if (!field.getInputTypeEnum().getKey().equalsIgnoreCase(FormFieldComEnum.SELECT.getKey()) && !field.getInputTypeEnum().getKey().equalsIgnoreCase(FormFieldComEnum.RADIO.getKey())) {
                if (field.getInputTypeEnum().getKey().equalsIgnoreCase(FormFieldComEnum.RELATION.getKey())) {
                    dataRelation = field.getFormRelation();
                    if (dataRelation != null && dataRelation.getToRelationAttrType() == FormRelationEnums.ToRelationAttrType.data_relation_multiEnum.getKey()) {
                        updateEnumTag = true;
                    } else if (dataRelation != null && dataRelation.getToRelationAttrType() == FormRelationEnums.ToRelationAttrType.data_relation_member.getKey()) {
                        String inputType = FormRelationEnums.ViewAttrValue.getEnumByKey(dataRelation.getViewAttr()).getInputType();
                        if (inputType != null && (inputType.equalsIgnoreCase(FormFieldComEnum.SELECT.getKey()) || inputType.equalsIgnoreCase(FormFieldComEnum.RADIO.getKey()))) {
                            updateEnumTag = true;
                        }
                    }
                }
            } else {
                updateEnumTag = true;
            }

            if (updateEnumTag) {
                needUpdateEnumsSet.addAll(targetMasterBean.getDataList(field.getName()));
            }
        }

        if (needUpdateEnumsSet.size() > 0) {
            try {
                EnumManager enumManagerNew = (EnumManager)AppContext.getBean("enumManagerNew");
                Iterator<Object> enumIterator = needUpdateEnumsSet.iterator();

                while(enumIterator.hasNext()) {
                    Object objval = enumIterator.next();
                    // Empty and "0" values are skipped; parsing through BigDecimal lets a decimal
                    // form such as "4567.0" still yield item 4567.
                    if (!StringUtil.checkNull(String.valueOf(objval)) && !"0".equals(String.valueOf(objval))) {
                        enumManagerNew.updateEnumItemRef(Long.valueOf((new BigDecimal(String.valueOf(objval))).longValue()));
                    }
                }
            } catch (Exception e) {
                LOGGER.error("更新枚举状态异常……", e);
            }
        }

        // Serial-number records prepared on the bean under "serialCalRecords" are saved only when
        // present, as in refreshData's flow path.
        List<FormSerialCalculateRecord> serialRecordList = (List)targetMasterBean.getExtraAttr("serialCalRecords");
        if (Strings.isNotEmpty(serialRecordList)) {
            SerialCalRecordManager serialCalRecordManager = (SerialCalRecordManager)AppContext.getBean("serialCalRecordManager");
            serialCalRecordManager.save(serialRecordList);
        }

        FormTriggerManager triggerManager = (FormTriggerManager)AppContext.getBean("formTriggerManager");
        // Reads the list dealData stored under the same key; the entry is left in the thread
        // context.
        List<String> modifyFields = (List)AppContext.getThreadContext("fill_back_modifyFields_" + targetMasterBean.getId());
        triggerManager.doTrigger(Enums.FormType.getEnumByKey(toFormBean.getFormType()).getModuleType().getKey(), targetMasterBean.getId().longValue(), toFormBean.getId().longValue(), null, modifyFields, false);
        getNewRecord(context, targetMasterBean.getId(), toFormBean.getId() + "|" + targetMasterBean.getId() + "|" + targetMasterBean.getId(), FormTriggerBean.TriggerState.TRIGGERED, context.getDateSubIds());
        LOGGER.info(context.getTriggerBean().getName() + "数据保存完成：" + toFormBean.getFormName() + toFormBean.getId() + targetMasterBean.getId());
    }

    /**
     * Reports that an update matched no target data. The text starts with the "noDataWarn" marker
     * and names the sub row by its sort number when one is given. In a pre-check nothing is sent.
     * The text is appended to the "DATA_MSG" thread-context entry, each message ending with ";"
     * ("A;" then "A;B;"). Otherwise it goes through sendErrorMsg with no target form.
     */
    public static void sendNoMatchDataWarn(FormTriggerActionContext context, com.rentedex.cap4.form.bean.FormDataSubBean sourceSubBean, boolean isPre) throws BusinessException {
        String error = "noDataWarn" + (sourceSubBean == null ? "" : "明细表第 " + sourceSubBean.getSort() + " 行") + "更新记录没有匹配到目标数据";
        if (!isPre) {
            sendErrorMsg(context, null, error, true);
        }

        if (isPre) {
            String msg = (String)AppContext.getThreadContext("DATA_MSG");
            if (StringUtil.checkNull(msg)) {
                msg = error + ";";
            } else {
                msg = msg + error + ";";
            }

            AppContext.putThreadContext("DATA_MSG", msg);
        }

    }

    /**
     * Logs an update failure of the action's trigger and, when needSend is set, spreads it.
     * Markers are removed for display; "uniqueMarked" is replaced before "unique", so no stray
     * "Marked" remains. A system message reaches the context's error receivers only if the reason
     * carries a marker and the action asks for no-data warnings. Flow source forms also get a
     * process log entry and a trigger record. A fail message is stored on the target form, and a
     * running-log line is written.
     */
    public static void sendErrorMsg(FormTriggerActionContext context, FormBean toFormBean, String reason, boolean needSend) throws BusinessException {
        Set<Long> errorReceivers = context.getErrorReceivers();
        String msg = "表单 " + context.getFormBean().getFormName() + " 名称为【" + context.getTriggerBean().getName() + "】的更新失败！！ 原因：";
        String errorMsg = msg + reason.replace("noDataWarn", "");
        errorMsg = errorMsg.replace("uniqueMarked", "").replace("unique", "");
        LOGGER.error(errorMsg);
        if (needSend) {
            // The check for "unique" also matches reasons carrying "uniqueMarked".
            if ((reason.contains("noDataWarn") || reason.contains("uniqueMarked") || reason.contains("unique")) && context.getActionBean().needNoDataWarn()) {
                UserMessageManager messageManager = (UserMessageManager)AppContext.getBean("userMessageManager");
                messageManager.sendSystemMessage(MessageContent.get(errorMsg, new Object[0]), ApplicationCategoryEnum.cap4Form, 2L, MessageReceiver.get(-1L, errorReceivers), new Object[0]);
            }

            if (context.getFormBean().isFlowForm()) {
                ProcessLogManager processLogManager = (ProcessLogManager)AppContext.getBean("processLogManager");
                processLogManager.insertLog(AppContext.getCurrentUser(), Long.parseLong(FormTriggerUtil.getColSummaryByContent(context.getModuleId()).getProcessId()), 1L, ProcessLogAction.updateData, new String[]{errorMsg});
                getNewRecord(context, 0L, "", FormTriggerBean.TriggerState.TRIGGERED, 0L);
            }

            // Without a target form, the provider form id is derived from the action's businessId,
            // versionId and methodName parameters, each defaulting to an empty string, and the
            // form is loaded from the cache.
            if (toFormBean == null && context.getActionBean() != null) {
                Map<String, Object> params = context.getActionBean().getParam();
                String businessId = ParamUtil.getString(params, "businessId", "");
                String versionId = ParamUtil.getString(params, "versionId", "");
                String methodId = ParamUtil.getString(params, "methodName", "");
                long formId = MagicHandleFormUtils.getProviderFormId(businessId, versionId, methodId);
                FormCacheManager formCacheManager = (FormCacheManager)AppContext.getBean("formCacheManager");
                toFormBean = formCacheManager.getForm(formId);
            }

            if (toFormBean != null) {
                saveFailMsg(toFormBean, "fillBack", context.getTitle(), errorMsg, AppContext.getCurrentUser().getId());
            }

            saveCheckErrMsg(context, errorMsg, CapLogType.MAGICUPDATE);
        }

    }

    /**
     * Writes an operate-fail entry to the form log of formBean with data ids 0. "fillBack" and
     * "triggerUnFlow" get their own wording with the flow title; any other type keeps the generic
     * i18n prefix. Exceptions while logging are caught and only logged, so reporting a failure
     * never throws from here.
     */
    private static void saveFailMsg(FormBean formBean, String operateType, String flowTitle, String errorMsg, long userId) {
        try {
            String msg = ResourceUtil.getString("form.trigger.operate.fail.all.label") + errorMsg;
            if ("fillBack".equals(operateType)) {
                msg = "《" + flowTitle + "》试图通过更新记录修改数据但失败，原因：" + errorMsg;
            } else if ("triggerUnFlow".equals(operateType)) {
                msg = "《" + flowTitle + "》" + ResourceUtil.getString("form.businesstype.trigger.create.unflow.label") + "失败，原因：" + errorMsg;
            }

            LOGGER.error(msg);
            FormLogManager logManager = (FormLogManager)AppContext.getBean("formLogManager");
            logManager.saveOrUpdateLog(formBean.getId(), formBean.getFormType(), 0L, 0L, Enums.FormLogOperateType.OPERATEFAIL.getKey(), msg, userId, DateUtil.currentDate());
        } catch (Exception e) {
            LOGGER.error("操作日志记录异常......", e);
        }

    }

    /**
     * Prefixes the reason with the log type's text and files it as a running-log line for the
     * action's source form and master record.
     */
    public static void saveCheckErrMsg(FormTriggerActionContext context, String reason, CapLogType type) {
        String errorMsg = type.getText() + "失败！原因：" + reason;
        saveLog(context.getFormBean(), context.getMasterBean(), errorMsg, type);
    }

    /**
     * Running-log variant for a cap4 form bean. The business configuration is looked up by form
     * id, and the entry carries data id 0. Any exception during lookup or writing is logged and
     * swallowed.
     */
    public static void saveFailMsg(com.rentedex.cap4.form.bean.FormBean toFormBean, CapLogType operateType, String flowTitle, String errorMsg) {
        try {
            CapRunningLogManager capRunningLogManager = (CapRunningLogManager)AppContext.getBean("capRunningLogManager");
            BusinessManager businessManager4 = (BusinessManager)AppContext.getBean("businessManager4");
            String msg;
            // CREATEUNFLOW, UPDATE and DISTRIBUTE get their own wording with the flow title; every
            // other type uses the generic i18n prefix.
            switch(operateType) {
                case CREATEUNFLOW:
                    msg = "《" + flowTitle + "》试图通过新建记录设置修改数据但失败，原因：" + errorMsg;
                    break;
                case UPDATE:
                    msg = "《" + flowTitle + "》试图通过更新记录设置修改数据但失败，原因：" + errorMsg;
                    break;
                case DISTRIBUTE:
                    msg = "《" + flowTitle + "》试图通过新建并同步更新设置新建/修改数据但失败，原因：" + errorMsg;
                    break;
                default:
                    msg = ResourceUtil.getString("form.trigger.operate.fail.all.label") + errorMsg;
            }

            LOGGER.error(msg);
            BizConfigBean bizConfig = businessManager4.findBizConfigByFormId(toFormBean.getId());
            capRunningLogManager.saveRunningLog(bizConfig.getId(), bizConfig.getName(), toFormBean.getId(), toFormBean.getFormName(), 0L, operateType.getKey(), msg, 0L, AppContext.currentUserId(), DateUtil.currentDate(), AppContext.currentAccountName(), AppContext.getRemoteAddr());
        } catch (Exception e) {
            LOGGER.error("操作日志记录异常......", e);
        }

    }

    /**
     * Shortcut that takes the operator id, account name and remote address from the current
     * AppContext.
     */
    private static void saveLog(com.rentedex.cap4.form.bean.FormBean formBean, com.rentedex.cap4.form.bean.FormDataMasterBean masterBean, String logDesc, CapLogType type) {
        saveLog(formBean, masterBean, logDesc, type, AppContext.currentUserId(), AppContext.currentAccountName(), AppContext.getRemoteAddr());
    }

    /**
     * Writes one running-log line tied to the form's business configuration and to masterBean's
     * id, starter and start date. Any exception is caught and logged, so logging does not break
     * the calling operation.
     */
    private static void saveLog(com.rentedex.cap4.form.bean.FormBean formBean, com.rentedex.cap4.form.bean.FormDataMasterBean masterBean, String logDesc, CapLogType type, Long operatorId, String operatorOrgName, String ipAddress) {
        try {
            CapRunningLogManager capRunningLogManager = (CapRunningLogManager)AppContext.getBean("capRunningLogManager");
            BusinessManager businessManager4 = (BusinessManager)AppContext.getBean("businessManager4");
            BizConfigBean bizConfig = businessManager4.findBizConfigByFormId(formBean.getId());
            capRunningLogManager.saveRunningLog(bizConfig.getId(), bizConfig.getName(), formBean.getId(), formBean.getFormName(), masterBean.getId(), type.getKey(), logDesc, operatorId, masterBean.getStartMemberId(), masterBean.getStartDate(), operatorOrgName, ipAddress);
        } catch (Exception e) {
            LOGGER.error("日志记录异常！", e);
        }

    }
}
