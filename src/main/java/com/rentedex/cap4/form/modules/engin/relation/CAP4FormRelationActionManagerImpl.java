/*
 * Links form fields to relationship definitions, fetches rows from a target form through SQL built
 * from relation conditions, page filters and mapped fields, and writes the fetched values back
 * into the in-memory master and detail data beans. Automatic (system) relations start from
 * condition fields in dealSysRelation, which fetches matching rows, fills or clears the mapped
 * fields, then cascades into formula recalculation, in-form enum and type relations and further
 * automatic relations. Several inputs travel through AppContext.getThreadContext and
 * putThreadContext rather than parameters: isFrom, waitSentOpen, fieldInnerChangeMap,
 * fieldChangeTag, runtimeCalcEnumSets, ignoreFillMasterField and isRelationCondition. The class
 * also keeps a per-record, per-user cache of relation values, persists relation records, grants
 * access rights, and rebuilds detail tables for auto-summary and auto-increase relations.
 * Collaborators arrive through setters before use.
 */
package com.rentedex.cap4.form.modules.engin.relation;

import com.rentedex.apps.collaboration.api.CollaborationApi;
import com.rentedex.cap4.form.bean.FormAuthViewBean;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormQueryWhereClause;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataDAO;
import com.rentedex.cap4.form.modules.engin.base.formData.CAP4FormDataManager;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.modules.engin.relation.bo.CAP4RelationQueryParamsBO;
import com.rentedex.cap4.form.po.CAPFormRelationRecord;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.service.CAP4FormManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.magic.execute.ICAP4MagicExecuteManager;
import com.rentedex.cap4.magic.utils.MagicHandleFormUtils;
import com.rentedex.cap4.template.util.CAPAttachmentUtil;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.cap.api.manager.CAPFormManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.constants.ApplicationCategoryEnum;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.ctpenumnew.CtpEnumItem;
import com.rentedex.ctp.form.bean.FormFieldComBean;
import com.rentedex.ctp.form.po.FormRelation;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.bo.V3xOrgPost;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.Datetimes;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.StringUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.v3x.common.security.AccessControlBean;

import edu.emory.mathcs.backport.java.util.Collections;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.taglibs.standard.functions.Functions;

/**
 * 外部关联操作
 */
public class CAP4FormRelationActionManagerImpl implements CAP4FormRelationActionManager
{
    private final static Log                       LOGGER                  = CtpLogFactory.getLog(CAP4FormRelationActionManagerImpl.class);
    private CAP4FormRelationRecordDAO              cap4FormRelationRecordDAO;
    private CAP4FormDataDAO                        cap4FormDataDAO;
    private CAP4FormDataManager                    cap4FormDataManager;
    private CAP4FormManager                        cap4FormManager;
    private CAP4FormCacheManager                   cap4FormCacheManager;
    private FormCacheManager                       formCacheManager;
    private CollaborationApi                       collaborationApi;
    private OrgManager                             orgManager;
    private CAPFormManager                         capFormManager;

    /**
     * Relation values cached first by form master data id, then by user id, so two users editing
     * the same record keep separate entries; both levels are ConcurrentHashMaps and the inner
     * value is the map handed to addCacheRelationData.
     */
    private Map<Long, Map<Long, Object>>           cacheRelationDataMap    = new ConcurrentHashMap<Long, Map<Long, Object>>();

    /**** begin 关联字段值缓存 *******/

    @Override
    public void removeCacheRelationData(Long masterId)
    {
        // Only the current user's entry is removed; other users editing the same master record
        // keep theirs.
        if (cacheRelationDataMap.get(masterId) != null)
        {
            Long userId = AppContext.currentUserId();

            cacheRelationDataMap.get(masterId).remove(userId);
            // Once the last user's entry is gone the outer key is dropped as well, so no empty
            // per-user maps are left behind for the record.
            if (cacheRelationDataMap.get(masterId) == null || cacheRelationDataMap.get(masterId).size() == 0)
            {
                cacheRelationDataMap.remove(masterId);
            }
        }
    }

    @Override
    public void addCacheRelationData(Long masterId, Map<String, Object> relationDataMap)
    {
        Long userId = AppContext.currentUserId();

        // The inner per-user map is created lazily on the first add for a master id; a later add
        // by the same user overwrites that user's earlier value.
        if (cacheRelationDataMap.get(masterId) == null)
        {
            cacheRelationDataMap.put(masterId, new ConcurrentHashMap<Long, Object>());
        }

        cacheRelationDataMap.get(masterId).put(userId, relationDataMap);
    }

    @Override
    public Map<String, Object> getCacheRelationData(Long masterId)
    {
        Long userId = AppContext.currentUserId();

        // Null is returned both when nobody has cached anything for this master and, through the
        // inner get, when only other users have; callers cannot tell the two cases apart.
        if (cacheRelationDataMap.get(masterId) == null)
        {
            return null;
        }

        return (Map<String, Object>)cacheRelationDataMap.get(masterId).get(userId);
    }

    /***** end 关联字段值缓存 *********/

    /**
     * 根据源表单以及输入型字段获得对应的关联结构
     */
    @Override
    public FormRelationshipBean getFormRelationshipBeanByFieldName(Long formId, String fieldName)
    {
        // Resolves the field on the cached form and returns the relationship registered under the
        // field's relation id; the form and the field must both exist in the cache, since neither
        // lookup result is null-checked here.
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        FormFieldBean formFieldBean = formBean.getFieldBeanByName(fieldName);
        return cap4FormCacheManager.getFormRelationshipBean(formFieldBean.getRelationId());
    }

    @Override
    public FormRelationshipMapBean getFormRelationshipMapBeanByFieldName(Long formId, String fieldName)
    {
        // Returns the first map bean of the field's relationship whose field-mapping keys contain
        // the field name, or null when the field has no relationship or no map bean maps it.
        FormRelationshipBean formRelationshipBean = getFormRelationshipBeanByFieldName(formId, fieldName);
        if (formRelationshipBean != null)
        {
            List<FormRelationshipMapBean> formRelationshipMapBeans = formRelationshipBean.getRelationMapList();
            for (FormRelationshipMapBean formRelationshipMapBean : formRelationshipMapBeans)
            {
                if (formRelationshipMapBean.getFormRelationFieldMap().containsKey(fieldName))
                {
                    return formRelationshipMapBean;
                }
            }
        }
        return null;
    }

    /**
     * 获得表单中所有有效（未取消）的指定类型的关联map
     * 
     * @param formBean
     * @param relationType
     * @return
     */
    @Override
    public List<FormRelationshipMapBean> getValidFormRelationshipMapBeansByType(FormBean formBean, int relationType)
    {
        // Collects the map beans of every relationship of the form whose state is not 0 and whose
        // type equals relationType; a relationship with a null map list is skipped, and the result
        // follows the order of the form's relationship id list.
        List<Long> formRelationshipIdList = formBean.getFormRelationshipIdList();
        List<FormRelationshipMapBean> formRelationshipMapBeans = new ArrayList<FormRelationshipMapBean>();
        for (Long formRelationshipId : formRelationshipIdList)
        {
            FormRelationshipBean formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(formRelationshipId);
            // 判断是否已经取消
            if (formRelationshipBean.getState() != 0 && formRelationshipBean.getRelationMapList() != null)
            {
                if (formRelationshipBean.getRelationType() == relationType)
                {
                    formRelationshipMapBeans.addAll(formRelationshipBean.getRelationMapList());
                }
            }
        }
        return formRelationshipMapBeans;
    }

    /**
     * 获得表单中所有有效的自动增行关联的触发条件字段
     * 
     * @param formBean
     * @return
     */
    @Override
    public Set<String> getValidAutoIncreaseConditionFields(FormBean formBean)
    {
        // Gathers the trigger field names of all valid auto-increase-row map beans; a field that
        // triggers several map beans appears once because a set is used.
        List<FormRelationshipMapBean> autoIncreaseMapBeans = this.getValidFormRelationshipMapBeansByType(formBean, FormRelationEnums.ViewSelectType.auto_increase_row.getKey());
        Set<String> set = new HashSet<String>();
        for (FormRelationshipMapBean mapBean : autoIncreaseMapBeans)
        {
            // 收集触发字段名
            List<SimpleObjectBean> controlTriggerSets = mapBean.getControlTriggerSet();
            if (controlTriggerSets != null)
            {
                for (SimpleObjectBean sob : controlTriggerSets)
                {
                    set.add(sob.getName());
                }
            }
        }
        return set;
    }

    /**
     * 获得某字段对应的自动增行数据
     */
    @Override
    public Set<FormRelationshipMapBean> getAutoIncreaseByConditionField(FormBean formBean, FormFieldBean formFieldBean)
    {
        // Returns every valid auto-increase-row map bean that lists this field among its trigger
        // fields; the HashSet keeps each map bean once and gives no particular order.
        Set<FormRelationshipMapBean> mapBeans = new HashSet<FormRelationshipMapBean>();
        List<FormRelationshipMapBean> autoIncreaseMapBeans = this.getValidFormRelationshipMapBeansByType(formBean, FormRelationEnums.ViewSelectType.auto_increase_row.getKey());
        for (FormRelationshipMapBean bean : autoIncreaseMapBeans)
        {
            List<SimpleObjectBean> controlTriggerSets = bean.getControlTriggerSet();
            if (controlTriggerSets != null)
            {
                for (SimpleObjectBean sob : controlTriggerSets)
                {
                    if (formFieldBean.getName().equals(sob.getName()))
                    {
                        mapBeans.add(bean);
                    }
                }
            }
        }
        return mapBeans;
    }

    /**
     * 获得 字段手动引用数据 关联字段与关联结构MAP的对应关系
     * 
     * @param formBean
     * @return
     */
    @Override
    public Map<String, FormRelationshipMapBean> getField4ManualFormRelationshipMapBean(FormBean formBean)
    {
        // Keys each valid user-selected map bean by its selected field; when two map beans share a
        // selected field, the one met later in relationship order replaces the earlier one.
        Map<String, FormRelationshipMapBean> formRelationshipMapBeanMap = new HashMap<String, FormRelationshipMapBean>();
        List<FormRelationshipMapBean> formRelationshipMapBeans = this.getValidFormRelationshipMapBeansByType(formBean, FormRelationEnums.ViewSelectType.user.getKey());
        for (FormRelationshipMapBean formRelationshipMapBean : formRelationshipMapBeans)
        {
            formRelationshipMapBeanMap.put(formRelationshipMapBean.getSelectedField(), formRelationshipMapBean);
        }
        return formRelationshipMapBeanMap;
    }

    /**
     * 判断当前关联是否魔方手动引用数据
     * 
     * @param formRelationshipBean
     * @return
     */
    @Override
    public boolean isMagicManualRelation(FormRelationshipBean formRelationshipBean)
    {
        // True only for a non-null relationship of the inner application type that is not a
        // self-referencing manual relation; the relation type is not checked otherwise, so an
        // inner relation of any other type also yields true.
        boolean result = false;
        if (formRelationshipBean == null)
        {
            return result;
        }
        if (FormRelationEnums.relationApplicationType.inner.getKey().equals(formRelationshipBean.getApplicationType()))
        {
            // 同表引用
            if (this.isManualRelationSelf(formRelationshipBean))
            {
                result = false;
            }
            else
            {
                result = true;
            }
        }
        return result;
    }

    /**
     * 判断当前关联是否自表手动引用数据
     * 
     * @param formRelationshipBean
     * @return
     */
    @Override
    public boolean isManualRelationSelf(FormRelationshipBean formRelationshipBean)
    {
        boolean result = false;
        // A self manual relation needs all four conditions together: inner application type,
        // user-selected relation type, and the same form as both source and target.
        if (formRelationshipBean != null
                && FormRelationEnums.relationApplicationType.inner.getKey().equals(formRelationshipBean.getApplicationType())
                && FormRelationEnums.ViewSelectType.user.getKey() == formRelationshipBean.getRelationType()
                && formRelationshipBean.getTargetFormId() == formRelationshipBean.getSourceFormId())
        {
            result = true;
        }
        return result;
    }

    /**
     * 根据源表单和字段信息获取是否自动关联的信息
     */
    @Override
    public boolean isSysRelation(Long formId, String fieldName)
    {
        // True when the field's relationship exists and is of the system (automatic) type; a
        // missing relationship answers false.
        FormRelationshipBean formRelationshipBean = getFormRelationshipBeanByFieldName(formId, fieldName);
        if (formRelationshipBean != null && formRelationshipBean.getRelationType() == FormRelationEnums.ViewSelectType.system.getKey())
        {
            return true;
        }
        return false;
    }

    /**
     * 根据条件字段 获取此字段所有自动关联的信息
     */
    public List<FormRelationshipBean> getFormRelationshipBeansByConditionField(Long formId, String fieldName)
    {
        // Scans every relationship of the form and keeps the system-type ones whose condition
        // formula uses the field as a source field. Only the first map bean is read, in line with
        // the one-map rule for automatic relations. State is not checked here; dealSysRelation
        // filters on state afterwards.
        List<FormRelationshipBean> relationshipBeanList = new ArrayList<FormRelationshipBean>();
        FormBean formBean = cap4FormCacheManager.getForm(formId);
        List<Long> formRelationshipIdList = formBean.getFormRelationshipIdList();
        for (Long formRelationshipId : formRelationshipIdList)
        {
            FormRelationshipBean formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(formRelationshipId);
            if (formRelationshipBean.getRelationType() == FormRelationEnums.ViewSelectType.system.getKey())
            {
                // 自动关联 只有一条关联结构
                FormRelationshipMapBean formRelationshipMapBean = formRelationshipBean.getRelationMapList().get(0);
                Map<String, String> formulaFieldMap = this.getRelationFormulaFieldMap(formRelationshipMapBean.getConditionFormula());
                if (formulaFieldMap.containsKey(fieldName))
                {
                    relationshipBeanList.add(formRelationshipBean);
                }
            }
        }
        return relationshipBeanList;
    }

    /**
     * 获得自动关联的条件字段Map对应关系
     * 
     * @param formFormulaBean
     * @return
     */
    @Override
    public Map<String, String> getRelationFormulaFieldMap(FormFormulaBean formFormulaBean)
    {
        // Delegates to FormUtil; callers here read the returned map as source-form field name to
        // target-form field name.
        return FormUtil.getRelationFormulaFieldMap(formFormulaBean);
    }

    /**
     * 根据线程中的值，强行处理自动关联的值的拷贝
     */
    @Override
    public boolean forceDealSysRelation(FormFieldBean formFieldBean, FormAuthViewBean formAuthViewBean)
    {
        // Decides whether an automatic relation must refill, based on the view id, the map bean's
        // refresh lists and the waitSentOpen thread value. Example: with waitSentOpen true, a view
        // found only in the add list and waitSentRefresh 0, force becomes false; with
        // waitSentRefresh 1 the last check makes it true whatever the lists hold. Without
        // waitSentOpen on the thread the answer is always false.
        boolean force = false;
        if (formAuthViewBean == null)
        {
            // A missing view is logged with the field's display name, name and owner table, and
            // answered with false.
            LOGGER.error("forceDealSysRelation auth is null " + formFieldBean.getDisplay() + " " + formFieldBean.getName() + " " + formFieldBean.getOwnerTableName());
            return force;
        }
        // waitSentOpen is read from the thread context; when the caller never set it, the method
        // returns before any relationship lookup.
        Object wso = AppContext.getThreadContext("waitSentOpen");
        if (wso == null)
        {
            // 未设置下发/提交
            return force;
        }
        FormRelationshipBean formRelationshipBean = cap4FormCacheManager.getFormRelationshipBean(formFieldBean.getRelationId());
        if (formRelationshipBean != null && formRelationshipBean.getRelationType() == FormRelationEnums.ViewSelectType.system.getKey())
        {
            // 自动关联 只有一条关联结构
            FormRelationshipMapBean mapBean = formRelationshipBean.getRelationMapList().get(0);
            // The thread value must be a Boolean, since it is cast directly.
            boolean waitSendOpen = wso != null ? (Boolean)wso : false;
            // A view found in the update list forces the refill; a view found only in the add list
            // forces it unless a send is pending, in which case waitSentRefresh must equal 1.
            if (mapBean.getRefreshOperationUpdate() != null && mapBean.getRefreshOperationUpdate().contains(formAuthViewBean.getId().toString()))
            {
                force = true;
            }
            else if (mapBean.getRefreshOperationAdd() != null && mapBean.getRefreshOperationAdd().contains(formAuthViewBean.getId().toString()))
            {
                // 保存待下发
                force = waitSendOpen ? mapBean.getWaitSentRefresh() == 1 : true;
            }
            // Applied last, so waitSentRefresh 1 together with a pending send overrides the list
            // checks above.
            if (mapBean.getWaitSentRefresh() == 1 && waitSendOpen)
            {
                force = true;
            }
        }
        return force;
    }

    /**
     * 处理自动关联规则的关联引用,并根据引用的字段值不同再继续调用内部字段关联处理和计算公式
     */
    @Override
    public void dealSysRelation(FormBean formBean, FormDataMasterBean formDataMasterBean, FormAuthViewBean formAuthViewBean, FormFieldBean fieldBean, FormDataSubBean formDataSubBean, Set<String> fillBackFields) throws BusinessException
    {
        // Two paths: a field that is not an automatic-relation condition, or any call made while
        // isFrom is calcAll, refills only the field's own relationship; a condition field instead
        // refills every automatic relationship that uses it and then cascades through the filled
        // fields.
        if (!fieldBean.isInRelationCondition() || "calcAll".equals(String.valueOf((Object)AppContext.getThreadContext("isFrom"))))
        {
            FormRelationshipBean formRelationshipBean = this.getFormRelationshipBeanByFieldName(formBean.getId(), fieldBean.getName());
            // Only relationships in state 1 are filled; others are skipped silently.
            if (formRelationshipBean.getState() == 1)
            {
                // 自动关联 只有一条关联结构
                FormRelationshipMapBean formRelationshipMapBean = formRelationshipBean.getRelationMapList().get(0);
                // A record id of 0 stands for no detail row; it matches no row id, so detail
                // fields are filled only when a real row is given.
                Long recordId = formDataSubBean == null ? 0 : formDataSubBean.getId();
                this.dealSysRelationData(formDataMasterBean, recordId, formRelationshipMapBean, fillBackFields);
            }
        }
        else
        {
            // 获取关联结构并处理
            List<FormRelationshipBean> formRelationshipBeans = getFormRelationshipBeansByConditionField(formBean.getId(), fieldBean.getName());
            // Each relationship is filled before its mapped fields are cascaded, so formulas and
            // in-form relations below see the values just written.
            for (FormRelationshipBean formRelationshipBean : formRelationshipBeans)
            {
                if (formRelationshipBean.getState() == 1)
                {
                    // 自动关联 只有一条关联结构
                    FormRelationshipMapBean formRelationshipMapBean = formRelationshipBean.getRelationMapList().get(0);
                    Long recordId = formDataSubBean == null ? 0 : formDataSubBean.getId();
                    this.dealSysRelationData(formDataMasterBean, recordId, formRelationshipMapBean, fillBackFields);
                    // After the fill, the mapped source fields are gathered for recomputation; for
                    // select (enum) fields the new values are also recorded in the
                    // fieldInnerChangeMap thread map.
                    Map<String, String> formRelationFieldMap = formRelationshipMapBean.getFormRelationFieldMap();
                    List<FormFieldBean> fromFormFieldBeans = new ArrayList<FormFieldBean>();
                    // The map is shared across nested calls through the thread context, so values
                    // collected by an outer relationship remain visible; a fresh map is made only
                    // when none exists yet.
                    Map<String, Object> fieldEnumValues = (Map<String, Object>)AppContext.getThreadContext("fieldInnerChangeMap");
                    if (fieldEnumValues == null)
                    {
                        fieldEnumValues = new HashMap<String, Object>();
                    }
                    for (String fromField : formRelationFieldMap.keySet())
                    {
                        // Mapping entries naming a field that the form does not know are skipped.
                        FormFieldBean fromFieldBean = formBean.getFieldBeanByName(fromField);
                        if (fromFieldBean == null)
                        {
                            continue;
                        }
                        fromFormFieldBeans.add(fromFieldBean);
                        if (fromFieldBean.getInputTypeEnum().getKey().equals(FormFieldComEnum.SELECT.getKey()))
                        {
                            if (fromFieldBean.isMasterField())
                            {
                                // Master select fields are keyed by field name alone.
                                fieldEnumValues.put(fromField, formDataMasterBean.getFieldValue(fromField));
                            }
                            else
                            {
                                if (formDataSubBean != null)
                                {
                                    // Detail select fields are keyed by field name, underscore and
                                    // row id, e.g. field f in row 12 gives f_12, the same key the
                                    // private dealEnumRelation reads back; with no given row,
                                    // every row of the field's table is recorded.
                                    fieldEnumValues.put(fromField + "_" + formDataSubBean.getId(), formDataSubBean.getFieldValue(fromField));
                                }
                                else
                                {
                                    List<FormDataSubBean> formDataSubBeans = formDataMasterBean.getSubData(fromFieldBean.getOwnerTableName());
                                    for (FormDataSubBean fdsb : formDataSubBeans)
                                    {
                                        fieldEnumValues.put(fromField + "_" + fdsb.getId(), fdsb.getFieldValue(fromField));
                                    }
                                }
                            }
                        }
                    }
                    // Stored back so later reads on this thread, including the private
                    // dealEnumRelation when its map argument is null, find the collected values.
                    AppContext.putThreadContext("fieldInnerChangeMap", fieldEnumValues);
                    // For each filled field the order is formulas, then in-form relations, then
                    // nested automatic relations, so every step sees the results of the previous
                    // ones.
                    for (FormFieldBean fromFieldBean : fromFormFieldBeans)
                    {

                        if (fromFieldBean.isInCalculate())
                        {
                            cap4FormDataManager.calcAllWithFieldIn(formBean, fromFieldBean, formDataMasterBean, formDataSubBean, fillBackFields, formAuthViewBean, true);
                        }
                        if (fromFieldBean.isInInnerRelation())
                        {
                            // 处理内部关联
                            if (fromFieldBean.getInputTypeEnum().getKey().equals(FormFieldComEnum.SELECT.getKey()))
                            {
                                Object enumValue = CAPFormUtil.getFieldEnumIdFromMasterBean(formDataMasterBean, CAPFormUtil.getFieldEnumIdKey(fromFieldBean, formDataSubBean));
                                // When the stored enum id for this field is missing or 0 and the
                                // field has a parent enum field, the parent field's current value
                                // becomes the enum id before the in-form enum relation runs.
                                if ((enumValue == null || Long.valueOf(0L).equals(enumValue)) && Strings.isNotBlank(fromFieldBean.getEnumParent()))
                                {
                                    // 说明没有子枚举值 检查上层枚举-并赋值
                                    FormFieldBean toParentFieldBean = formBean.getFieldBeanByName(fromFieldBean.getEnumParent());
                                    if (toParentFieldBean != null)
                                    {
                                        // The parent value is read from the master bean or the
                                        // given detail row, depending on where the parent lives; a
                                        // missing row yields 0, which leaves the enum id
                                        // untouched.
                                        Long toParentValue = this.getSelfRelationFieldValue(toParentFieldBean.isMasterField() ? formDataMasterBean : formDataSubBean, toParentFieldBean.getName());
                                        if (!Long.valueOf(0L).equals(toParentValue))
                                        {
                                            CAPFormUtil.putFieldEnumIdToMasterBean(formDataMasterBean, CAPFormUtil.getFieldEnumIdKey(fromFieldBean, formDataSubBean), toParentValue);
                                        }
                                    }
                                }
                                // needSysRelation is true so automatic relations reached through
                                // the enum chain are processed; fieldEnumValues supplies the
                                // values assigned to the chain's source fields.
                                this.dealEnumRelation(formBean, formDataMasterBean, formAuthViewBean, fromFieldBean, formDataSubBean, fillBackFields, true, fieldEnumValues);
                            }
                            else
                            {
                                // Non-select fields use the relation attribute type the field
                                // reports as possible for itself.
                                this.dealRelationByType(formBean, formDataMasterBean, formAuthViewBean, fromFieldBean, formDataSubBean, fillBackFields, fromFieldBean.getPossibleRelationAttrType(), true);
                            }
                        }
                        if (fromFieldBean.isInRelationCondition())
                        {
                            // Recursion for a field that is itself a condition of another
                            // automatic relation; master fields get a null row so their
                            // relationships act on the master record.
                            this.dealSysRelation(formBean, formDataMasterBean, formAuthViewBean, fromFieldBean, fromFieldBean.isMasterField() ? null : formDataSubBean, fillBackFields);
                        }
                    }
                }
            }
        }
    }

    /**
     * 获取可以供选择处理的关联数据
     */
    @Override
    public List<Map<String, Object>> getSysRelationDatas(FormDataMasterBean formDataMasterBean, Long recordId, FormRelationshipMapBean formRelationshipMapBean) throws BusinessException
    {
        // Returns candidate target rows for an automatic relation without filling anything. Inner
        // relations are handed to the cap4MagicExecuteManager bean, whose result map's data entry
        // is the row list, null when absent; every other relation runs the SQL path in
        // getCAP4SysRelationDatas.
        FormRelationshipBean formRelationshipBean = formRelationshipMapBean.getRelationshipBean();
        if (FormRelationEnums.relationApplicationType.inner.getKey().equals(formRelationshipBean.getApplicationType()))
        {
            // 同表单自动处理
            ICAP4MagicExecuteManager cap4MagicExecuteManager = (ICAP4MagicExecuteManager)AppContext.getBean("cap4MagicExecuteManager");
            // The keys toFormId, fromFormId, fromDataId, formRecordId and formCacheDataMasterBean
            // form the parameter set for the magic executor; dealSysRelationData builds the same
            // set.
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("toFormId", formRelationshipBean.getTargetFormId());
            params.put("fromFormId", formRelationshipBean.getSourceFormId());
            params.put("fromDataId", formDataMasterBean.getId());
            params.put("formRecordId", recordId);
            params.put("formCacheDataMasterBean", formDataMasterBean);
            Map<String, Object> dataMap = cap4MagicExecuteManager.getRelationData(params, formRelationshipMapBean);
            return dataMap.get("data") == null ? null : (List<Map<String, Object>>)dataMap.get("data");
        }
        else
        {
            return this.getCAP4SysRelationDatas(formDataMasterBean, recordId, formRelationshipMapBean);
        }
    }
    

    /**
     * 获取可以供选择处理的关联数据
     */
    private List<Map<String, Object>> getCAP4SysRelationDatas(FormDataMasterBean formCacheDataMasterBean, Long formRecordId, FormRelationshipMapBean formRelationshipMapBean) throws BusinessException
    {
        // Turns each source-to-target pair of the condition formula into an equality filter on the
        // target form and runs an unpaged query. A master source field always adds a filter; a
        // detail source field adds one only when a nonzero record id picks its row. Every target
        // field is added to the shown columns regardless, so unfiltered detail conditions can be
        // matched row by row later in dealfillOrCleanSysRelationData.
        FormRelationshipBean formRelationshipBean = formRelationshipMapBean.getRelationshipBean();
        FormBean fromFormBean = cap4FormCacheManager.getForm(formRelationshipBean.getSourceFormId());
        List<String> toShowFieldList = new ArrayList<String>();
        Map<String, String> conditionFieldMap = this.getRelationFormulaFieldMap(formRelationshipMapBean.getConditionFormula());
        List<Map<String, Object>> conditions = new ArrayList<Map<String, Object>>();
        for (String fromField : conditionFieldMap.keySet())
        {
            String toField = conditionFieldMap.get(fromField);
            toShowFieldList.add(toField);
            FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(fromField);
            if (formFieldBean.isMasterField())
            {
                Object value = formCacheDataMasterBean.getFieldValue(fromField);
                Map<String, Object> seletedObject = new HashMap<String, Object>();
                seletedObject.put("fieldName", toField);
                // The value is normalised by the source field's input type and turned into a
                // string; null stays null, so the filter compares against a missing value.
                seletedObject.put("fieldValue", value == null ? value : String.valueOf(FormSearchUtil.dealValueByFieldInputType(formFieldBean, value)));
                seletedObject.put("operation", "=");
                seletedObject.put("rowOperation", "and");
                conditions.add(seletedObject);
            }
            if (formFieldBean.isSubField() && formRecordId != null && formRecordId != 0)
            {
                // 明细行还需要进行过滤
                Map<String, Object> subData = formCacheDataMasterBean.getSubDataMapById(formFieldBean.getOwnerTableName(), formRecordId);
                // subData is the chosen detail row as a field-name-to-value map.
                Object value = subData.get(fromField);
                Map<String, Object> seletedObject = new HashMap<String, Object>();
                seletedObject.put("fieldName", toField);
                seletedObject.put("fieldValue", value == null ? value : String.valueOf(FormSearchUtil.dealValueByFieldInputType(formFieldBean, value)));
                seletedObject.put("operation", "=");
                seletedObject.put("rowOperation", "and");
                conditions.add(seletedObject);
            }
        }
        FormBean toFormBean = cap4FormCacheManager.getForm(formRelationshipBean.getTargetFormId());
        // The raw equality maps are converted into the query condition structure of the target
        // form.
        List<Map<String, Object>> queryConditions = FormSearchUtil.getUserConditions(toFormBean, conditions);
        CAP4RelationQueryParamsBO cap4RelationQueryParamsBO = new CAP4RelationQueryParamsBO();
        cap4RelationQueryParamsBO.setFromFormId(formRelationshipBean.getSourceFormId());
        cap4RelationQueryParamsBO.setFromDataId(formCacheDataMasterBean.getId());
        cap4RelationQueryParamsBO.setCustomShowFields(toShowFieldList);
        cap4RelationQueryParamsBO.setFormRelationshipMapBean(formRelationshipMapBean);
        FlipInfo flipInfo = new FlipInfo();
        flipInfo.setSize(-1);// 不分页
        this.getFormRelationDataList(flipInfo, cap4RelationQueryParamsBO, queryConditions);
        // Query errors are logged inside getFormRelationDataList and thrown on to the caller.
        return (List<Map<String, Object>>)flipInfo.getData();
    }

    /**
     * 处理自动关联规则的关联引用
     * 
     * @param formCacheDataMasterBean
     * @param formRecordId
     * @param formRelationshipMapBean
     * @param fillBackFields
     * @throws BusinessException
     */
    private void dealSysRelationData(FormDataMasterBean formCacheDataMasterBean, Long formRecordId, FormRelationshipMapBean formRelationshipMapBean, Set<String> fillBackFields) throws BusinessException
    {
        // Fills one automatic relation into the cached data. It returns early when the
        // relationship has no mapping or is not of the system type, hands inner relations to the
        // magic executor, and otherwise fetches the matching rows and passes them on together with
        // the detail-table condition fields found here.
        Long fromDataId = formCacheDataMasterBean.getId();
        // 关联结果逻辑
        FormRelationshipBean formRelationshipBean = formRelationshipMapBean.getRelationshipBean();
        if (!formRelationshipBean.hasMapping())
        {
            LOGGER.info("不执行自动关联回填，无映射关系。" + formCacheDataMasterBean.getId() + " " + formRelationshipBean.getId() + " " + formRelationshipBean.getName());
            return;
        }
        if (formRelationshipBean.getRelationType() != FormRelationEnums.ViewSelectType.system.getKey())
        {
            // 只处理自动关联
            return;
        }

        if (FormRelationEnums.relationApplicationType.inner.getKey().equals(formRelationshipBean.getApplicationType()))
        {
            // 同表单自动回填
            ICAP4MagicExecuteManager cap4MagicExecuteManager = (ICAP4MagicExecuteManager)AppContext.getBean("cap4MagicExecuteManager");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("toFormId", formRelationshipBean.getTargetFormId());
            params.put("fromFormId", formRelationshipBean.getSourceFormId());
            params.put("fromDataId", fromDataId);
            params.put("formRecordId", formRecordId);
            params.put("formCacheDataMasterBean", formCacheDataMasterBean);
            cap4MagicExecuteManager.dealSysRelationDataByMagic(params, formRelationshipMapBean, fillBackFields);
            return;
        }
        // Holds the condition pairs whose source field is a detail field; these are matched row by
        // row when no single row is targeted.
        Map<String, String> sonTableFieldConditionfieldMap = new HashMap<String, String>();
        FormBean fromFormBean = cap4FormCacheManager.getForm(formRelationshipBean.getSourceFormId());
        Map<String, String> conditionFieldMap = this.getRelationFormulaFieldMap(formRelationshipMapBean.getConditionFormula());
        Map<String, String> relationFieldMap = formRelationshipMapBean.getFormRelationFieldMap();
        // Stays empty when every condition field is a master field; when detail condition fields
        // come from several tables, the table of the last one visited is kept.
        String fromSonTableName = "";
        boolean conditionHasSon = false;
        for (String fromField : conditionFieldMap.keySet())
        {
            String toField = conditionFieldMap.get(fromField);
            FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(fromField);
            if (formFieldBean.isSubField())
            {
                conditionHasSon = true;
                fromSonTableName = formFieldBean.getOwnerTableName();
                sonTableFieldConditionfieldMap.put(fromField, toField);
            }
        }
        // 获取关联信息
        List<Map<String, Object>> relationDatas = getCAP4SysRelationDatas(formCacheDataMasterBean, formRecordId, formRelationshipMapBean);
        // relationFieldMap is the fill-back mapping from source field to target field, separate
        // from the condition mapping used for the query.
        this.dealfillOrCleanSysRelationData(relationDatas, fromFormBean, formCacheDataMasterBean, relationFieldMap, fillBackFields, conditionHasSon, sonTableFieldConditionfieldMap, fromSonTableName, formRecordId);

    }

    @Override
    public void dealfillOrCleanSysRelationData(List<Map<String, Object>> relationDatas, FormBean fromFormBean, FormDataMasterBean formCacheDataMasterBean, Map<String, String> relationFieldMap, Set fillBackFields, boolean conditionHasSon, Map<String, String> sonTableFieldConditionfieldMap,
            String fromSonTableName, Long formRecordId) throws BusinessException
    {

        // Chooses between clearing and filling: no rows clears every mapped field; master-only
        // conditions fill from the first row; a given nonzero row fills that row and the master
        // fields from the first result. Otherwise each detail row is compared with each result on
        // the detail condition fields and matches are filled; when nothing matched, the mapped
        // fields are cleared. relationDatas must not be null.
        if (relationDatas.size() == 0)
        {
            // 空行清空
            cleanData(fromFormBean, formCacheDataMasterBean, relationFieldMap, fillBackFields, formRecordId);
        }
        else if (!conditionHasSon)
        {
            // 条件不在明细里
            Map<String, Object> relationData = relationDatas.get(0);
            // With master-only conditions the detail table name is empty, so fillSysRelationData
            // writes master fields only.
            fillSysRelationData(fromFormBean, formCacheDataMasterBean, null, relationData, relationFieldMap, fillBackFields, fromSonTableName, true);

        }
        else if (formRecordId != null && formRecordId != 0)
        {
            // 主动回填信息 即改变某一行
            Map<String, Object> relationData = relationDatas.get(0);
            // Only the first result is used, even when several target rows match.
            fillSysRelationData(fromFormBean, formCacheDataMasterBean, formRecordId, relationData, relationFieldMap, fillBackFields, fromSonTableName, true);
        }
        else
        {
            List<FormDataSubBean> formDataSubBeans = formCacheDataMasterBean.getSubData(fromSonTableName);
            // 回填带选择的行
            boolean isFillMastetField = true;
            // Matching example: a row whose condition field holds X matches a result whose mapped
            // target column holds X; null on either side compares as an empty string, so two nulls
            // match. A row matching several results is filled once per match, so the last match
            // wins.
            for (FormDataSubBean formDataSubBean : formDataSubBeans)
            {
                for (Map<String, Object> relationData : relationDatas)
                {
                    boolean flag = true;
                    for (Map.Entry<String, String> fieldEntry : sonTableFieldConditionfieldMap.entrySet())
                    {
                        String fromValue = formDataSubBean.getFieldValue(fieldEntry.getKey()) == null ? "" : String.valueOf((Object)formDataSubBean.getFieldValue(fieldEntry.getKey()));
                        String toValue = relationData.get(fieldEntry.getValue()) == null ? "" : String.valueOf(relationData.get(fieldEntry.getValue()));
                        if (!fromValue.equals(toValue))
                        {
                            flag = false;
                            break;
                        }

                    }
                    if (flag)
                    {
                        // 符合条件的行进行回填
                        fillSysRelationData(fromFormBean, formCacheDataMasterBean, formDataSubBean.getId(), relationData, relationFieldMap, fillBackFields, fromSonTableName, isFillMastetField);
                        // Master fields are filled from the first matching pair only; later
                        // matches write detail fields alone.
                        isFillMastetField = false;
                    }
                }
            }
            // Still true only when no row matched any result.
            if (isFillMastetField)
            {
                // 没有匹配的行，清空数据
                cleanData(fromFormBean, formCacheDataMasterBean, relationFieldMap, fillBackFields, formRecordId);
            }
        }
    }

    /**
     * Empties every mapped source field and releases the session attachments keyed by the old
     * value. Master fields are cleared directly. For detail fields a non-null record id clears
     * only that row, but when no row has that id, 0 included, every row of the table is cleared; a
     * null record id also clears every row.
     */
    private void cleanData(FormBean fromFormBean, FormDataMasterBean formCacheDataMasterBean, Map<String, String> relationFieldMap, Set<String> fillBackFields, Long formRecordId)
    {
        Set<String> relationFieldMapKeys = relationFieldMap.keySet();
        for (String relationFieldMapKey : relationFieldMapKeys)
        {
            FormFieldBean fromFieldBean = fromFormBean.getFieldBeanByName(relationFieldMapKey);
            if (fromFieldBean.isMasterField())
            {
                // The old value serves as the attachment key, so it is read before the field is
                // set to null.
                formCacheDataMasterBean.putSessionAttachments(String.valueOf((Object)formCacheDataMasterBean.getFieldValue(relationFieldMapKey)), null);
                formCacheDataMasterBean.addFieldValue(relationFieldMapKey, null, fillBackFields);
            }
            else
            {
                List<FormDataSubBean> formDataSubBeans = (List<FormDataSubBean>)formCacheDataMasterBean.getSubTables().get(fromFieldBean.getOwnerTableName());
                if (formRecordId != null)
                {
                    // 主动回填信息从子表行触发
                    boolean flag = true;
                    for (FormDataSubBean formDataSubBean : formDataSubBeans)
                    {
                        if (formDataSubBean.getId().longValue() == formRecordId.longValue())
                        {
                            formCacheDataMasterBean.putSessionAttachments(String.valueOf((Object)formDataSubBean.getFieldValue(relationFieldMapKey)), null);
                            formDataSubBean.addFieldValue(relationFieldMapKey, null, fillBackFields);
                            flag = false;
                            break;
                        }
                    }
                    if (flag)
                    {
                        for (FormDataSubBean formDataSubBean : formDataSubBeans)
                        {
                            formCacheDataMasterBean.putSessionAttachments(String.valueOf((Object)formDataSubBean.getFieldValue(relationFieldMapKey)), null);
                            formDataSubBean.addFieldValue(relationFieldMapKey, null, fillBackFields);
                        }
                    }
                }
                else
                {
                    for (FormDataSubBean formDataSubBean : formDataSubBeans)
                    {
                        formCacheDataMasterBean.putSessionAttachments(String.valueOf((Object)formDataSubBean.getFieldValue(relationFieldMapKey)), null);
                        formDataSubBean.addFieldValue(relationFieldMapKey, null, fillBackFields);
                    }
                }
            }
        }
    }

    /**
     * Makes a separate copy of a location or attachment value taken from a target row, so the
     * source record gets its own reference rather than the target's. Returns null when the target
     * value is null; otherwise the value must be numeric text, since it is parsed as a Long.
     * Location fields go through CAPFormUtil.copyLBS, attachment fields through
     * CAPAttachmentUtil.copyAttachment, which receives the location result as its sub-reference
     * argument.
     */
    private Long copySysRelationLBSAndAttachment(FormBean fromFormBean, Long fromModuleId, Long subDataId, FormDataMasterBean formDataMasterBean, FormFieldBean fromFieldBean, Map<String, Object> relationData, String toFieldName) throws BusinessException
    {
        Long newSubReference = null;
        Object toFieldValue = relationData.get(toFieldName);
        if (toFieldValue == null)
        {
            // 没有值是没关系的返回null
            return newSubReference;
        }
        Long subReference = Long.parseLong(String.valueOf(toFieldValue));
        // 拷贝一份关联数据
        if (fromFieldBean.isMap())
        {
            newSubReference = CAPFormUtil.copyLBS(fromFormBean.getId(), formDataMasterBean.getId(), subDataId, subReference, fromFieldBean);
        }
        if (fromFieldBean.isAttachment())
        {
            Long newReference = fromModuleId;
            // The copy is saved to the database at once when the master bean's dataFromTrigger
            // extra attribute says so, or when calcAttachSaveDb marks a batch operation; otherwise
            // saveDb stays false.
            boolean saveDb = "dataFromTrigger".equals(formDataMasterBean.getExtraAttr("dataFromTrigger"));
            if (!saveDb && "dataFromBatchOperation".equals(formDataMasterBean.getExtraAttr("calcAttachSaveDb")))
            {
                saveDb = true;
            }
            newSubReference = CAPAttachmentUtil.copyAttachment(formDataMasterBean, fromFieldBean, subReference, newReference, newSubReference, saveDb);
        }
        return newSubReference;
    }

    /**
     * Writes one result row into the cached data through the fill-back mapping. Master fields are
     * written only when isFillMasterField is true. Detail fields are written only when their table
     * equals fromSonTableName, and only into the row whose id equals formRecordId, so a null or 0
     * record id writes no detail field. Each written detail field adds name_rowId to
     * fillBackFields by hand, since the two-argument addFieldValue is used there.
     */
    private void fillSysRelationData(FormBean fromFormBean, FormDataMasterBean formCacheDataMasterBean, Long formRecordId, Map<String, Object> relationData, Map<String, String> relationFieldMap, Set<String> fillBackFields, String fromSonTableName, boolean isFillMasterField) throws BusinessException
    {

        for (String fromFieldName : relationFieldMap.keySet())
        {
            String toFieldName = relationFieldMap.get(fromFieldName);
            Object value = relationData.get(toFieldName);
            FormFieldBean fromFieldBean = fromFormBean.getFieldBeanByName(fromFieldName);
            if (fromFieldBean.isAttachment() || fromFieldBean.isMap())
            {
                // The moduleId extra attribute, when present, is parsed to a Long and becomes the
                // owner reference for copied attachments.
                Long moduleId = formCacheDataMasterBean.getExtraAttr("moduleId") == null ? null : Long.valueOf(Long.parseLong(String.valueOf((Object)formCacheDataMasterBean.getExtraAttr("moduleId"))));
                // Attachment and location values are replaced by the reference of the new copy,
                // not the target's reference.
                value = copySysRelationLBSAndAttachment(fromFormBean, moduleId, formRecordId, formCacheDataMasterBean, fromFieldBean, relationData, toFieldName);
            }
            if (fromFieldBean.isMasterField() && isFillMasterField)
            {
                formCacheDataMasterBean.addFieldValue(fromFieldName, value, fillBackFields);
            }
            else if (Strings.isNotBlank(fromSonTableName) && fromSonTableName.equals(fromFieldBean.getOwnerTableName()) && fromFieldBean.isSubField())
            {
                List<FormDataSubBean> formDataSubBeans = (List<FormDataSubBean>)formCacheDataMasterBean.getSubTables().get(fromFieldBean.getOwnerTableName());
                for (FormDataSubBean formDataSubBean : formDataSubBeans)
                {
                    if (formRecordId != null && formRecordId.longValue() == formDataSubBean.getId().longValue())
                    {
                        formDataSubBean.addFieldValue(fromFieldName, value);
                        if (fillBackFields != null)
                        {
                            fillBackFields.add(fromFieldName + "_" + formRecordId);
                        }
                    }
                }
            }
        }
    }

    /**
     * 处理内部字段关联 - 枚举输入型需要完成枚举的转换
     */
    @Override
    public Set<String> dealEnumRelation(FormBean formBean, FormDataMasterBean formDataMasterBean, FormAuthViewBean formAuthViewBean, FormFieldBean fieldBean, FormDataSubBean formDataSubBean, Set<String> fillBackFields, boolean needSysRelation, Map<String, Object> sysFillBackValues)
    {
        // Propagates an enum field change through in-form relations. While isFrom is calcAll it
        // rewrites the enum ids kept on the master bean for every relation sharing this field's
        // target attribute; otherwise it runs the recursive private overload. Any exception is
        // logged and not rethrown, and fillBackFields is returned in both cases.
        try
        {
            List<FormRelation> formRelations = formBean.getRelationList();
            FormRelation formRelation = fieldBean.getFormRelation();
            /******** 在计算公式触发操作 直接替换session内容 *******/
            if ("calcAll".equals(String.valueOf((Object)AppContext.getThreadContext("isFrom"))))
            {
                // 在公式重算过程中，需要进行session的修改
                // 设置运行重算发生变更的字段
                Set<String> runtimeCalcEnumSets = AppContext.getThreadContext("runtimeCalcEnumSets") == null ? null : (Set<String>)AppContext.getThreadContext("runtimeCalcEnumSets");
                // Recalculation path: only relations with the same target attribute as this
                // field's own relation are visited; runtimeCalcEnumSets, when the recalculation
                // put it on the thread, collects fill-back keys of the source fields whose enum
                // ids are refreshed.
                for (FormRelation tempFormRelation : formRelations)
                {
                    if (formRelation.getToRelationAttr().equals(tempFormRelation.getToRelationAttr()))
                    {
                        FormFieldBean fromFieldBean = formBean.getFieldBeanByName(tempFormRelation.getFromRelationAttr());
                        FormFieldBean toFieldBean = formBean.getFieldBeanByName(tempFormRelation.getToRelationAttr());
                        Long fromValue = 0L;
                        // 如果主表字段关联主表
                        if (fromFieldBean.isMasterField())
                        {
                            // fromValue is the target field's current value parsed as a Long; a
                            // missing value gives 0.
                            fromValue = this.getSelfRelationFieldValue(formDataMasterBean, tempFormRelation.getToRelationAttr());
                            // Member-typed targets whose source field is flagged in fieldChangeTag
                            // are converted through getRelationValue and written as field values;
                            // every other case only updates the enum id map and records the
                            // fill-back key.
                            if ((toFieldBean.getInputTypeEnum().getKey().equalsIgnoreCase(FormFieldComEnum.EXTEND_MEMBER.getKey()))
                                    && this.getInnerRelationValueChanged(fromFieldBean, formDataSubBean))
                            {
                                // 继续变换值
                                Object relationValue = FormRelationEnums.getRelationValue(tempFormRelation.getViewAttr(), FormRelationEnums.ToRelationAttrType.data_relation_member, fromValue, fromFieldBean);
                                formDataMasterBean.addFieldValue(fromFieldBean.getName(), relationValue, fillBackFields);
                            }
                            else
                            {
                                // 存入runtimeCalcEnumSets
                                if (runtimeCalcEnumSets != null)
                                {
                                    runtimeCalcEnumSets.add(formDataMasterBean.generageFillbackKey(fromFieldBean.getName()));
                                }
                                // 存入map
                                CAPFormUtil.putFieldEnumIdToMasterBean(formDataMasterBean, CAPFormUtil.getFieldEnumIdKey(fromFieldBean, formDataSubBean), fromValue);
                            }
                        }
                        else
                        {
                            // 主表:多明细行= > 获取所有的
                            if (toFieldBean.isMasterField())
                            {
                                // A master target linked to a detail source applies one master
                                // value to every row of the source's table.
                                List<FormDataSubBean> subDataBeans = formDataMasterBean.getSubData(fromFieldBean.getOwnerTableName());
                                fromValue = this.getSelfRelationFieldValue(formDataMasterBean, tempFormRelation.getToRelationAttr());
                                if ((toFieldBean.getInputTypeEnum().getKey().equalsIgnoreCase(FormFieldComEnum.EXTEND_MEMBER.getKey())) && this.getInnerRelationValueChanged(fromFieldBean, formDataSubBean))
                                {
                                    // 继续变换值
                                    Object relationValue = FormRelationEnums.getRelationValue(tempFormRelation.getViewAttr(), FormRelationEnums.ToRelationAttrType.data_relation_member, fromValue, fromFieldBean);
                                    for (FormDataSubBean subBean : subDataBeans)
                                    {
                                        subBean.addFieldValue(fromFieldBean.getName(), relationValue, fillBackFields);
                                    }
                                }
                                else
                                {
                                    if (runtimeCalcEnumSets != null)
                                    {
                                        for (FormDataSubBean subBean : subDataBeans)
                                        {
                                            runtimeCalcEnumSets.add(subBean.generageFillbackKey(fromFieldBean.getName()));
                                        }
                                    }
                                    CAPFormUtil.putFieldEnumIdToMasterBean(formDataMasterBean, CAPFormUtil.getFieldEnumIdKey(fromFieldBean, formDataSubBean), fromValue);
                                }
                            }
                            else
                            {
                                // Detail to detail reads the given row; without a row, fromValue
                                // is 0 and no row is written, though the enum id map is still
                                // updated.
                                fromValue = this.getSelfRelationFieldValue(formDataSubBean, tempFormRelation.getToRelationAttr());
                                // 明细 => 明细
                                if ((toFieldBean.getInputTypeEnum().getKey().equalsIgnoreCase(FormFieldComEnum.EXTEND_MEMBER.getKey())) && this.getInnerRelationValueChanged(fromFieldBean, formDataSubBean))
                                {
                                    // 继续变换值
                                    Object relationValue = FormRelationEnums.getRelationValue(tempFormRelation.getViewAttr(), FormRelationEnums.ToRelationAttrType.data_relation_member, fromValue, fromFieldBean);
                                    if (formDataSubBean != null)
                                    {
                                        formDataSubBean.addFieldValue(fromFieldBean.getName(), relationValue, fillBackFields);
                                    }
                                }
                                else
                                {
                                    CAPFormUtil.putFieldEnumIdToMasterBean(formDataMasterBean, CAPFormUtil.getFieldEnumIdKey(fromFieldBean, formDataSubBean), fromValue);
                                    if (runtimeCalcEnumSets != null && formDataSubBean != null)
                                    {
                                        runtimeCalcEnumSets.add(formDataSubBean.generageFillbackKey(fromFieldBean.getName()));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            /**
             * ********对应的回填动作具体执行****
             */
            {
                this.dealEnumRelation(formRelations, formBean, fieldBean, formDataMasterBean, fillBackFields, formAuthViewBean, formDataSubBean, needSysRelation, sysFillBackValues);
            }

        }
        catch (Exception e)
        {
            LOGGER.error("dealEnumRelation is error ", e);
        }
        return fillBackFields;
    }

    /**
     * 处理枚举字段内部关联
     * 
     * @param formRelations
     * @param formBean
     * @param fieldBean
     * @param formDataMasterBean
     * @param fillBackFields
     * @param formAuthViewBean
     * @param formDataSubBean
     * @param needSysRelation
     * @param sysFillBackValues
     * @throws Exception
     */
    private void dealEnumRelation(List<FormRelation> formRelations, FormBean formBean, FormFieldBean fieldBean, FormDataMasterBean formDataMasterBean, Set<String> fillBackFields, FormAuthViewBean formAuthViewBean, FormDataSubBean formDataSubBean, boolean needSysRelation,
            Map<String, Object> sysFillBackValues) throws Exception
    {
        // Walks every relation whose target is fieldBean, updates the source field's enum id and
        // assigns the source field the value pre-collected in sysFillBackValues (keyed by name, or
        // name_rowId for detail rows; null when absent). It then cascades: automatic relations
        // when needSysRelation is true or the source's fill-back key is already recorded, then
        // formulas, then recursively the source field's own in-form relations, following chains
        // such as A feeding B feeding C.
        if (sysFillBackValues == null)
        {
            // Falls back to the fieldInnerChangeMap collected by dealSysRelation on this thread.
            sysFillBackValues = (Map<String, Object>)AppContext.getThreadContext("fieldInnerChangeMap");
        }
        for (FormRelation tempFormRelation : formRelations)
        {
            if (fieldBean.getName().equals(tempFormRelation.getToRelationAttr()))
            {
                FormFieldBean fromFieldBean = formBean.getFieldBeanByName(tempFormRelation.getFromRelationAttr());
                FormFieldBean toFieldBean = formBean.getFieldBeanByName(tempFormRelation.getToRelationAttr());
                Long fromValue = 0L;
                // 如果主表字段关联主表
                if (fieldBean.isMasterField())
                {
                    if (fromFieldBean.isMasterField())
                    {
                        // ignoreFillMasterField set to true on the thread skips master-to-master
                        // pairs entirely, cascade included.
                        if ("true".equals(String.valueOf((Object)AppContext.getThreadContext("ignoreFillMasterField"))))
                        {
                            continue;
                        }
                        else if (!toFieldBean.getInputTypeEnum().getKey().equalsIgnoreCase(FormFieldComEnum.EXTEND_MEMBER.getKey()))
                        {
                            fromValue = this.getSelfRelationFieldValue(formDataMasterBean, tempFormRelation.getToRelationAttr());
                            CAPFormUtil.putFieldEnumIdToMasterBean(formDataMasterBean, CAPFormUtil.getFieldEnumIdKey(fromFieldBean, formDataSubBean), fromValue);
                            // When a detail row is given for a master-to-master pair, the id is
                            // also stored under the row-less key, so master-level lookups see it.
                            if (toFieldBean.isMasterField() && formDataSubBean != null)
                            {
                                CAPFormUtil.putFieldEnumIdToMasterBean(formDataMasterBean, CAPFormUtil.getFieldEnumIdKey(fromFieldBean, null), fromValue);
                            }
                        }
                        formDataMasterBean.addFieldValue(fromFieldBean.getName(), sysFillBackValues != null ? sysFillBackValues.get(fromFieldBean.getName()) : null, fillBackFields);
                    }
                    else
                    {
                        List<FormDataSubBean> subDataBeans = formDataMasterBean.getSubData(fromFieldBean.getOwnerTableName());
                        // Master target with a detail source: one value read from the master is
                        // pushed to every row of the source's table; member-typed targets keep
                        // fromValue at 0.
                        if (!toFieldBean.getInputTypeEnum().getKey().equalsIgnoreCase(FormFieldComEnum.EXTEND_MEMBER.getKey()))
                        {
                            fromValue = this.getSelfRelationFieldValue(formDataMasterBean, tempFormRelation.getToRelationAttr());
                        }
                        for (FormDataSubBean subDataBean : subDataBeans)
                        {
                            String enumIdKey = CAPFormUtil.getFieldEnumIdKey(fromFieldBean, subDataBean);
                            Object oldFromValue = CAPFormUtil.getFieldEnumIdFromMasterBean(formDataMasterBean, enumIdKey);
                            // 如果相同不变，则不处理直接进入下轮
                            if (!(fromValue.equals(oldFromValue) && !fromValue.equals(0L)))
                            {
                                // Rows are skipped only when the stored id equals the new one and
                                // is not 0. Example: stored 5 and new 5 skip the row; stored 0 and
                                // new 0 still rewrite it and reassign the fill-back value.
                                CAPFormUtil.putFieldEnumIdToMasterBean(formDataMasterBean, enumIdKey, fromValue);
                                subDataBean.addFieldValue(fromFieldBean.getName(), sysFillBackValues != null ? sysFillBackValues.get(fromFieldBean.getName() + "_" + subDataBean.getId()) : null, fillBackFields);
                            }
                        }
                    }
                }
                else
                {
                    // Detail target without a given row: every row of the source table is
                    // processed with its own target value.
                    if (formDataSubBean == null)
                    {
                        List<FormDataSubBean> subDataBeans = formDataMasterBean.getSubData(fromFieldBean.getOwnerTableName());
                        for (FormDataSubBean subDataBean : subDataBeans)
                        {
                            if (!toFieldBean.getInputTypeEnum().getKey().equalsIgnoreCase(FormFieldComEnum.EXTEND_MEMBER.getKey()))
                            {
                                fromValue = this.getSelfRelationFieldValue(subDataBean, tempFormRelation.getToRelationAttr());
                            }
                            String enumIdKey = CAPFormUtil.getFieldEnumIdKey(fromFieldBean, subDataBean);
                            CAPFormUtil.putFieldEnumIdToMasterBean(formDataMasterBean, enumIdKey, fromValue);
                            subDataBean.addFieldValue(fromFieldBean.getName(), sysFillBackValues != null ? sysFillBackValues.get(fromFieldBean.getName() + "_" + subDataBean.getId()) : null, fillBackFields);
                        }
                    }
                    else
                    {
                        // Detail target with a given row: only that row is updated.
                        if (!toFieldBean.getInputTypeEnum().getKey().equalsIgnoreCase(FormFieldComEnum.EXTEND_MEMBER.getKey()))
                        {
                            fromValue = this.getSelfRelationFieldValue(formDataSubBean, tempFormRelation.getToRelationAttr());
                            CAPFormUtil.putFieldEnumIdToMasterBean(formDataMasterBean, CAPFormUtil.getFieldEnumIdKey(fromFieldBean, formDataSubBean), fromValue);
                        }
                        formDataSubBean.addFieldValue(fromFieldBean.getName(), sysFillBackValues != null ? sysFillBackValues.get(fromFieldBean.getName() + "_" + formDataSubBean.getId()) : null, fillBackFields);
                    }
                }
                /**************************************
                 * 处理字段 【表内关联（只有枚举有） - 【自动关联】
                 ********************************/
                // 处理关联
                if (fromFieldBean.isInRelationCondition() && (needSysRelation || (fillBackFields != null && fillBackFields.contains(fromFieldBean.isSubField() && formDataSubBean != null ? formDataSubBean.generageFillbackKey(fromFieldBean.getName()) : formDataMasterBean.generageFillbackKey(fromFieldBean.getName())))))
                {
                    // 期间所有的配置了自动关联的字段进行处理
                    this.dealSysRelation(formBean, formDataMasterBean, formAuthViewBean, fromFieldBean, formDataSubBean, fillBackFields);
                }
                // 处理公式
                if (fromFieldBean.isInCalculate())
                {
                    // 计算公式填充
                    cap4FormDataManager.calcAllWithFieldIn(formBean, fromFieldBean, formDataMasterBean, formDataSubBean, fillBackFields, formAuthViewBean, needSysRelation);
                }
                /***** 表内关联 *****/
                if (fromFieldBean.isInInnerRelation())
                {
                    // 递归表内关联链路
                    this.dealEnumRelation(formRelations, formBean, fromFieldBean, formDataMasterBean, fillBackFields, formAuthViewBean, formDataSubBean, needSysRelation, sysFillBackValues);
                }
            }
        }
    }

    /**
     * 处理表内关联关系
     */
    @Override
    public Set<String> dealRelationByType(FormBean formBean, FormDataMasterBean formDataMasterBean, FormAuthViewBean formAuthViewBean, FormFieldBean fieldBean, FormDataSubBean formDataSubBean, Set<String> fillBackFields, FormRelationEnums.ToRelationAttrType toRelationAttrType, boolean needSysRelation) throws BusinessException
    {
        // Same two-path layout as dealEnumRelation, for non-enum in-form relations: values are
        // converted by FormRelationEnums.getRelationValue from the view attribute and
        // toRelationAttrType and written as field values. Unlike dealEnumRelation, any exception
        // is rethrown wrapped in BusinessException.
        try
        {
            List<FormRelation> formRelations = formBean.getRelationList();
            FormRelation formRelation = fieldBean.getFormRelation();
            /******** 在计算公式触发操作 直接替换session内容 *******/
            if ("calcAll".equals(String.valueOf((Object)AppContext.getThreadContext("isFrom"))))
            {
                // 在公式重算过程中，需要进行session的修改
                for (FormRelation tempFormRelation : formRelations)
                {
                    // Recalculation path: visits relations sharing this field's target attribute
                    // and rewrites each source field from the target's current value.
                    if (formRelation.getToRelationAttr().equals(tempFormRelation.getToRelationAttr()))
                    {
                        String viewAttr = tempFormRelation.getViewAttr();
                        FormFieldBean fromFieldBean = formBean.getFieldBeanByName(tempFormRelation.getFromRelationAttr());
                        FormFieldBean toFieldBean = formBean.getFieldBeanByName(tempFormRelation.getToRelationAttr());
                        Long fromValue = 0L;
                        // 如果主表字段关联主表
                        if (fromFieldBean.isMasterField())
                        {
                            fromValue = this.getSelfRelationFieldValue(formDataMasterBean, tempFormRelation.getToRelationAttr());
                            Object value = FormRelationEnums.getRelationValue(viewAttr, toRelationAttrType, fromValue, fromFieldBean);
                            formDataMasterBean.addFieldValue(fromFieldBean.getName(), value, fillBackFields);
                        }
                        else
                        {
                            // 主表:多明细行= > 获取所有的
                            if (toFieldBean.isMasterField())
                            {
                                // Master target, detail source: the same converted value goes to
                                // every row of the source table.
                                List<FormDataSubBean> subDataBeans = formDataMasterBean.getSubData(fromFieldBean.getOwnerTableName());
                                fromValue = this.getSelfRelationFieldValue(formDataMasterBean, tempFormRelation.getToRelationAttr());
                                for (FormDataSubBean subDataBean : subDataBeans)
                                {
                                    Object value = FormRelationEnums.getRelationValue(viewAttr, toRelationAttrType, fromValue, fromFieldBean);
                                    subDataBean.addFieldValue(fromFieldBean.getName(), value, fillBackFields);
                                }
                            }
                            else
                            {
                                // Detail to detail touches only the given row; a null row reads 0
                                // and writes nothing.
                                fromValue = this.getSelfRelationFieldValue(formDataSubBean, tempFormRelation.getToRelationAttr());
                                Object value = FormRelationEnums.getRelationValue(viewAttr, toRelationAttrType, fromValue, fromFieldBean);
                                if (formDataSubBean != null)
                                {
                                    formDataSubBean.addFieldValue(fromFieldBean.getName(), value, fillBackFields);
                                }
                            }
                        }
                    }
                }
            }
            else
            /**
             * ********对应的回填动作具体执行****
             */
            {
                this.dealRelationByType(formRelations, formBean, fieldBean, formDataMasterBean, toRelationAttrType, fillBackFields, formAuthViewBean, formDataSubBean, needSysRelation);
            }
            return fillBackFields;
        }
        catch (Exception e)
        {
            throw new BusinessException(e);
        }
    }

    /**
     * For each relation targeting fieldBean, computes the converted value and writes it to the
     * source field, choosing the master bean, the given row, or all rows of the source's table. It
     * then cascades like the enum version: automatic relations when needSysRelation is true or the
     * source's fill-back key is already recorded, then formulas, then a recursive call for the
     * source field.
     */
    private void dealRelationByType(List<FormRelation> formRelations, FormBean formBean, FormFieldBean fieldBean, FormDataMasterBean formDataMasterBean, FormRelationEnums.ToRelationAttrType toRelationAttrType, Set<String> fillBackFields, FormAuthViewBean formAuthViewBean, FormDataSubBean formDataSubBean,
            boolean needSysRelation) throws Exception
    {
        for (FormRelation tempFormRelation : formRelations)
        {
            if (fieldBean.getName().equals(tempFormRelation.getToRelationAttr()))
            {
                String viewAttr = tempFormRelation.getViewAttr();
                FormFieldBean fromFieldBean = formBean.getFieldBeanByName(tempFormRelation.getFromRelationAttr());
                FormFieldBean toFieldBean = formBean.getFieldBeanByName(tempFormRelation.getToRelationAttr());
                Long fromValue = 0L;
                // 如果字段关联主表
                if (toFieldBean.isMasterField())
                {
                    if (fromFieldBean.isMasterField())
                    {
                        // ignoreFillMasterField on the thread skips master-to-master pairs
                        // together with their cascade.
                        if ("true".equals(String.valueOf((Object)AppContext.getThreadContext("ignoreFillMasterField"))))
                        {
                            continue;
                        }
                        fromValue = this.getSelfRelationFieldValue(formDataMasterBean, tempFormRelation.getToRelationAttr());
                        Object value = FormRelationEnums.getRelationValue(viewAttr, toRelationAttrType, fromValue, fromFieldBean);
                        formDataMasterBean.addFieldValue(fromFieldBean.getName(), value, fillBackFields);
                    }
                    else
                    {
                        // The master value is converted once; without a given row the same value
                        // goes to every row of the source table.
                        fromValue = this.getSelfRelationFieldValue(formDataMasterBean, tempFormRelation.getToRelationAttr());
                        Object value = FormRelationEnums.getRelationValue(viewAttr, toRelationAttrType, fromValue, fromFieldBean);
                        if (formDataSubBean == null)
                        {
                            List<FormDataSubBean> subDataBeans = formDataMasterBean.getSubData(fromFieldBean.getOwnerTableName());
                            for (FormDataSubBean subDataBean : subDataBeans)
                            {
                                subDataBean.addFieldValue(fromFieldBean.getName(), value, fillBackFields);
                            }
                        }
                        else
                        {
                            formDataSubBean.addFieldValue(fromFieldBean.getName(), value, fillBackFields);
                        }
                    }
                }
                else
                {
                    if (formDataSubBean != null)
                    {
                        fromValue = this.getSelfRelationFieldValue(formDataSubBean, tempFormRelation.getToRelationAttr());
                        Object value = FormRelationEnums.getRelationValue(viewAttr, toRelationAttrType, fromValue, fromFieldBean);
                        formDataSubBean.addFieldValue(fromFieldBean.getName(), value, fillBackFields);
                    }
                    else
                    {
                        List<FormDataSubBean> subDataBeans = formDataMasterBean.getSubData(fromFieldBean.getOwnerTableName());
                        // Without a given row, each detail row reads and converts its own target
                        // value.
                        for (FormDataSubBean subDataBean : subDataBeans)
                        {
                            fromValue = this.getSelfRelationFieldValue(subDataBean, tempFormRelation.getToRelationAttr());
                            Object value = FormRelationEnums.getRelationValue(viewAttr, toRelationAttrType, fromValue, fromFieldBean);
                            subDataBean.addFieldValue(fromFieldBean.getName(), value, fillBackFields);
                        }
                    }
                }
                // 处理关联
                if (fromFieldBean.isInRelationCondition() && (needSysRelation || (fillBackFields != null && fillBackFields.contains(fromFieldBean.isSubField() && formDataSubBean != null ? formDataSubBean.generageFillbackKey(fromFieldBean.getName()) : formDataMasterBean.generageFillbackKey(fromFieldBean.getName())))))
                {
                    // 期间所有的配置了自动关联的字段进行处理
                    this.dealSysRelation(formBean, formDataMasterBean, formAuthViewBean, fromFieldBean, formDataSubBean, fillBackFields);
                }
                // 处理公式
                if (fromFieldBean.isInCalculate())
                {
                    // 计算公式填充
                    cap4FormDataManager.calcAllWithFieldIn(formBean, fromFieldBean, formDataMasterBean, formDataSubBean, fillBackFields, formAuthViewBean, needSysRelation);
                }
                // The recursion uses the source field's own possible relation attribute type, not
                // the type passed in here.
                if (fromFieldBean.isInInnerRelation())
                {
                    // Recursion goes through the public method, so it also honours the calcAll
                    // path and wraps exceptions.
                    this.dealRelationByType(formBean, formDataMasterBean, formAuthViewBean, fromFieldBean, formDataSubBean, fillBackFields, fromFieldBean.getPossibleRelationAttrType(), needSysRelation);
                }
            }
        }
    }

    /**
     * 获取该字段对应的值是否发生了变化。
     */
    @Override
    public boolean getInnerRelationValueChanged(FormFieldBean formFieldBean, FormDataSubBean formDataSubBean)
    {
        // Reads the fieldChangeTag thread map, table name to changed-field keys, and reports
        // whether this field is among them. Master keys are the field name; detail keys add
        // underscore and row id, so a detail field needs a non-null row. The map itself must be on
        // the thread, since it is not null-checked.
        Map<String, Map<String, Boolean>> changeFields = (Map<String, Map<String, Boolean>>)AppContext.getThreadContext("fieldChangeTag");
        boolean hasContainField = false;
        Map<String, Boolean> changeField = changeFields.get(formFieldBean.getOwnerTableName());
        if (changeField != null)
        {
            String keyName = formFieldBean.getName() + (formFieldBean.isMasterField() ? "" : "_" + formDataSubBean.getId());
            hasContainField = changeField.keySet().contains(keyName);
        }
        return hasContainField;
    }

    /**
     * Reads a field as a Long: a null bean or a null value gives 0; otherwise the value's text is
     * parsed, so 42 and "42" both give 42 while non-numeric text throws NumberFormatException.
     */
    private Long getSelfRelationFieldValue(FormDataBean formDataBean, String fieldName)
    {
        if (formDataBean == null)
        {
            return 0L;
        }
        Object fromValueObj = formDataBean.getFieldValue(fieldName);
        return fromValueObj != null ? Long.valueOf(String.valueOf(fromValueObj)) : 0L;
    }

    @Override
    public FormRelationshipMapBean getFormRelationshipMapBeanBySelectedFieldName(FormRelationshipBean formRelationshipBean, String fieldName)
    {
        // A null relationship or blank field name returns null; otherwise the first map bean whose
        // selected field equals the name, or null.
        if (formRelationshipBean == null || Strings.isBlank(fieldName))
        {
            return null;
        }
        List<FormRelationshipMapBean> formRelationshipMapBeans = formRelationshipBean.getRelationMapList();
        for (FormRelationshipMapBean formRelationshipMapBean : formRelationshipMapBeans)
        {
            if (formRelationshipMapBean.getSelectedField().equals(fieldName))
            {
                return formRelationshipMapBean;
            }
        }
        return null;
    }

    /**
     * 根据来源数据id(masterDataId) 查询关联记录表
     */
    @Override
    public List<CAPFormRelationRecord> getCAPFormRelationRecordsByMasterDataId(Long masterDataId)
    {
        // DAO failures are logged and turned into an empty list, so callers see no records instead
        // of an error.
        try
        {
            return cap4FormRelationRecordDAO.selectRecordByFormMasterDataId(masterDataId);
        }
        catch (BusinessException e)
        {
            LOGGER.error("getCAPFormRelationRecordsByMasterIderror is " + e.getMessage() + "param masterDataId is " + masterDataId);
            return new ArrayList<CAPFormRelationRecord>();
        }
    }

    @Override
    public void saveOrUpdateCAPFormRelationRecords(Long fromMasterDataId, List<CAPFormRelationRecord> relationRecords)
    {
        // Replaces the stored records: everything for the source master is deleted first and the
        // new list inserted only when non-empty, so an empty list clears them. Failures are
        // logged, not rethrown, and a failure during insert leaves the deletion in place.
        try
        {
            cap4FormRelationRecordDAO.deleteByFromFormMasterDataId(fromMasterDataId);
            if (Strings.isNotEmpty(relationRecords))
            {
                cap4FormRelationRecordDAO.insertCAPFormRelationRecords(relationRecords);
            }
        }
        catch (BusinessException e)
        {
            LOGGER.error("saveOrUpdateCAPFormRelationRecords error" + e.getMessage() + ",fromMasterDataId is" + fromMasterDataId, e);
        }
    }

    /**
     * 根据来源数据id（masterDataId）删除关联记录表
     */
    @Override
    public void deleteCAPFormRelationRecordByFromMasterIds(List<Long> masterIds) throws BusinessException, SQLException
    {
        // Null or empty id lists do nothing; otherwise the DAO deletes for all ids in one call.
        if (Strings.isNotEmpty(masterIds))
        {
            LOGGER.info("删除关联关系记录 " + masterIds);
            cap4FormRelationRecordDAO.deleteByFromFormMasterDataIds(masterIds);
        }
    }

    /**
     * 
     * 查询 列表(过程中)
     * 1.根据关联结构查询关联数据 做为数据源
     * 2.根据数据源 和筛选条件查询最终数据
     * 
     * @param flipInfo
     * @param bo
     * @param queryConditions 列表查询用过滤条件
     * @return 分页查询结果
     * @throws BusinessException
     */
    @Override
    public FlipInfo getFormRelationSubDataList(FlipInfo flipInfo, CAP4RelationQueryParamsBO bo, List<Map<String, Object>> queryConditions) throws BusinessException
    {
        // Lists detail rows of the target form for a relation on a detail field. The query
        // inner-joins the master table to the detail table holding the target field mapped from
        // bo's fromRelationAttr, selects the detail id and formmain_id plus each shown field
        // qualified by its table, and filters by selected master id, page conditions and relation
        // condition. Query errors are only logged, so flipInfo comes back with whatever data it
        // already held.
        FormRelationshipMapBean formRelationshipMapBean = bo.getFormRelationshipMapBean();
        List<String> relationShowFileds = this.getRelationQueryFields(formRelationshipMapBean);
        FormBean toFormBean = cap4FormCacheManager.getForm(formRelationshipMapBean.getRelationshipBean().getTargetFormId());
        com.rentedex.ctp.form.bean.FormBean toFormBean3 = null;
        // When the CAP4 cache does not know the target form, the older form cache is used; every
        // later step branches on which of the two beans is set.
        if (toFormBean == null)
        {
            toFormBean3 = formCacheManager.getForm(formRelationshipMapBean.getRelationshipBean().getTargetFormId());
        }
        Map<String, String> relationFieldMap = formRelationshipMapBean.getFormRelationFieldMap();
        // The target field mapped from the requested source field decides which detail table is
        // joined.
        String toRelationAttr = relationFieldMap.get(bo.getFromRelationAttr());
        String subTableName;
        String masTableName;
        if (toFormBean != null)
        {
            FormFieldBean toRelationFieldBean = toFormBean.getFieldBeanByName(toRelationAttr);
            subTableName = toFormBean.getTableByTableName(toRelationFieldBean.getOwnerTableName()).getTableName();
            masTableName = toFormBean.getMasterTableBean().getTableName();
        }
        else
        {
            com.rentedex.ctp.form.bean.FormFieldBean toRelationFieldBean = toFormBean3.getFieldBeanByName(toRelationAttr);
            subTableName = toFormBean3.getTableByTableName(toRelationFieldBean.getOwnerTableName()).getTableName();
            masTableName = toFormBean3.getMasterTableBean().getTableName();
        }
        Set<String> fieldSet = new LinkedHashSet<String>();
        // 明细表主键
        fieldSet.add(subTableName + "." + Enums.SubTableField.id);
        // Detail id and formmain_id always lead the select list; the LinkedHashSet keeps that
        // order and drops repeated columns.
        fieldSet.add(subTableName + "." + Enums.SubTableField.formmain_id);
        // 拼装列
        for (int i = 0; i < relationShowFileds.size(); i++)
        {
            String fieldName = relationShowFileds.get(i);
            // Show fields may carry a table prefix; only the part after the dot is looked up, e.g.
            // formson_1.field3 becomes field3. Each name must exist on the target form, since the
            // lookup result is not null-checked.
            if (fieldName.indexOf(".") > -1)
            {
                fieldName = fieldName.split("[.]")[1];
            }
            if (toFormBean != null)
            {
                FormFieldBean formFieldBean = toFormBean.getFieldBeanByName(fieldName);
                if (formFieldBean.isMasterField())
                {
                    fieldSet.add(masTableName + "." + formFieldBean.getName());
                }
                else
                {
                    fieldSet.add(subTableName + "." + formFieldBean.getName());
                }
            }
            else
            {
                com.rentedex.ctp.form.bean.FormFieldBean formFieldBean = toFormBean3.getFieldBeanByName(fieldName);
                if (formFieldBean.isMasterField())
                {
                    fieldSet.add(masTableName + "." + formFieldBean.getName());
                }
                else
                {
                    fieldSet.add(subTableName + "." + formFieldBean.getName());
                }
            }
        }
        String fieldNames = StringUtils.join(fieldSet, ",");
        StringBuilder sql = new StringBuilder("select ");
        sql.append(fieldNames);
        sql.append(" FROM " + masTableName + " INNER JOIN " + subTableName + " ON ");
        sql.append(masTableName + "." + "id=" + subTableName + "." + Enums.SubTableField.formmain_id.getKey() + " ");
        // sql where 条件
        StringBuilder whereSql = new StringBuilder("");
        // sql参数
        List<Object> queryParams = new ArrayList<Object>();
        // 指定关联的目标表记录id
        if (bo.getSelectedToMasterDataId() != null)
        {
            // sql 语句
            whereSql.append(" WHERE " + subTableName + "." + Enums.SubTableField.formmain_id.getKey() + " = ? ");
            // Param
            queryParams.add(bo.getSelectedToMasterDataId());
        }
        FormQueryWhereClause conditionWhereClause = null;
        if (queryConditions != null && !queryConditions.isEmpty())
        {
            // 页面搜索查询条件
            if (toFormBean != null)
            {
                conditionWhereClause = cap4FormDataManager.getSQLStrWhereClause(queryConditions, toFormBean, true);
            }
            else
            {
                conditionWhereClause = cap4FormDataManager.getSQLStrWhereClause(queryConditions, toFormBean3, true);
            }
            if (conditionWhereClause != null && Strings.isNotBlank(conditionWhereClause.getAllSqlClause()))
            {
                // Page conditions open the WHERE when nothing precedes them and are joined with
                // AND otherwise; their parameters follow any earlier ones, matching placeholder
                // order.
                whereSql.append((Strings.isBlank(whereSql.toString()) ? " WHERE " : " AND ") + conditionWhereClause.getAllSqlClause());
                queryParams.addAll(conditionWhereClause.getQueryParams());
            }
        }
        FormQueryWhereClause relationSqlWhereClause = null;
        // Relation conditions apply only to relation types 1 and 4, and only when the target form
        // is in the CAP4 cache; inner non-self relations use the magic variant.
        if (formRelationshipMapBean.getRelationshipBean().getRelationType() == 1 || formRelationshipMapBean.getRelationshipBean().getRelationType() == 4)
        {
            if (toFormBean != null)
            {
                if(isMagicManualRelation(formRelationshipMapBean.getRelationshipBean())){
                    relationSqlWhereClause = getMagicRelationConditionFormQueryWhereClause(toFormBean, bo, formRelationshipMapBean);
                }else{
                    relationSqlWhereClause = getRelationConditionFormQueryWhereClause(toFormBean, bo, formRelationshipMapBean);
                }
            }
        }
        if (relationSqlWhereClause != null)
        {
            // Relation parameters are appended last because the relation clause is appended last,
            // keeping placeholders and values aligned.
            if (null != relationSqlWhereClause.getQueryParams() && !relationSqlWhereClause.getQueryParams().isEmpty())
            {
                queryParams.addAll(relationSqlWhereClause.getQueryParams());
            }
            // 关联条件 SQL
            if (Strings.isNotBlank(whereSql.toString()))
            {
                // 有查询语句的处理
                whereSql.append(" AND (").append(relationSqlWhereClause.getAllSqlClause()).append(") ");
            }
            else
            {
                // 只有 关联
                whereSql.append(" WHERE (").append(relationSqlWhereClause.getAllSqlClause()).append(") ");
            }
        }
        sql.append(whereSql);
        // 排序
        sql.append(" ORDER BY ");
        List<SimpleObjectBean> sortFieldList = formRelationshipMapBean.getSortFieldList();
        if (Strings.isEmpty(sortFieldList))
        {
            // Default order: master start_date, then the detail sort column, both ascending.
            sql.append(masTableName + "." + Enums.MasterTableField.start_date + " ASC," + subTableName + "." + Enums.SubTableField.sort + " ASC");
        }
        else
        {
            this.dealSortSql(sql, sortFieldList);
        }
        try
        {
            LOGGER.info("查询类型：【关联重表查询】");
            cap4FormDataDAO.selectDataBySql(sql.toString(), queryParams, flipInfo);
        }
        catch (BusinessException e)
        {
            LOGGER.error("getFormRelationSubDataList is BusinessException. params bo is " + bo.toString(), e);
        }
        // Signet opinion fields in the returned rows are rewritten in place.
        this.dealPreRelationData(flipInfo.getData(), toFormBean != null ? toFormBean : toFormBean3);
        return flipInfo;
    }

    /**
     * 获取关联查询显示的字段 包括 关联回填的字段
     * 
     * @param formRelationshipMapBean
     * @return
     */
    @Override
    public List<String> getRelationQueryFields(FormRelationshipMapBean formRelationshipMapBean)
    {
        // Builds the column list for relation queries: configured show fields plus every fill-back
        // target field. When a mapping exists, a HashSet removes repeats, which also discards the
        // original order. The flow-name special item is removed last. Example: show fields a and b
        // with mapping x to b give a and b once each, in set order.
        List<SimpleObjectBean> showFieldList = formRelationshipMapBean.getShowFieldList();
        List<String> newShowFieldList = new ArrayList<String>();
        for (SimpleObjectBean temp : showFieldList)
        {
            newShowFieldList.add(temp.getName());
        }
        Map<String, String> relationFieldMap = formRelationshipMapBean.getFormRelationFieldMap();
        // 回填字段 也加入查询列表
        if (relationFieldMap != null)
        {
            for (Iterator iterator = relationFieldMap.keySet().iterator(); iterator.hasNext();)
            {
                String key = (String)iterator.next();
                newShowFieldList.add(relationFieldMap.get(key));
            }
            // 去重
            HashSet<String> hashSet = new HashSet<String>(newShowFieldList);
            newShowFieldList.clear();
            newShowFieldList.addAll(hashSet);
        }
        newShowFieldList.remove(FormRelationEnums.SpecialRelationItem.FLOW_NAME.getKey());
        return newShowFieldList;
    }

    /**
     * 根据关联结构查询关联数据 做为数据源
     * 
     * @param flipInfo
     * @param queryBo
     * @param queryConditions 列表查询用过滤条件
     * @return 分页查询结果
     * @throws BusinessException
     */
    @Override
    public FlipInfo getFormRelationDataList(FlipInfo flipInfo, CAP4RelationQueryParamsBO queryBo, List<Map<String, Object>> queryConditions) throws BusinessException
    {
        // Main relation query on the target form's master table. It merges a selected master id,
        // page conditions and, for types 1 and 4, the relation condition, then lets
        // getRelationFormQueryWhereClause build the full SQL with joins and ordering. Result rows
        // land in flipInfo, are post-processed for signet opinions and returned; query errors are
        // logged and rethrown.
        FormRelationshipMapBean formRelationshipMapBean = queryBo.getFormRelationshipMapBean();
        List<String> relationShowFileds = new ArrayList<String>();
        List<String> queryFields = this.getRelationQueryFields(formRelationshipMapBean);
        relationShowFileds.addAll(queryFields);
        // 单独指定 或 其他扩展显示 字段
        if (queryBo.getCustomShowFields() != null)
        {
            // Custom show fields are appended without removing repeats here; the select builder's
            // LinkedHashSet drops them later.
            relationShowFileds.addAll(queryBo.getCustomShowFields());
        }
        FormBean toFormBean = cap4FormCacheManager.getForm(formRelationshipMapBean.getRelationshipBean().getTargetFormId());
        com.rentedex.ctp.form.bean.FormBean toFormBean3 = null;
        if (toFormBean == null)
        {
            toFormBean3 = formCacheManager.getForm(formRelationshipMapBean.getRelationshipBean().getTargetFormId());
        }
        List<Object> customQueryParams = new ArrayList<Object>();
        StringBuilder customSqlBuilder = new StringBuilder("");
        // 指定选择了表单数据记录
        if (queryBo.getSelectedToMasterDataId() != null)
        {
            // 该表单的主表名
            String masterTableName = toFormBean != null ? toFormBean.getMasterTableBean().getTableName() : toFormBean3.getMasterTableBean().getTableName();
            // sql 语句
            customSqlBuilder.append(masterTableName + "." + Enums.MasterTableField.id.getKey() + " = ? ");
            // Param
            customQueryParams.add(queryBo.getSelectedToMasterDataId());
        }
        // 有过滤条件
        if (queryConditions != null && !queryConditions.isEmpty())
        {
            // 页面搜索查询条件
            FormQueryWhereClause conditionWhereClause = null;
            if (toFormBean != null)
            {
                conditionWhereClause = cap4FormDataManager.getSQLStrWhereClause(queryConditions, toFormBean, true);
            }
            else
            {
                conditionWhereClause = cap4FormDataManager.getSQLStrWhereClause(queryConditions, toFormBean3, true);
            }
            // AND is inserted only when both the id filter and a non-blank page condition are
            // present.
            if (queryBo.getSelectedToMasterDataId() != null && Strings.isNotBlank(conditionWhereClause.getAllSqlClause()))
            {
                customSqlBuilder.append(" AND ");
            }
            customSqlBuilder.append(conditionWhereClause.getAllSqlClause());
            customQueryParams.addAll(conditionWhereClause.getQueryParams());
        }
        // The combined custom clause, possibly blank, is passed on with its parameters in
        // placeholder order.
        FormQueryWhereClause customFormQueryWhereClause = new FormQueryWhereClause();
        customFormQueryWhereClause.setQueryParams(customQueryParams);
        customFormQueryWhereClause.setAllSqlClause(customSqlBuilder.toString());
        // 关联字段过滤
        FormQueryWhereClause relationFormQueryWhereClause = null;
        if (formRelationshipMapBean.getRelationshipBean().getRelationType() == 1 || formRelationshipMapBean.getRelationshipBean().getRelationType() == 4)
        {
            if (toFormBean != null)
            {
                if(isMagicManualRelation(formRelationshipMapBean.getRelationshipBean())){
                    relationFormQueryWhereClause = getMagicRelationConditionFormQueryWhereClause(toFormBean, queryBo, formRelationshipMapBean);
                }else{
                    relationFormQueryWhereClause = getRelationConditionFormQueryWhereClause(toFormBean, queryBo, formRelationshipMapBean);
                }
            }
        }
        // SQL合并
        FormQueryWhereClause querySqlClause = getRelationFormQueryWhereClause(toFormBean, toFormBean3, customFormQueryWhereClause, relationFormQueryWhereClause, relationShowFileds, formRelationshipMapBean);
        String sqlClause = querySqlClause.getAllSqlClause();
        /* 处理 <> null 的情况 */
        if (Strings.isNotBlank(sqlClause))
        {
            // Rewrites every literal "<> null" to "is not null", since a comparison with null
            // never matches in SQL; e.g. "t.f <> null" becomes "t.f is not null".
            querySqlClause.setAllSqlClause(querySqlClause.getAllSqlClause().replaceAll("<> null", "is not null"));
        }
        try
        {
            LOGGER.info("查询类型：【查询使用的关联名字】:" + formRelationshipMapBean.getRelationshipBean().getName());
            LOGGER.info("查询类型：【关联主表查询】");
            cap4FormDataDAO.selectDataBySql(querySqlClause.getAllSqlClause(), querySqlClause.getQueryParams(), flipInfo);
        }
        catch (BusinessException e)
        {
            LOGGER.error("getFormRelationDataList is BusinessException. " + queryBo.toString(), e);
            throw e;
        }
        this.dealPreRelationData(flipInfo.getData(), toFormBean != null ? toFormBean : toFormBean3);// 目标表单缓存
        return flipInfo;
    }

    /**
     * 特殊字段处理：处理意见字段中的签章。
     */
    private void dealPreRelationData(List<Map<String, Object>> relationDatas, Object toFormBean)
    {
        // Post-processes result rows in place: each column naming a flow-opinion field of the
        // target form whose format includes the signet option has its text value replaced through
        // FormUtil.replaceDealOptionSinget. The form bean may be either form model; instanceof
        // picks the matching lookups. A null or empty row list only logs a warning.
        if (null != relationDatas && !relationDatas.isEmpty())
        {
            FormBean toFormBean4 = null;
            com.rentedex.ctp.form.bean.FormBean toFormBean3 = null;
            if (toFormBean instanceof FormBean)
            {
                toFormBean4 = ((FormBean)toFormBean);
            }
            else
            {
                toFormBean3 = (com.rentedex.ctp.form.bean.FormBean)toFormBean;
            }
            for (Map<String, Object> relationData : relationDatas)
            {
                // Only existing keys are overwritten while iterating, so the key set does not
                // change during the loop.
                for (Iterator<String> it = relationData.keySet().iterator(); it.hasNext();)
                {
                    String key = it.next();
                    Object value = relationData.get(key);
                    if (toFormBean4 != null)
                    {
                        FormFieldBean formFieldBean = toFormBean4.getFieldBeanByName(key);
                        if (formFieldBean != null && value != null)
                        {
                            if (FormFieldComEnum.FLOWDEALOPITION.getKey().equals(formFieldBean.getInputType()))
                            {
                                if (formFieldBean.getFormatType().contains(Enums.FlowDealOptionsType.signet.getKey()))
                                {
                                    relationData.put(key, FormUtil.replaceDealOptionSinget((String)value));
                                }
                            }
                        }
                    }
                    else
                    {
                        com.rentedex.ctp.form.bean.FormFieldBean formFieldBean = toFormBean3.getFieldBeanByName(key);
                        if (formFieldBean != null && value != null)
                        {
                            if (FormFieldComBean.FormFieldComEnum.FLOWDEALOPITION.getKey().equals(formFieldBean.getInputType()))
                            {
                                if (formFieldBean.getFormatType().contains(com.rentedex.ctp.form.util.Enums.FlowDealOptionsType.signet.getKey()))
                                {
                                    relationData.put(key, FormUtil.replaceDealOptionSinget((String)value));
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            LOGGER.warn("没有找到可关联的目标表数据");
        }
    }

    /**
     * 判断是否有关联表单的权限
     */
    @Override
    public boolean hasRightForRelation(Long memberId, Long moduleId) throws BusinessException
    {
        // A null member or module id is denied outright; otherwise AccessControlBean decides for
        // the form category, and the result is logged.
        if (memberId == null || moduleId == null)
            return false;
        // 判断权限
        boolean result = AccessControlBean.getInstance().isAccess(ApplicationCategoryEnum.form, moduleId.toString(), memberId);
        LOGGER.info("关联权限验证：" + memberId + ", " + moduleId + ", " + result);
        return result;
    }

    /**
     * 关联（主要是流程）穿透权限处理
     */
    private void addRightForRelation(Long memberId, List<Long> moduleIds)
    {
        // Grants the member form access to every module id through CAPFormUtil; nothing happens if
        // either argument is null.
        if (memberId != null && moduleIds != null)
        {
            for (Long id : moduleIds)
            {
                CAPFormUtil.addFormAccessControl(id, memberId);
            }
        }
    }

    /**
     * 通过masterData的ids 获取 summaryId
     * 
     * @param formType
     * @param masterIds
     * @param addRight 是否需要添加权限
     * @return Map<key,value> -> Map<masterId,summaryId>
     * @throws BusinessException
     */
    @Override
    public Map<Long, Long> getMasterIdToModuleIdAndAddRight(int formType, Set<Long> masterIds, boolean addRight) throws BusinessException
    {
        // Maps master data ids to module ids. For non-flow forms or an empty id set each id maps
        // to itself, e.g. {7} gives {7=7}; for flow forms the collaboration API supplies summary
        // ids, a null answer being treated as empty. When addRight is set and the map is
        // non-empty, the current user is granted access to every mapped module id.
        Map<Long, Long> masterDataId2SummeryId = null;
        List<Long> list = new ArrayList<Long>();
        list.addAll(masterIds);
        if (list.isEmpty() || Enums.FormType.processesForm.getKey() != formType)
        {
            // 不是流程表单
            masterDataId2SummeryId = new HashMap<Long, Long>();
            for (Long id : list)
            {
                masterDataId2SummeryId.put(id, id);
            }
        }
        else
        {
            // 是流程表单
            masterDataId2SummeryId = collaborationApi.getColSummaryIdByFormRecordIds(list);
            if (masterDataId2SummeryId == null)
                masterDataId2SummeryId = new HashMap<Long, Long>();
        }
        if (addRight && masterDataId2SummeryId.size() > 0)
        {
            List<Long> moduleIds = new ArrayList<Long>();
            Long key;
            for (Iterator<Long> iterator = masterDataId2SummeryId.keySet().iterator(); iterator.hasNext();)
            {
                key = iterator.next();
                moduleIds.add(masterDataId2SummeryId.get(key));
            }
            // 权限处理
            Long memberId = AppContext.currentUserId();
            LOGGER.info("关联处理穿透权限：memberId" + memberId + ", formType: " + formType + ", ids: " + moduleIds.toString());
            this.addRightForRelation(memberId, moduleIds);
        }
        return masterDataId2SummeryId;

    }

    /**
     * 获取主表查询sql 及 查询参数
     * 
     * @param formBean
     * @param formBean3
     * @param customSqlWhereClause
     * @param relationSqlWhereClause
     * @param relationShowFileds
     * @param formRelationshipMapBean
     * @return
     */
    private FormQueryWhereClause getRelationFormQueryWhereClause(FormBean formBean, com.rentedex.ctp.form.bean.FormBean formBean3, FormQueryWhereClause customSqlWhereClause, FormQueryWhereClause relationSqlWhereClause, List<String> relationShowFileds, FormRelationshipMapBean formRelationshipMapBean)
    {

        // Builds the complete master-table query. Custom and relation clauses are each wrapped in
        // parentheses and joined with and, with parameters kept in the same order. The select list
        // is the master id plus each show field qualified with its owner table. Detail tables are
        // left-joined when one of their field names occurs in the select list or the WHERE text.
        // The result carries both the full SQL and the WHERE text alone.
        FormQueryWhereClause allWhereClause = new FormQueryWhereClause();
        List<Object> queryParams = new ArrayList<Object>();
        StringBuilder sb = new StringBuilder("");
        boolean hasSql = false;
        if (customSqlWhereClause != null)
        {
            if (Strings.isNotBlank(customSqlWhereClause.getAllSqlClause()))
            {
                sb.append(" (").append(customSqlWhereClause.getAllSqlClause()).append(") ");
                hasSql = true;
            }
            if (null != customSqlWhereClause.getQueryParams() && !customSqlWhereClause.getQueryParams().isEmpty())
            {
                queryParams.addAll(customSqlWhereClause.getQueryParams());
            }
        }
        if (relationSqlWhereClause != null)
        {
            if (Strings.isNotBlank(relationSqlWhereClause.getAllSqlClause()))
            {
                if (hasSql)
                {
                    sb.append(" and (").append(relationSqlWhereClause.getAllSqlClause()).append(") ");
                }
                else
                {
                    sb.append(" (").append(relationSqlWhereClause.getAllSqlClause()).append(") ");
                }
            }
            if (null != relationSqlWhereClause.getQueryParams() && !relationSqlWhereClause.getQueryParams().isEmpty())
            {
                queryParams.addAll(relationSqlWhereClause.getQueryParams());
            }
        }
        String whereClauseStr = sb.toString();
        String masterTableName = formBean != null ? formBean.getMasterTableBean().getTableName() : formBean3.getMasterTableBean().getTableName();
        Set<String> fieldSet = new LinkedHashSet<String>();
        // 主表主键
        fieldSet.add(masterTableName + "." + Enums.MasterTableField.id);
        boolean showHasSubField = false;
        for (String fieldName : relationShowFileds)
        {
            // Unqualified names are prefixed with their owner table; names unknown to the form are
            // kept as given, and a shown detail field is remembered for the choice of query shape
            // below.
            if (fieldName.indexOf(".") == -1)
            {
                if (formBean != null)
                {
                    FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
                    if (fieldBean != null)
                    {
                        fieldName = fieldBean.getOwnerTableName() + "." + fieldName;
                        if (fieldBean.isSubField())
                        {
                            showHasSubField = true;
                        }
                    }
                }
                else
                {
                    com.rentedex.ctp.form.bean.FormFieldBean fieldBean = formBean3.getFieldBeanByName(fieldName);
                    if (fieldBean != null)
                    {
                        fieldName = fieldBean.getOwnerTableName() + "." + fieldName;
                        if (fieldBean.isSubField())
                        {
                            showHasSubField = true;
                        }
                    }
                }
            }
            fieldSet.add(fieldName);
        }

        String fieldNames = StringUtils.join(fieldSet, ",");
        StringBuilder sqlStartAtFrom = new StringBuilder();
        sqlStartAtFrom.append(" from ").append(masterTableName).append(" ");
        // from 子句
        StringBuilder from = new StringBuilder(" ");
        if (formBean != null)
        {
            List<FormFieldBean> allFields = formBean.getAllFieldBeans();
            for (FormFieldBean fieldBean : allFields)
            {
                // Constant and master fields never add a join; for detail fields, joins are
                // decided by plain substring tests against the select list and the WHERE text, and
                // a table already named in the FROM text is not joined again.
                if (fieldBean.isConstantField() || fieldBean.isMasterField())
                {
                    continue;
                }
                // 查询字段所在表
                if (from.indexOf(fieldBean.getOwnerTableName()) == -1 && fieldNames.indexOf(fieldBean.getName()) != -1)
                {
                    // 明细表
                    from.append(" left join ").append(fieldBean.getOwnerTableName()).append(" on ").append(this.getSubFormmainIdEqMasterId(masterTableName, fieldBean.getOwnerTableName()));
                }
                // 条件字段所在表
                if (from.indexOf(fieldBean.getOwnerTableName()) == -1 && whereClauseStr.indexOf(fieldBean.getName()) != -1)
                {
                    // 明细表
                    from.append(" left join ").append(fieldBean.getOwnerTableName()).append(" on ").append(this.getSubFormmainIdEqMasterId(masterTableName, fieldBean.getOwnerTableName()));
                }
            }
        }
        else
        {
            List<com.rentedex.ctp.form.bean.FormFieldBean> allFields = formBean3.getAllFieldBeans();
            for (com.rentedex.ctp.form.bean.FormFieldBean fieldBean : allFields)
            {
                if (fieldBean.isConstantField() || fieldBean.isMasterField())
                {
                    continue;
                }
                // 查询字段所在表
                if (from.indexOf(fieldBean.getOwnerTableName()) == -1 && fieldNames.indexOf(fieldBean.getName()) != -1)
                {
                    // 明细表
                    from.append(" left join ").append(fieldBean.getOwnerTableName()).append(" on ").append(this.getSubFormmainIdEqMasterId(masterTableName, fieldBean.getOwnerTableName()));
                }
                // 条件字段所在表
                if (from.indexOf(fieldBean.getOwnerTableName()) == -1 && whereClauseStr.indexOf(fieldBean.getName()) != -1)
                {
                    // 明细表
                    from.append(" left join ").append(fieldBean.getOwnerTableName()).append(" on ").append(this.getSubFormmainIdEqMasterId(masterTableName, fieldBean.getOwnerTableName()));
                }
            }
        }
        // The WHERE text passes through FormUtil.changeAndAddNullWhereSql only when it is
        // non-blank.
        sqlStartAtFrom.append(from);
        // where 子句
        if (Strings.isNotBlank(whereClauseStr.trim()))
        {
            sqlStartAtFrom.append(" where ");
            whereClauseStr = FormUtil.changeAndAddNullWhereSql(whereClauseStr);
            sqlStartAtFrom.append(whereClauseStr);
        }
        // The stored WHERE text is the rewritten one when a condition exists, otherwise the raw,
        // possibly blank, text.
        allWhereClause.setWhereClause(whereClauseStr);
        // 去除末尾的and
        int andIndex = sqlStartAtFrom.lastIndexOf("and ");
        // A trailing "and " is trimmed only when it ends the built text.
        if (andIndex != -1 && andIndex == sqlStartAtFrom.length() - "and ".length())
        {
            sqlStartAtFrom = sqlStartAtFrom.replace(andIndex, andIndex + "and ".length(), "");
        }
        // 拼凑sql 之 select
        StringBuilder sql = new StringBuilder(" select ");
        // When detail tables appear only in the conditions, the outer query selects from the
        // master table alone with id IN a subquery over the joined tables, so each master record
        // appears once instead of once per matching detail row; when detail columns are shown, the
        // left-join form is used directly.
        if (!showHasSubField && whereClauseStr.indexOf("formson") != -1)
        {
            sql.append(fieldNames).append(" from ").append(masterTableName).append(" where ");
            // 拼凑关联条件 <in> SQL 语句
            String masterNameId = masterTableName + "." + Enums.MasterTableField.id.getKey();
            sql.append(masterNameId);
            sql.append(" in (");
            sql.append(" select ").append(masterNameId).append(sqlStartAtFrom);
            sql.append(" ) ");
        }
        else
        {
            // 不存在条件字段在明细里面的情况，则直接采用左查询
            sql.append(fieldNames).append(sqlStartAtFrom);
        }
        // 排序
        sql.append(" ORDER BY ");
        List<SimpleObjectBean> sortFieldList = formRelationshipMapBean.getSortFieldList();
        if (Strings.isEmpty(sortFieldList))
        {
            // Default order is master start_date ascending.
            sql.append(masterTableName + ".start_date ASC");
        }
        else
        {
            this.dealSortSql(sql, sortFieldList);
        }
        allWhereClause.setAllSqlClause(sql.toString());
        allWhereClause.setQueryParams(queryParams);
        return allWhereClause;
    }

    /**
     * Appends each sort item as its name followed by its value, comma-separated with none after
     * the last; e.g. t.f1 asc and t.f2 desc give "t.f1 asc,t.f2 desc". Both callers invoke it only
     * with a non-empty list.
     */
    private void dealSortSql(final StringBuilder sql, final List<SimpleObjectBean> sortFieldList)
    {
        String join;
        for (int i = 0; i < sortFieldList.size(); i++)
        {
            SimpleObjectBean simpleObjectBean = sortFieldList.get(i);
            join = i == sortFieldList.size() - 1 ? "" : ",";
            sql.append(simpleObjectBean.getName() + " " + simpleObjectBean.getValue() + join);
        }
    }

    /**
     * 获取关联条件
     * 
     * @param formBean 目标表单
     * @param bo 查询参数
     * @param formRelationshipMapBean 关联结构
     * @return
     * @throws BusinessException
     */
    public FormQueryWhereClause getRelationConditionFormQueryWhereClause(FormBean formBean, CAP4RelationQueryParamsBO bo, FormRelationshipMapBean formRelationshipMapBean) throws BusinessException
    {
        // 获得关联数据过滤条件
        Long conditionId = formRelationshipMapBean.getConditionFormulaId();
        // Turns the relationship's condition formula into a WHERE clause on the target form, bound
        // to the current source record from the session. The source detail table comes from the
        // query parameters or, when blank, from the table of fromRelationAttr. Self manual
        // relations compile with preDealFlowCondition and always exclude the current record's id;
        // other relations compile the formula with isRelationCondition set on the thread. Errors
        // are logged and rethrown as BusinessException.
        FormQueryWhereClause whereClause = null;
        try
        {
            Long fromFormId = bo.getFromFormId();
            FormBean fromForm = cap4FormCacheManager.getForm(fromFormId);
            FormDataMasterBean fromData = cap4FormManager.getSessioMasterDataBean(bo.getFromDataId());
            String fromSubTableName = bo.getFromSubTableName();
            if (Strings.isBlank(fromSubTableName))
            {
                FormFieldBean fromFormFieldBean = fromForm.getFieldBeanByName(bo.getFromRelationAttr());
                fromSubTableName = fromFormFieldBean.getOwnerTableName();
            }
            // changeFormFormulaBean resolves the formula by id against the source form and data,
            // using the record id and detail table for row values; null means there is no usable
            // condition.
            FormFormulaBean conditionFormFormulaBean = cap4FormDataManager.changeFormFormulaBean(fromForm, fromData, bo.getFromRecordId(), fromSubTableName, conditionId);
            if (null != conditionFormFormulaBean)
            {
                if (isManualRelationSelf(formRelationshipMapBean.getRelationshipBean()))
                {
                    // 本表单引用数据
                    Object[] o = FormUtil.preDealFlowCondition(formBean, fromData.getRowData(), conditionFormFormulaBean, true, true);
                    // 处理sql param
                    List<Object> param = (List<Object>)o[1];
                    // preDealFlowCondition returns the SQL text at index 0 and its parameter list
                    // at index 1.
                    String sql = String.valueOf(o[0]);
                    // 需将【null】值转換成sql NULL 處理
                    String whereSb = "";
                    if (Strings.isNotEmpty(sql))
                    {
                        whereSb = "(" + sql + ")";
                    }
                    // The wrapped text passes through three rewrites in this order,
                    // FormUtil.changeAndAddNullWhereSql, FormUtil.changeEnumFieldsCompare and
                    // FormulaUtil.procReplaceNull, before the self-exclusion is appended.
                    whereSb = FormUtil.changeAndAddNullWhereSql(whereSb);
                    whereSb = FormUtil.changeEnumFieldsCompare(formBean, whereSb);
                    whereSb = FormulaUtil.procReplaceNull(whereSb);
                    whereSb = whereSb + (Strings.isBlank(whereSb) ? "" : " and ");
                    // The current record's id is appended so a record cannot pick itself; the "
                    // and " joiner is added only when a condition precedes it.
                    whereSb = whereSb + " " + formBean.getMasterTableBean().getTableName() + "." + Enums.MasterTableField.id.getKey() + " <> " + fromData.getId() + " ";
                    LOGGER.info("手动关联本表过滤主表数据sql where : " + whereSb);
                    LOGGER.info("手动关联本表过滤主表数据sql param : " + param);
                    whereClause = new FormQueryWhereClause();
                    whereClause.setAllSqlClause(whereSb);
                    whereClause.setQueryParams(param);
                }
                else
                {
                    // isRelationCondition is present on the thread only while the formula is
                    // compiled, and removed right after.
                    AppContext.putThreadContext("isRelationCondition", true);
                    whereClause = conditionFormFormulaBean
                            .getExecuteFormulaForWhereClauseSQL(formBean, true, true);
                    AppContext.removeThreadContext("isRelationCondition");
                }
                String relationSql = whereClause.getAllSqlClause();
                if (!StringUtil.checkNull(relationSql))
                {
                    // Compiled formulas may name tables by a short alias: "b" plus the table name
                    // after its first underscore, e.g. table formson_3 gives b3. Each alias found
                    // is replaced by the full table name.
                    for (FormTableBean table : formBean.getTableList())
                    {
                        String tablePrefix = "b" + Functions.substringAfter(table.getTableName(), "_");
                        // 表名替换
                        if (relationSql.indexOf(tablePrefix) != -1)
                        {
                            relationSql = relationSql.replace(tablePrefix, table.getTableName());
                        }
                    }
                }
                whereClause.setAllSqlClause(relationSql);
            }
            else
            {
                // Without a condition, self manual relations still exclude the current record;
                // other relations return null, meaning no relation filter.
                if (isManualRelationSelf(formRelationshipMapBean.getRelationshipBean()))
                {
                    // 过滤掉本数据
                    whereClause = new FormQueryWhereClause();
                    String whereSb = " " + formBean.getMasterTableBean().getTableName() + "." + Enums.MasterTableField.id.getKey() + " <> " + fromData.getId() + " ";
                    whereClause.setAllSqlClause(whereSb);
                }
            }
            return whereClause;
        }
        catch (Exception e)
        {
            LOGGER.info("", e);
            throw new BusinessException(e);
        }
    }
    /**
     * 获取魔方手动引用数据过滤表达式
     * 
     * @param formBean 目标表单
     * @param bo 查询参数
     * @param formRelationshipMapBean 关联结构
     * @return
     * @throws BusinessException
     */
    public FormQueryWhereClause getMagicRelationConditionFormQueryWhereClause(FormBean formBean, CAP4RelationQueryParamsBO bo, FormRelationshipMapBean formRelationshipMapBean) throws BusinessException
    {
        // 获得关联数据过滤条件
        long conditionId = formRelationshipMapBean.getConditionFormulaId();
        // Magic-side counterpart of the condition builder: the same formula compilation and alias
        // replacement, without the self-exclusion branch, followed by
        // MagicHandleFormUtils.replaceFilterConditionFormRelation with the businessId, versionId
        // and methodName entries of the map bean's params, each defaulting to an empty string.
        // Returns null when no usable condition formula exists; conditionId is unboxed to long, so
        // the map bean must supply one.
        FormQueryWhereClause whereClause = null;
        try
        {
            Long fromFormId = bo.getFromFormId();
            FormBean fromForm = cap4FormCacheManager.getForm(fromFormId);
            FormDataMasterBean fromData = cap4FormManager.getSessioMasterDataBean(bo.getFromDataId());
            String fromSubTableName = bo.getFromSubTableName();
            if (Strings.isBlank(fromSubTableName))
            {
                FormFieldBean fromFormFieldBean = fromForm.getFieldBeanByName(bo.getFromRelationAttr());
                fromSubTableName = fromFormFieldBean.getOwnerTableName();
            }
            FormFormulaBean conditionFormFormulaBean = cap4FormDataManager.changeFormFormulaBean(fromForm, fromData, bo.getFromRecordId(), fromSubTableName, conditionId);
            if (null != conditionFormFormulaBean)
            {
                AppContext.putThreadContext("isRelationCondition", true);
                whereClause = conditionFormFormulaBean
                        .getExecuteFormulaForWhereClauseSQL(formBean, true, true);
                AppContext.removeThreadContext("isRelationCondition");
                String relationSql = whereClause.getAllSqlClause();
                if (Strings.isNotBlank(relationSql))
                {
                    for (FormTableBean table : formBean.getTableList())
                    {
                        String tablePrefix = "b" + Functions.substringAfter(table.getTableName(), "_");
                        // 表名替换
                        if (relationSql.indexOf(tablePrefix) != -1)
                        {
                            relationSql = relationSql.replace(tablePrefix, table.getTableName());
                        }
                    }
                    Map<String, Object> params = formRelationshipMapBean.getParams();
                    String businessId = ParamUtil.getString(params, "businessId", "");
                    String versionId = ParamUtil.getString(params, "versionId", "");
                    String methodName = ParamUtil.getString(params, "methodName", "");
                    relationSql = MagicHandleFormUtils.replaceFilterConditionFormRelation(businessId, versionId, methodName, relationSql);
                }
                whereClause.setAllSqlClause(relationSql);
            }
            return whereClause;
        }
        catch (Exception e)
        {
            LOGGER.info("", e);
            throw new BusinessException(e);
        }
    }

    /**
     * Produces the join condition linking a detail table to its master, e.g. master m and detail s
     * give "m.id = s.formmain_id" using the enum column keys.
     */
    private String getSubFormmainIdEqMasterId(String masterTableName, String subTableName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(masterTableName).append(".").append(Enums.MasterTableField.id.getKey());
        sb.append(" = ").append(subTableName).append(".").append(Enums.SubTableField.formmain_id.getKey());
        return sb.toString();
    }

    /**
     * 1.判断 线性筛选中 联动生成 行
     * 2.根据 行中的关联规则 生成对应行 的数据集合
     */
    @Override
    public Map<String, List<FormDataSubBean>> getRelationAutoSummaryFromSelf(FormBean formBean, FormDataMasterBean formDataMasterBean,
            FormAuthViewBean formAuthViewBean, FormRelationshipMapBean formRelationshipMapBean, Map<String, Set<String>> tableName2DeleteIds) throws BusinessException
    {
        // Rebuilds target detail tables from source detail tables of the same record. For each
        // source-to-target pair in the collect mapping, source rows are grouped by their mapped
        // fields, and each group becomes one new target row filled from a collect formula over the
        // group or from the group's first row or the master. New rows get defaults, are sorted and
        // replace the target table, while old row ids join tableName2DeleteIds. An empty source
        // table yields one blank row with defaults.
        Map<String, List<FormDataSubBean>> resultMap = new HashMap<String, List<FormDataSubBean>>();
        Map<String, String> collectionMap = formRelationshipMapBean.getCollectMapping();
        LOGGER.info("getRelationAutoSummaryFromSelf dataId " + formDataMasterBean.getId() + " do "
                + formRelationshipMapBean.getButtonName() + " , collectionMap "
                + collectionMap.toString()
                +
                " , shipBean is " + formRelationshipMapBean.getRelationshipBean().getId() + " , "
                + formRelationshipMapBean.getRelationshipBean().getName());
        for (Iterator<String> iterator = collectionMap.keySet().iterator(); iterator.hasNext();)
        {
            List<FormDataSubBean> newSubDataBeans = new LinkedList<FormDataSubBean>();
            String fromTableName = iterator.next();
            String toTableName = collectionMap.get(fromTableName);
            FormTableBean subTableBean = formBean.getTableByTableName(toTableName);
            List<FormDataSubBean> datas = formDataMasterBean.getSubData(fromTableName);
            Map<String, List<FormDataSubBean>> relationDatas = groupAutoSummaryDatasBySelf(formBean, datas, formRelationshipMapBean);
            if (!relationDatas.isEmpty())
            {
                for (Map.Entry<String, List<FormDataSubBean>> et : relationDatas.entrySet())
                {
                    Map<String, Object> map = new HashMap<String, Object>();
                    List<FormDataSubBean> v = et.getValue();
                    // The group's first row stands for the whole group when plain field values are
                    // copied.
                    FormDataSubBean dataSubBean = v.get(0);
                    // 本行字段 计算公式填充
                    Map<String, Object> formulaValueMap = formDataMasterBean.getFormulaMap(formBean, fromTableName, v, "formulaType_number");
                    // Each entry of the relation field list fills one target field;
                    // formulaValueMap above holds the group's numeric values for collect formulas.
                    List<Map<String, String>> relationFields = formRelationshipMapBean.getRelationFieldMap();
                    FormDataSubBean subDataBean = new FormDataSubBean(subTableBean, formDataMasterBean, new boolean[] { true });
                    for (Map<String, String> fieldMap : relationFields)
                    {
                        String fillBackFieldName = "";
                        // The fill-back field is the first key of the entry that starts with
                        // "field"; entries without one are skipped.
                        for (Iterator<String> it = fieldMap.keySet().iterator(); it.hasNext();)
                        {
                            String key = it.next();
                            if (key.indexOf("field") == 0)
                            {
                                fillBackFieldName = key;
                                break;
                            }
                        }
                        if (Strings.isBlank(fillBackFieldName))
                        {
                            continue;
                        }
                        FormFieldBean fillBackFieldBean = formBean.getFieldBeanByName(fillBackFieldName);
                        Object value = null;
                        // 如果存在有计算公式直接进入针对
                        if (fieldMap.get("formulaId") != null)
                        {
                            // A formulaId entry takes precedence over a plain source field; an id
                            // missing from the collect formulas is logged and leaves the value
                            // null.
                            Long formulaId = Long.valueOf(fieldMap.get("formulaId"));
                            FormFormulaBean formulaBean = formRelationshipMapBean.getCollectFormulaBean() == null ? null : (FormFormulaBean)formRelationshipMapBean.getCollectFormulaBean().get(formulaId);
                            if (formulaBean == null)
                            {
                                LOGGER.error("关联自动汇总/本表，设置计算式无法找到。formulaId: " + formulaId + " , fieldName: " + fillBackFieldName + " , shipMapId: " + formRelationshipMapBean.getId());
                            }
                            else
                            {
                                // 获取公式，执行公式
                                String forumlaStr = formulaBean.getExecuteFormulaForGroove();
                                try
                                {
                                    // The formula result is formatted for the target field's type;
                                    // evaluation errors are logged and the value stays null or
                                    // unformatted.
                                    value = FormulaUtil.doResult(forumlaStr, formulaValueMap);
                                    String formulaType = FormulaEnums.getFormulaTypeByFieldType(fillBackFieldBean.getFieldType());
                                    value = FormUtil.formatCalcValue(fillBackFieldBean, value, formulaType);
                                }
                                catch (BusinessException e)
                                {
                                    LOGGER.error("关联自动汇总/本表，数据：" + formDataMasterBean.getId() + " 字段：" + fillBackFieldBean.getName() + fillBackFieldBean.getDisplay() + " forumlaStr:" + forumlaStr, e);
                                }
                            }
                        }
                        else
                        {
                            String dataFromFieldName = fieldMap.get(fillBackFieldName);// fieldXXX或formmain_xxx.fieldxxx
                            FormFieldBean dataFromFieldBean = formBean.getFieldBeanByName(dataFromFieldName);
                            if (dataFromFieldBean == null)
                            {
                                // 自定义
                                continue;
                            }
                            // Master source fields take the master value; detail source fields
                            // take the group's first row.
                            value = dataFromFieldBean.isMasterField() ? formDataMasterBean.getFieldValue(dataFromFieldName) : dataSubBean.getFieldValue(dataFromFieldName);
                        }
                        // 本表
                        formDataMasterBean.addFieldChanges4Calc(fillBackFieldBean, value, subDataBean);
                        // The value, null included, goes into the map written onto the new row
                        // after defaults.
                        map.put(fillBackFieldName, value);
                    }
                    subDataBean.setFormmainId(formDataMasterBean.getId());
                    this.calcDataBeanDefaultVal(subDataBean, subTableBean, formAuthViewBean);
                    // Defaults are applied before the collected values, so collected values win
                    // for mapped fields.
                    subDataBean.addFieldValue(map);
                    newSubDataBeans.add(subDataBean);
                }
            }
            else
            {
                // An empty grouping still produces one blank row, so the target table is never
                // left without rows.
                FormDataSubBean subDataBean = new FormDataSubBean(subTableBean, formDataMasterBean, new boolean[] { true });
                subDataBean.setFormmainId(formDataMasterBean.getId());
                this.calcDataBeanDefaultVal(subDataBean, subTableBean, formAuthViewBean);
                newSubDataBeans.add(subDataBean);
            }

            // 排序
            newSubDataBeans = this.sortDataBySortFieldList(formBean, newSubDataBeans, formRelationshipMapBean);

            // 线性筛选是进行全部替换
            List<FormDataSubBean> oldDataSubBeans = formDataMasterBean.getSubData(toTableName);// 目标行
            // Deletion sets are shared across tables through tableName2DeleteIds; an existing set
            // for the table is extended, not replaced.
            Set<String> deleteIds = tableName2DeleteIds.get(toTableName);
            if (deleteIds == null)
            {
                deleteIds = new HashSet<String>();
                tableName2DeleteIds.put(toTableName, deleteIds);
            }
            for (FormDataSubBean subBean : oldDataSubBeans)
            {
                deleteIds.add(String.valueOf(subBean.getId()));
            }
            // 替换结果
            formDataMasterBean.setSubData(toTableName, newSubDataBeans, true);
            resultMap.put(toTableName, newSubDataBeans);
        }
        return resultMap;
    }

    @Override
    public Map<String, List<FormDataSubBean>> getRelationAutoIncreaseRow(FormBean formBean,
            FormDataMasterBean formDataMasterBean, FormAuthViewBean formAuthViewBean,
            FormRelationshipMapBean formRelationshipMapBean,
            Map<String, Set<String>> tableName2DeleteIds, Set<String> clearSubReferences) throws BusinessException
    {
        // Rebuilds one detail table of the source record from target rows of an auto-increase
        // relation. The table is that of the first mapped source field; rows come from a single
        // paged FlipInfo(1, 500) query through the magic executor for inner non-self relations,
        // otherwise getFormRelationDataList. Each row becomes a new detail row with mapped values
        // over defaults; old rows are replaced, their ids registered for deletion and their
        // attachment references released. No fetched rows gives one blank row.
        FlipInfo flipInfo = new FlipInfo(1, 500);// 分页

        CAP4RelationQueryParamsBO cap4RelationQueryParamsBO = new CAP4RelationQueryParamsBO();
        cap4RelationQueryParamsBO.setFromFormId(formBean.getId());
        cap4RelationQueryParamsBO.setFromDataId(formDataMasterBean.getId());
        Map<String, String> formRelationFieldMap = formRelationshipMapBean.getFormRelationFieldMap();
        Iterator<String> it1 = formRelationFieldMap.keySet().iterator();
        // The mapping must be non-empty: its first key picks the source detail table and the
        // relation attribute.
        String firstFieldName = it1.next();
        String fromSubTableName = formBean.getFieldBeanByName(firstFieldName).getOwnerTableName();// 本表表名
        cap4RelationQueryParamsBO.setFromSubTableName(fromSubTableName);
        cap4RelationQueryParamsBO.setFromRelationAttr(firstFieldName);// 关联属性
        cap4RelationQueryParamsBO.setFormRelationshipMapBean(formRelationshipMapBean);
        // 根据关联关系查出最终数据
        if(isMagicManualRelation(formRelationshipMapBean.getRelationshipBean())){
            // The magic executor fills flipInfo itself from the source form, data id, relation
            // attribute and detail table passed in the params map.
            ICAP4MagicExecuteManager cap4MagicExecuteManager = (ICAP4MagicExecuteManager)AppContext.getBean("cap4MagicExecuteManager");
             Map<String, Object> params = new HashMap<String, Object>();
             params.put("fromFormId", formBean.getId());
             params.put("fromDataId",formDataMasterBean.getId());
             params.put("fromRelationAttr",firstFieldName);// 关联属性
             params.put("fromSubTableName",fromSubTableName);
             cap4MagicExecuteManager.getRelationAutoIncreaseRow(flipInfo, params, formRelationshipMapBean.getRelationshipBean(), formRelationshipMapBean);
        }else{
            getFormRelationDataList(flipInfo, cap4RelationQueryParamsBO, null);
        }
        
        List relationDatas = flipInfo.getData();
        FormTableBean subTableBean = formBean.getTableByTableName(fromSubTableName);
        List<FormDataSubBean> newSubDataBeans = new LinkedList<FormDataSubBean>();
        if (!relationDatas.isEmpty())
        {
            for (Object relationData : relationDatas)
            {
                // 封装每个符合条件行对象map
                String fromFieldName;
                String toFieldName;
                Iterator<String> it = formRelationFieldMap.keySet().iterator();
                Map<String, Object> data = new HashMap<String, Object>();
                Map<String, Object> tempRelationData = (Map<String, Object>)relationData;
                FormDataSubBean subDataBean = new FormDataSubBean(subTableBean, formDataMasterBean, new boolean[] { true });
                while (it.hasNext())
                {
                    fromFieldName = it.next();
                    toFieldName = formRelationFieldMap.get(fromFieldName);
                    Object value = tempRelationData.get(toFieldName);
                    FormFieldBean fromFieldBean = formBean.getFieldBeanByName(fromFieldName);
                    if (fromFieldBean.isAttachment() || fromFieldBean.isMap())
                    {
                        // Attachments and locations are copied for the new row; the moduleId extra
                        // attribute must be present as numeric text here.
                        value = copySysRelationLBSAndAttachment(formBean, Long.parseLong((String)formDataMasterBean.getExtraAttr("moduleId")), subDataBean.getId(), formDataMasterBean, fromFieldBean, tempRelationData, toFieldName);
                    }
                    data.put(fromFieldName, value);
                    // 本表各输入型变更记录。
                    formDataMasterBean.addFieldChanges4Calc(fromFieldBean, value, subDataBean);
                }
                subDataBean.setFormmainId(formDataMasterBean.getId());
                // Defaults are set before the mapped values, which then override them.
                this.calcDataBeanDefaultVal(subDataBean, subTableBean, formAuthViewBean);
                subDataBean.addFieldValue(data);
                newSubDataBeans.add(subDataBean);
            }
        }
        else
        {
            FormDataSubBean subDataBean = new FormDataSubBean(subTableBean, formDataMasterBean, new boolean[] { true });
            subDataBean.setFormmainId(formDataMasterBean.getId());
            this.calcDataBeanDefaultVal(subDataBean, subTableBean, formAuthViewBean);
            newSubDataBeans.add(subDataBean);
        }
        Map<String, List<FormDataSubBean>> result = new HashMap<String, List<FormDataSubBean>>();
        if (newSubDataBeans.size() > 0)
        {
            // 回填明细
            List<FormDataSubBean> oldDataSubBeans = (List<FormDataSubBean>)formDataMasterBean.getSubTables().get(fromSubTableName);// 目标行
            // Any earlier deletion set for this table is replaced by a new one holding the old row
            // ids.
            Set<String> ids = new HashSet<String>();
            tableName2DeleteIds.put(fromSubTableName, ids);
            List<FormFieldBean> fieldBeans = formBean.getTableByTableName(fromSubTableName).getFields();
            Set<String> subReferences = new HashSet<String>();
            for (FormDataSubBean formDataSubBean : oldDataSubBeans)
            {
                // 清空附件
                for (FormFieldBean fieldBean : fieldBeans)
                {
                    if (fieldBean.isAttachment() && formDataSubBean.getFieldValue(fieldBean.getName()) != null)
                    {
                        // Old attachment references are collected so their session attachments can
                        // be released and reported to the caller.
                        subReferences.add(String.valueOf((Object)formDataSubBean.getFieldValue(fieldBean.getName())));
                    }
                }
                ids.add(String.valueOf(formDataSubBean.getId()));
            }
            result.put(fromSubTableName, newSubDataBeans);
            // 覆盖明细
            formDataMasterBean.setSubData(fromSubTableName, newSubDataBeans, true);
            LOGGER.info(formDataMasterBean.getId() + " 新增明细行 " + formRelationshipMapBean.getRelationshipBean().getId() + formRelationshipMapBean.getRelationshipBean().getName() + " , 清空table " + fromSubTableName);
            CAPAttachmentUtil.removeSessionAttachmentsBySubReferences(formDataMasterBean, subReferences);
            // clearSubReferences, when supplied, receives the released references.
            if (clearSubReferences != null && Strings.isNotEmpty(subReferences))
            {
                clearSubReferences.addAll(subReferences);
            }
        }
        return result;
    }

    @Override
    public void addRelationThroughUnFlowRight(FormRelationshipMapBean formRelationshipMapBean, String throughType)
    {
        // throughType "list" reads the list flag and views, any other value the view flag and
        // views. Rights are added only when the flag is 1 and the target form is found and is not
        // a flow form; the PC and phone views are each added when non-blank.
        boolean isThrough = "list".equals(throughType) ? formRelationshipMapBean.getListThrough() == 1 : formRelationshipMapBean.getViewThrough() == 1;
        if (isThrough)
        {
            FormBean toFormBean = cap4FormCacheManager.getForm(formRelationshipMapBean.getRelationshipBean().getTargetFormId());
            if (toFormBean != null && !toFormBean.isFlowForm())
            {
                // 自由表单
                String pcRight = "list".equals(throughType) ? formRelationshipMapBean.getListPcView() : formRelationshipMapBean.getPcView();
                if (Strings.isNotBlank(pcRight))
                {
                    capFormManager.addRight(pcRight);
                }
                String phoneRight = "list".equals(throughType) ? formRelationshipMapBean.getListPhoneView() : formRelationshipMapBean.getPhoneView();
                if (Strings.isNotBlank(phoneRight))
                {
                    capFormManager.addRight(phoneRight);
                }
            }
        }
    }

    /**
     * 填充默认值，用于自动汇总本表、自动增行
     * 
     * @throws BusinessException
     */
    private void calcDataBeanDefaultVal(FormDataBean formDataBean, FormTableBean formTableBean, FormAuthViewBean formAuthViewBean) throws BusinessException
    {
        // Applies each field's default through procFieldDefaultVal for the given view; used for
        // rows created by auto summary and auto increase.
        for (FormFieldBean formFieldBean : formTableBean.getFields())
        {
            cap4FormDataManager.procFieldDefaultVal(formDataBean, formAuthViewBean, false, formFieldBean);
        }
    }

    /**
     * 自动汇总本表进行分组
     * 
     * @param formBean
     * @param subBeans
     * @param formRelationshipMapBean
     * @return
     * @throws BusinessException
     */
    private Map<String, List<FormDataSubBean>> groupAutoSummaryDatasBySelf(FormBean formBean, List<FormDataSubBean> subBeans, FormRelationshipMapBean formRelationshipMapBean) throws BusinessException
    {
        // Groups rows by the values of all fields named as mapping sources; the LinkedHashMap
        // keeps groups in order of first appearance and each group's rows in input order. Example:
        // key fields a and b holding X and 3 give the group key "X_3_".
        Map<String, List<FormDataSubBean>> map = new LinkedHashMap<String, List<FormDataSubBean>>();
        List<Map<String, String>> relationFields = formRelationshipMapBean.getRelationFieldMap();
        Set<String> keySet = new LinkedHashSet<String>();
        for (Map<String, String> ele : relationFields)
        {
            keySet.addAll(ele.values());
        }
        for (FormDataSubBean subBean : subBeans)
        {
            String key = getAutoSummaryKeyBySelf(formBean, subBean, keySet);
            Strings.addToMap(map, key, subBean);
        }
        return map;
    }

    /**
     * Only names starting with "field" and known to the form contribute; each value is converted
     * with getDbValue and followed by an underscore. An empty key set gives the empty key, putting
     * all rows in one group.
     */
    private String getAutoSummaryKeyBySelf(FormBean formBean, FormDataSubBean subBean, Collection<String> keySet) throws BusinessException
    {
        if (Strings.isNotEmpty(keySet))
        {
            StringBuilder sb = new StringBuilder();
            for (String fieldName : keySet)
            {
                if (fieldName.indexOf("field") == 0)
                {
                    FormFieldBean fieldBean = formBean.getFieldBeanByName(fieldName);
                    if (fieldBean == null)
                    {
                        continue;
                    }
                    Object value = subBean.getFieldValue(fieldName);
                    sb.append(fieldBean.getDbValue(value)).append("_");
                }
            }
            return sb.toString();
        }
        return "";
    }

    /**
     * 按关联配置的排序字段对明细行排序
     */
    private List<FormDataSubBean> sortDataBySortFieldList(FormBean fb, List<FormDataSubBean> toDataSubBeans, FormRelationshipMapBean formRelationshipMapBean)
    {
        // Sorts in place and returns the same list; null or single-row lists come back unchanged,
        // and a missing sort list leaves the order alone.
        if (toDataSubBeans == null || toDataSubBeans.size() <= 1)
        {
            return toDataSubBeans;
        }
        if (Strings.isNotEmpty(formRelationshipMapBean.getSortFieldList()))
        {
            final List<SimpleObjectBean> sortFieldList = formRelationshipMapBean.getSortFieldList();
            final FormBean formBean = fb;
            Collections.sort(toDataSubBeans, new Comparator<FormDataSubBean>()
            {
                @Override
                public int compare(FormDataSubBean o1, FormDataSubBean o2)
                {
                    int flag = 0;
                    for (SimpleObjectBean sob : sortFieldList)
                    {
                        // 去掉表名前缀取字段名
                        FormFieldBean formFieldBean = formBean.getFieldBeanByName(sob.getName().substring(sob.getName().indexOf(".") + 1));
                        // Sort names may carry a table prefix; the text after the first dot is the
                        // field name, and a name without a dot is used whole because indexOf gives
                        // -1.
                        String sortBy = (String)sob.getValue();
                        Object value1 = o1.getFieldValue(formFieldBean.getName());
                        Object value2 = o2.getFieldValue(formFieldBean.getName());
                        try
                        {
                            // Ascending compares the first row to the second; any other sort value
                            // swaps them, giving descending order.
                            if (SimpleObjectBean.OrderByValue.Asc.getKey().equals(sortBy))
                            {
                                flag = getAutoSummaryBySelfSort(value1, value2, formFieldBean);
                            }
                            else
                            {
                                flag = getAutoSummaryBySelfSort(value2, value1, formFieldBean);
                            }
                        }
                        catch (BusinessException e)
                        {
                            // A comparison error counts as equal for that field, so the next sort
                            // field decides.
                            LOGGER.error("getAutoSummaryBySelfSort error " + value1 + " " + value2 + " " + formFieldBean.getName() + " " + e.getMessage(), e);
                            flag = 0;
                        }
                        // The first sort field that differs decides; rows equal on every field
                        // compare as 0.
                        if (flag != 0)
                        {
                            return flag;
                        }
                    }
                    return flag;
                }
            });
        }
        return toDataSubBeans;
    }

    /**
     * 根据字段类型比较两个值的先后
     * 
     * @param value1
     * @param value2
     * @param formFieldBean
     * @return
     * @throws BusinessException
     */
    private int getAutoSummaryBySelfSort(Object value1, Object value2, FormFieldBean formFieldBean) throws BusinessException
    {
        // Compares two raw field values by the field's meaning rather than as text. Both null
        // gives 0, and a single null sorts first. Enum and organisation values compare by their
        // configured sort order, line numbers and decimals numerically, varchar with a Chinese
        // collator, timestamp and datetime values as dates; other types give 0. Example: decimal
        // 10 against 9 gives a positive result, where text comparison would put 10 first.
        int flag = 0;
        if (value1 == null && value2 == null)
        {
            return flag;
        }
        flag = getSortNullFlag(value1, value2);
        if (flag == 0)
        {
            // Equal values short-circuit before any lookup or parsing.
            if (value1.equals(value2))
            {
                flag = 0;
            }
            else if (formFieldBean.isEnumField())
            {
                // 枚举 比较sort
                CtpEnumItem ctpEnumItem1 = getEnumItem(formFieldBean, String.valueOf(value1));
                CtpEnumItem ctpEnumItem2 = getEnumItem(formFieldBean, String.valueOf(value2));
                flag = getSortNullFlag(ctpEnumItem1, ctpEnumItem2);
                // An enum item that cannot be resolved sorts before a resolved one.
                flag = flag != 0 ? flag : ctpEnumItem1.getSort().compareTo(ctpEnumItem2.getSort());
            }
            else if (FormFieldComEnum.EXTEND_MEMBER.getKey().equals(formFieldBean.getInputType()))
            {
                // 人员 比较sort
                V3xOrgMember member1 = StringUtil.checkNull(String.valueOf(value1)) ? null : orgManager.getMemberById(Long.valueOf(String.valueOf(value1)));
                // Organisation values are ids; a blank value counts as missing and sorts first.
                V3xOrgMember member2 = StringUtil.checkNull(String.valueOf(value2)) ? null : orgManager.getMemberById(Long.valueOf(String.valueOf(value2)));
                flag = getSortNullFlag(member1, member2);
                flag = flag != 0 ? flag : member1.getSortId().compareTo(member2.getSortId());
            }
            else if (FormFieldComEnum.EXTEND_DEPARTMENT.getKey().equals(formFieldBean.getInputType()))
            {
                // 部门 比较sort
                V3xOrgDepartment department1 = StringUtil.checkNull(String.valueOf(value1)) ? null : orgManager.getDepartmentById(Long.valueOf(String.valueOf(value1)));
                V3xOrgDepartment department2 = StringUtil.checkNull(String.valueOf(value2)) ? null : orgManager.getDepartmentById(Long.valueOf(String.valueOf(value2)));
                flag = getSortNullFlag(department1, department2);
                flag = flag != 0 ? flag : department1.getSortId().compareTo(department2.getSortId());
            }
            else if (FormFieldComEnum.EXTEND_POST.getKey().equals(formFieldBean.getInputType()))
            {
                // 岗位 比较sort
                V3xOrgPost post1 = StringUtil.checkNull(String.valueOf(value1)) ? null : orgManager.getPostById(Long.valueOf(String.valueOf(value1)));
                V3xOrgPost post2 = StringUtil.checkNull(String.valueOf(value2)) ? null : orgManager.getPostById(Long.valueOf(String.valueOf(value2)));
                flag = getSortNullFlag(post1, post2);
                flag = flag != 0 ? flag : post1.getSortId().compareTo(post2.getSortId());
            }
            else if (FormFieldComEnum.EXTEND_ACCOUNT.getKey().equals(formFieldBean.getInputType()))
            {
                // 单位 比较sort
                V3xOrgAccount account1 = StringUtil.checkNull(String.valueOf(value1)) ? null : orgManager.getAccountById(Long.valueOf(String.valueOf(value1)));
                V3xOrgAccount account2 = StringUtil.checkNull(String.valueOf(value2)) ? null : orgManager.getAccountById(Long.valueOf(String.valueOf(value2)));
                flag = getSortNullFlag(account1, account2);
                flag = flag != 0 ? flag : account1.getSortId().compareTo(account2.getSortId());
            }
            else if (FormFieldComEnum.LINE_NUMBER.getKey().equals(formFieldBean.getInputType()))
            {
                // Blank line numbers count as 0.
                BigDecimal bd1 = new BigDecimal(StringUtil.checkNull(String.valueOf(value1)) ? "0" : String.valueOf(value1));
                BigDecimal bd2 = new BigDecimal(StringUtil.checkNull(String.valueOf(value2)) ? "0" : String.valueOf(value2));
                flag = bd1.compareTo(bd2);
            }
            else
            {
                String fieldTypeStr = formFieldBean.getFieldType();
                if (Strings.isNotBlank(fieldTypeStr))
                {
                    // 其他字段，比较fieldtype
                    Enums.FieldType fieldType = Enums.FieldType.getEnumByKey(fieldTypeStr.toUpperCase());
                    // The field type text is upper-cased before lookup in Enums.FieldType.
                    switch (fieldType)
                    {
                        case VARCHAR:
                            Collator collatorInstance = Collator.getInstance(Locale.CHINA);
                            flag = collatorInstance.compare(value1, value2);
                            break;
                        case DECIMAL:
                            BigDecimal bd1 = new BigDecimal(StringUtil.checkNull(String.valueOf(value1)) ? "0" : String.valueOf(value1));
                            BigDecimal bd2 = new BigDecimal(StringUtil.checkNull(String.valueOf(value2)) ? "0" : String.valueOf(value2));
                            flag = bd1.compareTo(bd2);
                            break;
                        case TIMESTAMP:
                        case DATETIME:
                            // TIMESTAMP values are read with getTimeStampValue, other date types
                            // with getDateValue; a missing date sorts first.
                            Date date1 = Enums.FieldType.TIMESTAMP.getKey().equalsIgnoreCase(fieldTypeStr) ? getTimeStampValue(value1) : getDateValue(value1);
                            Date date2 = Enums.FieldType.TIMESTAMP.getKey().equalsIgnoreCase(fieldTypeStr) ? getTimeStampValue(value2) : getDateValue(value2);
                            flag = getSortNullFlag(date1, date2);
                            flag = flag != 0 ? flag : date1.compareTo(date2);
                            break;
                        default:
                            break;
                    }
                }

            }
        }
        return flag;
    }

    private int getSortNullFlag(Object o1, Object o2)
    {
        // Returns -1 when the first value is null, 1 when only the second is, else 0; when both
        // are null it returns -1 and logs an error.
        int flag = 0;
        if (o1 == null)
        {
            flag = -1;

        }
        else if (o2 == null)
        {
            flag = 1;
        }
        if (o1 == null && o2 == null)
        {
            LOGGER.error("getSortNullFlag check null , both null , just data convert error on this operation");
        }
        return flag;
    }

    private CtpEnumItem getEnumItem(FormFieldBean fieldBean, String valueStr) throws BusinessException
    {
        CtpEnumItem ctpEnumBean = null;
        // Blank values and the texts 0 and 0.0 mean no item and return null.
        if (StringUtil.checkNull(valueStr) || "0.0".equals(valueStr) || "0".equals(valueStr))
        {
            // 返回null
        }
        else
        {
            try
            {
                // Non-numeric text is logged and also returns null.
                Long itemId = Long.parseLong(valueStr);
                // 这里取缓存中最新的枚举值信息
                ctpEnumBean = FormFieldUtil.getItemByEnumId(fieldBean.getName(), itemId, "", -1);
            }
            catch (NumberFormatException e)
            {
                LOGGER.error("getEnumItem format excetion " + e.getMessage(), e);
            }
        }
        return ctpEnumBean;
    }

    private Date getDateValue(Object value)
    {
        Date date = null;
        String valueStr = value == null ? null : String.valueOf(value);
        if (Strings.isNotBlank(valueStr))
        {
            if (value instanceof Date)
            {
                date = (Date)value;
            }
            else
            {
                // A ten-character date-only text gets a midnight time appended before parsing with
                // the date-hour-minute pattern; Date instances are used as they are.
                if (valueStr.length() == 10)
                {
                    valueStr += " 00:00:00";
                }
                date = Datetimes.parseNoTimeZone(valueStr, "yyyy-MM-dd HH:mm");
            }
        }
        return date;
    }

    private Date getTimeStampValue(Object value)
    {
        Date date = null;
        String valueStr = value == null ? null : String.valueOf(value);
        if (Strings.isNotBlank(valueStr))
        {
            if (value instanceof Date)
            {
                date = (Date)value;
            }
            else
            {
                // Texts are parsed with the date-only pattern; Date instances are used as they
                // are.
                date = Datetimes.parseNoTimeZone(valueStr, "yyyy-MM-dd");
            }
        }
        return date;
    }

    /**
     * Collaborators are injected through these setters; each must be set before the methods that
     * use its field are called.
     */
    public void setCap4FormDataManager(CAP4FormDataManager cap4FormDataManager)
    {
        this.cap4FormDataManager = cap4FormDataManager;
    }

    public void setCap4FormRelationRecordDAO(CAP4FormRelationRecordDAO cap4FormRelationRecordDAO)
    {
        this.cap4FormRelationRecordDAO = cap4FormRelationRecordDAO;
    }

    public void setCap4FormDataDAO(CAP4FormDataDAO cap4FormDataDAO)
    {
        this.cap4FormDataDAO = cap4FormDataDAO;
    }

    public void setCap4FormManager(CAP4FormManager cap4FormManager)
    {
        this.cap4FormManager = cap4FormManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager)
    {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public void setCollaborationApi(CollaborationApi collaborationApi)
    {
        this.collaborationApi = collaborationApi;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager)
    {
        this.formCacheManager = formCacheManager;
    }

    public void setOrgManager(OrgManager orgManager)
    {
        this.orgManager = orgManager;
    }

    public void setCapFormManager(CAPFormManager capFormManager)
    {
        this.capFormManager = capFormManager;
    }

}
