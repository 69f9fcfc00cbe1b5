/*
 * Answers form relation requests by calling a MagicRelationInvoker class that is generated per
 * relation and loaded through a PrivateClassLoader. relation is the entry point. It stores a
 * MethodProviderInfo in the params, converts the relationship bean against the service detail, and
 * then branches on the relation type. A user relation gets a paged, display-ready selection list
 * from getFormRelationDatasByMagic. A system relation has its fields filled or cleared through
 * dealSysRelationDataByMagic and getSysRelationData. An auto-increase-row relation has its page of
 * rows written into the caller's FlipInfo. Each branch gets its invoker from load, which caches
 * instances per relation identifier in rentedexInvokeMapper and asks the compiler manager to
 * generate the class on the first miss.
 */
package com.rentedex.cap4.magic.execute.internal;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.formula.CustomSelectEnums.DateTime4CustomSelect;
import com.rentedex.cap4.form.modules.engin.formula.CustomSelectEnums.SystemVar4CustomSelect;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums.FormulaVar;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums.ViewSelectType;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormSearchUtil;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.magic.convertor.MagicInvokerDefaultConvertor;
import com.rentedex.cap4.magic.execute.MagicProviderExecuteBaseManager;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.DataPageList;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.PageDataItem;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.QueryCondition;
import com.rentedex.cap4.magic.p1000.v1.MagicRelationInvoker;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.utils.PrivateFileUtils;
import com.rentedex.cap4.magic.vo.AttributeType;
import com.rentedex.cap4.magic.vo.MagicEnums.ArticulatedType;
import com.rentedex.cap4.magic.vo.MagicEnums.ProviderType;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.magic.vo.MethodProviderInfo;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.base.DataMagicContext;
import com.rentedex.datamagic.engine.loader.PrivateClassLoader;
import com.rentedex.datamagic.engine.utils.GenerateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;

public class MagicCap4ExecuteManager extends MagicProviderExecuteBaseManager {

    /**
     * Shared logger for this manager; load, getSysRelationData, relation,
     * getFormRelationDatasByMagic and dealSysRelationDataByMagic all write to it.
     */
    private static final Log LOGGER = CtpLogFactory.getLog(MagicCap4ExecuteManager.class);

    /**
     * Cache of invoker instances keyed by relation identifier. Only load writes to it, and only
     * after an instance was created; nothing in this class ever removes an entry, so a relation is
     * loaded at most once per manager instance unless loading fails.
     */
    private Map<String, MagicRelationInvoker> rentedexInvokeMapper = new HashMap<String, MagicRelationInvoker>();

    /**
     * Provider type key for this manager. relation also copies it into each result row as
     * toVersion or targetFormVersion, so callers can tell which provider produced the data.
     */
    @Override
    public String getProviderType() {
        return ProviderType.DEFAULT_FORM.getType();
    }

    /**
     * Trigger hook required by the base class; it ignores all of its arguments and returns false,
     * so this provider takes no trigger action.
     */
    @Override
    public boolean trigger(FormTriggerActionContext context, MagicReflectionRelationPO relation, MagicInterfaceDefineEntity interfaceEntity,
                           MagicServiceProviderPO provider) throws BusinessException {
        return false;
    }

    /**
     * Pre-trigger hook; like trigger, it uses none of its arguments and returns false.
     */
    @Override
    public boolean preTrigger(FormTriggerActionContext context, MagicReflectionRelationPO relation, MagicInterfaceDefineEntity entry, MagicServiceProviderPO provider)
            throws BusinessException {
        return false;
    }

    /**
     * Returns the invoker for a relation, building it when needed. A null relation gives null. A
     * cache hit returns the stored instance. Otherwise a private class loader is built, the
     * generated service class is loaded, and an instance is created and cached. When the class is
     * not found and firstTime is true, the compiler manager generates it from the relation and the
     * method retries once with firstTime false. If the class is still missing on that retry, the
     * result is null. Instantiation and access errors are logged and also give null.
     */
    private MagicRelationInvoker load(MagicReflectionRelationPO relation, Long serviceConfigId, boolean firstTime) throws BusinessException {

        if (relation == null) {
            return null;
        }
        String identifier = relation.getIdentifier();
        // The lookup is keyed by relation identifier, not by relation id. Two relations that share
        // an identifier therefore share one invoker.
        MagicRelationInvoker result = this.rentedexInvokeMapper.get(identifier);

        if (result != null) {
            return result;
        }

        // Source ids come from the calling side of the relation, and target ids from the callee.
        // Both pairs feed the class loader, while the class name is derived from the target ids
        // and the relation id.
        String sourceBusinessId = relation.getBusinessId();
        String sourceVersionId = relation.getVersionId();
        String targetBusinessId = relation.getCalleeBusinessId();
        String targetVersionId = relation.getCalleeVersionId();

        // Gathers the callee's extra source or class files. Only providers whose source type is
        // EXTEND_JAVA_SOURCE or EXTEND_CLASS and whose source is not blank are added, and their
        // paths are passed to the class loader.
        List<MagicServiceProviderPO> providers = this.getMagicProviderDao().loadProviders(targetBusinessId, targetVersionId);

        List<String> extFiles = new ArrayList<String>();

        for (MagicServiceProviderPO serviceProvider : providers) {

            if ((ArticulatedType.EXTEND_JAVA_SOURCE.getType().equals(serviceProvider.getSourceType()) || ArticulatedType.EXTEND_CLASS.getType().equals(
                    serviceProvider.getSourceType()))
                    && Strings.isNotBlank(serviceProvider.getSource())) {
                extFiles.add(serviceProvider.getSource());
            }
        }

        // The loader is keyed by both business and version pairs, the extension files and the
        // service configuration id. The generated class is resolved through it, not through the
        // application class loader.
        PrivateClassLoader classLoader = PrivateFileUtils.getClassLoader(sourceBusinessId, sourceVersionId, targetBusinessId, targetVersionId, extFiles, serviceConfigId);

        // The fully qualified name is the package path, derived from the source business id,
        // joined with a dot to the class name, derived from the target ids and the relation id.
        String serviceImplPath = GenerateUtils.generateServiceImplPath(sourceBusinessId);

        String serviceClassName = GenerateUtils.generateServiceImplName(targetBusinessId, targetVersionId, String.valueOf(relation.getId()));

        try {
            Class<?> clazz = classLoader.loadClass(serviceImplPath + "." + serviceClassName);
            MagicRelationInvoker invoker = (MagicRelationInvoker) clazz.newInstance();
            if (invoker == null) {
                return null;
            }
            // Only a successfully created instance is cached. A failed load leaves no entry, so
            // the next call tries again.
            this.rentedexInvokeMapper.put(identifier, invoker);
            return invoker;
        } catch (ClassNotFoundException e) {
            // Generation is attempted only on the first call. The recursive call passes false,
            // which caps the work at one generate-and-retry and prevents endless recursion when
            // generation does not produce the class.
            if (firstTime) {
                this.getMagicCompilerManager().generateByRelation(relation); 
                return this.load(relation, serviceConfigId, false);
            }
        } catch (InstantiationException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Base-class hook for fetching relation rows; it delegates directly to getSysRelationData with
     * the same arguments.
     */
    @Override
    protected List<Map<String, Object>> getProviderRelationData(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean, MagicReflectionRelationPO relation,
                                                                Long serviceId) throws BusinessException {
        return this.getSysRelationData(params, formRelationshipMapBean, relation, serviceId);
    }

    /**
     * Builds equality conditions from the relation's condition formula and the current form's
     * cached data, then calls the invoker for the first page of up to 20 rows. Each row is
     * flattened into a map of attribute name to raw value plus an "id" entry. Without a relation,
     * or without formCacheDataMasterBean in params, it returns an empty list. Any failure during
     * the invoker call is wrapped in a BusinessException.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> getSysRelationData(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean, MagicReflectionRelationPO relation, Long serviceId)
            throws BusinessException {
        // The condition formula id, converted to a string, is only used to build the trigger point
        // text for the warning log.
        String selectedField = String.valueOf(formRelationshipMapBean.getConditionFormulaId());

        String point = formRelationshipMapBean.getRelationshipBean().getId() + "_" + selectedField;

        if (relation == null) {
            LOGGER.warn("魔方执行系统关联时 无法找到配置信息  触发点为 " + point + "， 可能已被删除");
            return Collections.emptyList();
        }
        long sourceFormId = formRelationshipMapBean.getRelationshipBean().getSourceFormId();
        // fromFormId is put into params here, before params are copied into the invoker context,
        // so the generated code can read the calling form's id.
        params.put("fromFormId", sourceFormId);
        FormBean fromFormBean = this.getCap4FormCacheManager().getForm(sourceFormId);
        boolean conditionHasSon = false;
        // A formRecordId of 0 means there is no current detail row. In that case conditions on
        // detail-table fields get no value and are left out of the query further down.
        long formRecordId = ParamUtil.getLong(params, "formRecordId", 0l);

        // 关联设置的表单字段映射
        Map<String, String> relationFieldMap = formRelationshipMapBean.getFormRelationFieldMap();

        List<SimpleObjectBean> toShowFieldList = new ArrayList<SimpleObjectBean>();

        FormFormulaBean formFormulaBean = formRelationshipMapBean.getConditionFormula();
        FormDataMasterBean formCacheDataMasterBean = (FormDataMasterBean) params.get("formCacheDataMasterBean");
        if (formCacheDataMasterBean == null) {
            return Collections.emptyList();
        }

        // Maps source-form field names to target attribute names for the fields used in the
        // condition formula. Keys are looked up on the source form and values become
        // QueryCondition field names.
        Map<String, String> contionFieldMap = FormUtil.getRelationFormulaFieldMap(formFormulaBean);

        List<QueryCondition> condtion = new ArrayList<QueryCondition>();
        String fromSonTableName = "";

        String subTableName = null;
        // Finds the detail table of the first detail field in the conditions. Only that first
        // match is used for pruning below, and the loop stops at it.
        for (Entry<String, String> entry : contionFieldMap.entrySet()) {
            String fieldName = entry.getKey();
            FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(fieldName);
            if (formFieldBean.isSubField()) {
                subTableName = formFieldBean.getOwnerTableName();
                break;
            }
        }

        // 条件中有明细字段时，只保留与其同一明细表的关联字段
        if (subTableName != null) {
            // The keys are copied into a list before removal starts, because removing from
            // relationFieldMap while iterating its own key set would throw
            // ConcurrentModificationException. Master fields are never removed; only detail fields
            // from a different table are dropped.
            List<String> iterator = new ArrayList<String>(relationFieldMap.keySet());
            for (String fieldName : iterator) {
                FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(fieldName);
                if (formFieldBean.isSubField()) {
                    if (!subTableName.equals(formFieldBean.getOwnerTableName())) {
                        relationFieldMap.remove(fieldName);
                    }
                }
            }
        }

        // Builds one condition per condition-formula field. Each uses the operation "Equal",
        // joined with "and", and names the target attribute. The value comes from the master
        // record for master fields, or from the detail row identified by formRecordId for detail
        // fields.
        for (Entry<String, String> entry : contionFieldMap.entrySet()) {
            FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(entry.getKey());
            FormFieldComEnum fieldEnum = formFieldBean.getInputTypeEnum();
            QueryCondition qc = new QueryCondition();
            qc.setFieldName(entry.getValue());
            qc.setOperation("Equal");
            qc.setRowOperation("and");
            if (formFieldBean.isMasterField()) {
                Object value = formCacheDataMasterBean.getFieldValue(entry.getKey());
                // Null values and values whose string form is empty are skipped, so the condition
                // keeps a null value. The value that is set is first normalised by FormSearchUtil
                // according to the field's input type.
                if (value != null && !Strings.isEmpty(String.valueOf(value))) {
                    qc.setFieldValue(FormSearchUtil.dealValueByFieldInputType(formFieldBean, value));
                }
            } else {
                // Any detail field in the conditions marks conditionHasSon and records its owning
                // table, even when no detail row id is available.
                conditionHasSon = true;
                fromSonTableName = formFieldBean.getOwnerTableName();
                if (formRecordId != 0l) {
                    Map<String, Object> subData = formCacheDataMasterBean.getSubDataMapById(formFieldBean.getOwnerTableName(), formRecordId);
                    if (subData != null && subData.get(entry.getKey()) != null && !Strings.isEmpty(String.valueOf(subData.get(entry.getKey())))) {
                        qc.setFieldValue(FormSearchUtil.dealValueByFieldInputType(formFieldBean, subData.get(entry.getKey())));
                    }
                }
            }
            // 组织机构类字段的值加类型前缀，如 Member|id、Department|id；多选时每个值都加前缀
            if (qc.getFieldValue() != null) {
                Object value = qc.getFieldValue();
                // The split and the list are prepared for every field that has a value, but only
                // the multi-value cases use them.
                String[] array = value.toString().split(",");
                List<String> list = new ArrayList<String>(array.length);
                switch (fieldEnum) {
                    case EXTEND_MEMBER:
                        qc.setFieldValue("Member|" + value);
                        break;
                    case EXTEND_DEPARTMENT:
                        qc.setFieldValue("Department|" + value);
                        break;
                    case EXTEND_POST:
                        qc.setFieldValue("Post|" + value);
                        break;
                    case EXTEND_LEVEL:
                        qc.setFieldValue("Level|" + value);
                        break;
                    case EXTEND_ACCOUNT:
                        qc.setFieldValue("Account|" + value);
                        break;
                    case EXTEND_MULTI_MEMBER:
                        for (int x = 0; x < array.length; x++) {
                            list.add("Member|" + array[x]);
                        }
                        qc.setFieldValue(Strings.join(list, ","));
                        break;
                    case EXTEND_MULTI_DEPARTMENT:
                        for (int x = 0; x < array.length; x++) {
                            list.add("Department|" + array[x]);
                        }
                        qc.setFieldValue(Strings.join(list, ","));
                        break;
                    case EXTEND_MULTI_POST:
                        for (int x = 0; x < array.length; x++) {
                            list.add("Post|" + array[x]);
                        }
                        qc.setFieldValue(Strings.join(list, ","));
                        break;
                    case EXTEND_MULTI_LEVEL:
                        for (int x = 0; x < array.length; x++) {
                            list.add("Level|" + array[x]);
                        }
                        qc.setFieldValue(Strings.join(list, ","));
                        break;
                    case EXTEND_MULTI_ACCOUNT:
                        for (int x = 0; x < array.length; x++) {
                            list.add("Account|" + array[x]);
                        }
                        qc.setFieldValue(Strings.join(list, ","));
                        break;
                }
            }

            // Master-field conditions are always added, even with a null value. Detail-field
            // conditions are added only when a detail row id was supplied, so with formRecordId 0
            // the query ignores detail criteria entirely.
            if (formFieldBean.isMasterField() || formRecordId != 0l) { 
                condtion.add(qc);
            }
        }

        // Makes sure the form's extra map holds a sysRelationCacheData map and a fillBackSubFields
        // set. They are created empty on first use and stored back under those keys, so later
        // calls on the same form data find the same objects.
        Map<String, Object> sysRelationCacheData = (Map<String, Object>) formCacheDataMasterBean.getExtraMap().get("sysRelationCacheData");
        if (sysRelationCacheData == null) {
            sysRelationCacheData = new HashMap<String, Object>();
            formCacheDataMasterBean.getExtraMap().put("sysRelationCacheData", sysRelationCacheData);
        }
        Set<String> fillBackSubFields = (Set<String>) formCacheDataMasterBean.getExtraMap().get("fillBackSubFields");
        if (fillBackSubFields == null) {
            fillBackSubFields = new HashSet<String>();
            formCacheDataMasterBean.getExtraMap().put("fillBackSubFields", fillBackSubFields);
        }
        // The relationship bean's show field list is replaced with an empty list before the
        // invoker runs.
        formRelationshipMapBean.setShowFieldList(toShowFieldList);
        // The target form id is saved here and written back in the finally block. Whatever happens
        // to it while the invoker holds the bean, the bean leaves this method with the original
        // value.
        long targetFormId = formRelationshipMapBean.getRelationshipBean().getTargetFormId();
        List<Map<String, Object>> relationDatas = new ArrayList<Map<String, Object>>();
        try {
            MagicRelationInvoker invoker = this.load(relation, serviceId, true);
            DataMagicContext context = new DataMagicContext();
            // The invoker context gets every request parameter plus the relationship bean, so
            // generated code can read anything the caller passed.
            context.getExtAttrs().putAll(params);
            context.getExtAttrs().put("formRelationshipMapBean", formRelationshipMapBean);

            if (invoker != null) {
                // Fixed paging: page 1, size 20, with no selected master id. A system relation
                // therefore sees at most the first 20 matching rows.
                DataPageList dataList = invoker.getRelationDatas(context, condtion, null, 1, 20);
                // A null page or an empty data list returns the empty relationDatas list; nothing
                // is filled.
                if (dataList == null) {
                    return relationDatas;
                }
                List<Map<String, PageDataItem>> datas = dataList.getData();

                if (datas == null || datas.isEmpty()) {
                    return relationDatas;
                }
                for (Map<String, PageDataItem> dataI : datas) {
                    Map<String, Object> temp = new HashMap<String, Object>();
                    for (Entry<String, PageDataItem> entry : dataI.entrySet()) {
                        PageDataItem item = entry.getValue();
                        if (item != null) {
                            temp.put(entry.getKey(), item.getValue());

                            // Each non-null item overwrites "id", so the row's id is that of the
                            // last item visited. A non-numeric id such as "abc" is stored as "0";
                            // a numeric id such as "123" is kept.
                            temp.put("id", MagicPrivateUtils.isNumeric(item.getId()) ? item.getId() : "0");
                        }
                    }
                    relationDatas.add(temp);
                }

            }

        } catch (Exception e) {
            // Failures are logged and rethrown, so no partial rows are returned.
            LOGGER.error(e.getMessage(), e);
            throw new BusinessException(e);
        } finally {
            // Runs on success, on early return and on exception alike, so the target form id reset
            // always happens once the invoker call has been attempted.
            formRelationshipMapBean.getRelationshipBean().setTargetFormId(targetFormId);
        }

        return relationDatas;
    }

    /**
     * Entry point for a relation call. The provider, method name and service summary are turned
     * into a MethodProviderInfo and a converted relationship bean, and the method then dispatches
     * on the original bean's relation type. Only the user type returns real data in the map. The
     * system and auto-increase-row types work through side effects on the form data or on the
     * FlipInfo from params and return an empty map. Any other type also gets an empty map.
     */
    @Override
    public Map<String, Object> relation(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean, MagicReflectionRelationPO relation,
                                        MagicInterfaceDefineEntity interfaceEntity, MagicServiceProviderPO provider, Set<String> fillbackList) throws BusinessException {

        MethodProviderInfo providerInfo = new MethodProviderInfo(provider, interfaceEntity.getMethodName());
        // The provider info travels in params under "providerInfo", so it reaches the invoker
        // context in each branch that copies params.
        params.put("providerInfo", providerInfo);

        MagicServiceSummary serviceSummary = super.getMagicServiceSummaryDao().loadServiceInfo(interfaceEntity.getBusinessId(), interfaceEntity.getVersionId());

        MagicServiceDetail serviceDetail = MagicPrivateUtils.convert(serviceSummary, interfaceEntity);

        // The converted bean, not the incoming one, is passed on to the data paths. The relation
        // type, though, is read from the incoming bean.
        FormRelationshipMapBean newShipMapBean = this.convertRelationShipMap(formRelationshipMapBean, serviceDetail);

        if (formRelationshipMapBean.getRelationshipBean().getRelationType() == ViewSelectType.user.getKey()) {
            return this.getFormRelationDatasByMagic(params, newShipMapBean, relation, interfaceEntity, providerInfo, serviceSummary.getId());
        } else if (formRelationshipMapBean.getRelationshipBean().getRelationType() == ViewSelectType.system.getKey()) {
            // A null fill-back set is replaced with a fresh set so dealSysRelationDataByMagic can
            // always record into it. In that case the caller cannot see what was recorded.
            if (fillbackList == null) {
                fillbackList = new HashSet<String>();
            }
            // 同步
            this.dealSysRelationDataByMagic(params, newShipMapBean, relation, fillbackList, serviceSummary.getId());
            return Collections.emptyMap();
        } else if (formRelationshipMapBean.getRelationshipBean().getRelationType() == ViewSelectType.auto_increase_row.getKey()) {

            // The auto-increase-row path expects the caller to pass a FlipInfo under "flipInfo".
            // Its page and size drive the invoker call, and the results are written back into it
            // instead of the returned map.
            FlipInfo flipInfo = (FlipInfo) params.get("flipInfo");
            MagicRelationInvoker invoker = this.load(relation, serviceSummary.getId(), true);

            // A missing invoker is logged with a trigger point built from the relationship id and
            // a trailing underscore, and the method returns an empty map without touching
            // flipInfo.
            if (invoker == null) {
                final String point = formRelationshipMapBean.getRelationshipBean().getId() + "_";
                LOGGER.error("无法找到对应的实现类, 触发点为 " + point);
                return Collections.emptyMap();
            }

            DataMagicContext context = new DataMagicContext();
            context.getExtAttrs().putAll(params);
            newShipMapBean.getRelationshipBean().getTargetFormId();
            context.getExtAttrs().put("formRelationshipMapBean", newShipMapBean);
            // No query conditions and an empty selected id are passed, so the invoker returns an
            // unfiltered page.
            List<QueryCondition> condtion = Collections.emptyList();
            try {
                DataPageList dataPage = invoker.getRelationDatas(context, condtion, "", flipInfo.getPage(), flipInfo.getSize());
                // The total is copied onto flipInfo before the rows are converted. If conversion
                // then fails, the exception is wrapped, and flipInfo keeps the new total but not
                // the data.
                flipInfo.setTotal(dataPage.getTotal());

                List<Map<String, Object>> data = new ArrayList<Map<String, Object>>(dataPage.getTotal().intValue());
                for (Map<String, PageDataItem> t : dataPage.getData()) {
                    Map<String, Object> dataItem = new HashMap<String, Object>();
                    // Every entry writes "id" and "targetFormVersion", so each row ends up with
                    // the id of its last entry and the provider type as its version.
                    for (Map.Entry<String, PageDataItem> temp : t.entrySet()) {
                        dataItem.put(temp.getKey(), temp.getValue().getValue());
                        dataItem.put("id", temp.getValue().getId());
                        dataItem.put("targetFormVersion", this.getProviderType());
                    }
                    data.add(dataItem);
                }
                flipInfo.setData(data);
            } catch (Exception e) {
                throw new BusinessException(e);
            } 
        } 
        return Collections.emptyMap();
    }

    /**
     * Turns configured search fields into filter descriptors for the selection dialog. Field
     * metadata is rebuilt from the service result attributes' limit configuration. Search fields
     * with no matching attribute, or with a line-number input type, are skipped. Each remaining
     * field gets table, type, name and display entries, plus "defaultValue" and "enums" chosen by
     * input type from its stored default-value JSON. A null or empty search list gives an empty
     * list.
     */
    @SuppressWarnings({ "unused", "unchecked" })
    private List<Map<String, Object>> getRelationFilterFields(MagicServiceDetail serviceDetail, List<SimpleObjectBean> searchFields) throws BusinessException {
        List<Map<String, Object>> filterFields = new ArrayList<Map<String, Object>>();

        if (searchFields == null || searchFields.isEmpty()) {
            return filterFields;
        }
        
        // Each attribute's limitConfig map supplies the form field properties: fieldType,
        // displayName, ownerTableName, inputType, isFinalChild ("1" means true), value for the
        // enum id, and enumLevel. Missing keys fall back to the defaults shown.
        Map<String, FormFieldBean> attrMapperByName = new HashMap<String, FormFieldBean>();
        if (serviceDetail != null) { 
            List<AttributeType> atList = serviceDetail.getResultConfig().getAttrs();
            if (atList != null) {
                for (AttributeType at : atList) {
                    FormFieldBean ffb = new FormFieldBean();
                    Map<String, Object> m = at.getLimitConfig();
                    ffb.setName(at.getName());
                    ffb.setFieldType(ParamUtil.getString(m, "fieldType", ""));

                    ffb.setDisplay(ParamUtil.getString(m, "displayName", ""));
                    ffb.setOwnerTableName(ParamUtil.getString(m, "ownerTableName", ""));
                    ffb.setInputType(ParamUtil.getString(m, "inputType", ""));
                    ffb.setIsFinalChild("1".equals(ParamUtil.getString(m, "isFinalChild")));
                    ffb.setEnumId(ParamUtil.getLong(m, "value", 0l));
                    ffb.setEnumLevel(ParamUtil.getInt(m, "enumLevel", 0));
                    attrMapperByName.put(at.getName(), ffb);
                }
            } 
        } 
        
        // The organisation manager is fetched from the application context once and used to
        // resolve the names of members, departments and accounts in the defaults below.
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");

        for (SimpleObjectBean simpleObjectBean : searchFields) {
            Map<String, Object> filterField = new HashMap<String, Object>();
            FormFieldBean formFieldBean = attrMapperByName.get(simpleObjectBean.getName());
            if (formFieldBean == null) {
                continue;
            }
            // Worked example: a label "Amount(Total)" yields the display "Total", the text between
            // the first '(' and the first ')'. A label without '(' is used as it is.
            String displayName = simpleObjectBean.getValue();
            if(simpleObjectBean.getValue()!=null && simpleObjectBean.getValue().indexOf('(')>-1){
                displayName = simpleObjectBean.getValue().substring(simpleObjectBean.getValue().indexOf('(')+1, simpleObjectBean.getValue().indexOf(')'));
            }
            
            if (FormFieldComEnum.LINE_NUMBER.getKey().equals(formFieldBean.getInputType())) {
                continue;
            }
            filterField.put("tableName", formFieldBean.getOwnerTableName());
            filterField.put("aliasTableName", formFieldBean.getOwnerTableName());
            String inputType = formFieldBean.getInputType();
            filterField.put("inputType", inputType);
            filterField.put("fieldType", formFieldBean.getFieldType());
            filterField.put("name", formFieldBean.getName());
            filterField.put("display", displayName);

            // The default-value settings are read from the extension attribute "defaultValJOSN",
            // spelled exactly like that. When parsing gives null, an empty map is used, so every
            // later lookup simply finds nothing.
            Map<String, Object> defaultValueJson = (Map<String, Object>) JSONUtil.parseJSONString(simpleObjectBean.getExtAttr("defaultValJOSN"), Map.class);

            if (defaultValueJson == null) {
                defaultValueJson = new HashMap<String, Object>();
            }

            Map<String, Object> defaultValue = new HashMap<String, Object>();

            List<Map<String, Object>> enums = new ArrayList<Map<String, Object>>();
            FormFieldComEnum formFieldComEnum = FormFieldComEnum.getEnumByKey(inputType);
            switch (formFieldComEnum) {
                case EXTEND_MEMBER:
                case EXTEND_MULTI_MEMBER:
                    // A default applies only when isSettingDefaultVal is the string "true".
                    // Otherwise defaultValue stays empty but is still attached.
                    if (defaultValueJson.get("isSettingDefaultVal") != null && "true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                        String defaultVal = (String) defaultValueJson.get("defaultVal");
                        // "extend" defaults name a variable. Its id list comes from FormulaVar or,
                        // if both match, from SystemVar4CustomSelect, since that check runs
                        // second. Each id is looked up for its name. Worked example: ids "11,12"
                        // give value "Member|11,Member|12", the two member names joined by a comma
                        // as showValue, and the variable key as showValue2.
                        if ("extend".equals(defaultValueJson.get("defaultType"))) {
                            String showValue = "";
                            FormulaVar formulaVar = FormulaVar.getEnumByKey(defaultVal);
                            SystemVar4CustomSelect systemVar4CustomSelect = SystemVar4CustomSelect.getEnumByKey(defaultVal);
                            if(formulaVar!=null){
                                showValue = formulaVar.getValue();
                            }
                            if(systemVar4CustomSelect!=null){
                                showValue = systemVar4CustomSelect.getIdValue();
                            }
                            String[] menberStringIds = showValue.split(",");
                            StringBuilder sb = new StringBuilder("");
                            StringBuilder relaValueSb = new StringBuilder("");
                            for(int i=0;i<menberStringIds.length;i++){
                                Long memberId = Long.valueOf(menberStringIds[i]);
                                V3xOrgMember v3xOrgMember = orgManager.getMemberById(memberId);
                                if(i==menberStringIds.length-1){
                                    sb.append(v3xOrgMember.getName());
                                    relaValueSb.append("Member|").append(memberId);
                                }else{
                                    sb.append(v3xOrgMember.getName()).append(",");
                                    relaValueSb.append("Member|").append(memberId).append(",");
                                }
                            }
                            defaultValue.put("value", relaValueSb.toString());
                            defaultValue.put("showValue", sb.toString());
                            defaultValue.put("showValue2", defaultVal);
                        } else {
                            StringBuilder sb = new StringBuilder("");
                            // Hand-picked ids come from handOrgIds. Worked example: "3,4" gives
                            // value and showValue2 "Member|3,Member|4", and a single "3" gives
                            // "Member|3". showValue keeps the raw defaultVal text.
                            String value = (String) defaultValueJson.get("handOrgIds");
                            if (value.contains(",")) {
                                String[] values = value.split(",");
                                for (int i = 0; i < values.length; i++) {
                                    if (i == values.length - 1) {
                                        sb.append("Member|").append(values[i]);
                                    } else {
                                        sb.append("Member|").append(values[i]).append(",");
                                    }
                                }
                            } else {
                                sb.append("Member|").append(value);
                            }
                            defaultValue.put("value", sb.toString());
                            defaultValue.put("showValue", defaultVal);
                            defaultValue.put("showValue2", sb.toString());
                        }
                    }
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
                case EXTEND_DEPARTMENT:
                case EXTEND_MULTI_DEPARTMENT:
                    // Same default rules as the member case, but ids are prefixed "Department|"
                    // and names come from getDepartmentById.
                    if (defaultValueJson.get("isSettingDefaultVal") != null && "true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                        String defaultVal = (String) defaultValueJson.get("defaultVal");
                        if ("extend".equals(defaultValueJson.get("defaultType"))) {
                            String showValue = "";
                            FormulaVar formulaVar = FormulaVar.getEnumByKey(defaultVal);
                            SystemVar4CustomSelect systemVar4CustomSelect = SystemVar4CustomSelect.getEnumByKey(defaultVal);
                            if(formulaVar!=null){
                                showValue = formulaVar.getValue();
                            }
                            if(systemVar4CustomSelect!=null){
                                showValue = systemVar4CustomSelect.getIdValue();
                            }
                            String[] departmentStringIds = showValue.split(",");
                            StringBuilder sb = new StringBuilder("");
                            StringBuilder relaValueSb = new StringBuilder("");
                            for(int i=0;i<departmentStringIds.length;i++){
                                Long departmentId = Long.valueOf(departmentStringIds[i]);
                                V3xOrgDepartment v3xOrgDepartment = orgManager.getDepartmentById(departmentId);
                                if(i==departmentStringIds.length-1){
                                    sb.append(v3xOrgDepartment.getName());
                                    relaValueSb.append("Department|").append(departmentId);
                                }else{
                                    sb.append(v3xOrgDepartment.getName()).append(",");
                                    relaValueSb.append("Department|").append(departmentId).append(",");
                                }
                            }
                            defaultValue.put("value", relaValueSb.toString());
                            defaultValue.put("showValue", sb.toString());
                            defaultValue.put("showValue2", defaultVal);
                        } else {
                            StringBuilder sb = new StringBuilder("");
                            String value = (String) defaultValueJson.get("handOrgIds");
                            if (value.contains(",")) {
                                String[] values = value.split(",");
                                for (int i = 0; i < values.length; i++) {
                                    if (i == values.length - 1) {
                                        sb.append("Department|").append(values[i]);
                                    } else {
                                        sb.append("Department|").append(values[i]).append(",");
                                    }
                                }
                            } else {
                                sb.append("Department|").append(value);
                            }
                            defaultValue.put("value", sb.toString());
                            defaultValue.put("showValue", defaultVal);
                            defaultValue.put("showValue2", sb.toString());
                        }
                    }
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
                case EXTEND_ACCOUNT:
                case EXTEND_MULTI_ACCOUNT:
                    // Same default rules as the member case, but ids are prefixed "Account|" and
                    // names come from getAccountById.
                    if (defaultValueJson.get("isSettingDefaultVal") != null && "true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                        String defaultVal = (String) defaultValueJson.get("defaultVal");
                        if ("extend".equals(defaultValueJson.get("defaultType"))) {
                            String showValue = "";
                            FormulaVar formulaVar = FormulaVar.getEnumByKey(defaultVal);
                            SystemVar4CustomSelect systemVar4CustomSelect = SystemVar4CustomSelect.getEnumByKey(defaultVal);
                            if(formulaVar!=null){
                                showValue = formulaVar.getValue();
                            }
                            if(systemVar4CustomSelect!=null){
                                showValue = systemVar4CustomSelect.getIdValue();
                            }
                            String[] accountStringIds = showValue.split(",");
                            StringBuilder sb = new StringBuilder("");
                            StringBuilder relaValueSb = new StringBuilder("");
                            for(int i=0;i<accountStringIds.length;i++){
                                Long accountId = Long.valueOf(accountStringIds[i]);
                                V3xOrgAccount v3xOrgAccount = orgManager.getAccountById(accountId);
                                if(i==accountStringIds.length-1){
                                    sb.append(v3xOrgAccount.getName());
                                    relaValueSb.append("Account|").append(accountId);
                                }else{
                                    sb.append(v3xOrgAccount.getName()).append(",");
                                    relaValueSb.append("Account|").append(accountId).append(",");
                                }
                            }
                            defaultValue.put("value", relaValueSb.toString());
                            defaultValue.put("showValue", sb.toString());
                            defaultValue.put("showValue2", defaultVal);
                        } else {
                            StringBuilder sb = new StringBuilder("");
                            String value = (String) defaultValueJson.get("handOrgIds");
                            if (value.contains(",")) {
                                String[] values = value.split(",");
                                for (int i = 0; i < values.length; i++) {
                                    if (i == values.length - 1) {
                                        sb.append("Account|").append(values[i]);
                                    } else {
                                        sb.append("Account|").append(values[i]).append(",");
                                    }
                                }
                            } else {
                                sb.append("Account|").append(value);
                            }
                            defaultValue.put("value", sb.toString());
                            defaultValue.put("showValue", defaultVal);
                            defaultValue.put("showValue2", sb.toString());
                        }
                    }
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
                case EXTEND_DATE:
                    // Date options come from dateTimeYzxxValue.rightArray. Each option's value is
                    // also its id. A non-system option stores its range as "start|end", so "A|B"
                    // gives startTime A and endTime B. A system option is resolved through
                    // DateTime4CustomSelect to two dates, formatted as yyyy-MM-dd.
                    Map<String, Object> dateYzxxValueJson = (Map<String, Object>) defaultValueJson.get("dateTimeYzxxValue");
                    if (dateYzxxValueJson != null) {
                        List<Map<String, Object>> rightArray = (List<Map<String, Object>>) dateYzxxValueJson.get("rightArray");
                        for (Map<String, Object> rightObject : rightArray) {
                            Map<String, Object> tempEnum = new HashMap<String, Object>();
                            tempEnum.put("id", rightObject.get("value"));
                            tempEnum.put("showValue", rightObject.get("name"));
                            tempEnum.put("enumValue", rightObject.get("value"));
                            if ("false".equals(String.valueOf(rightObject.get("isSystemVar")))) {
                                String[] datas = String.valueOf(rightObject.get("value")).split("\\|");
                                tempEnum.put("startTime", datas[0]);
                                tempEnum.put("endTime", datas[1]);
                            } else {
                                String enumKey = String.valueOf(rightObject.get("value"));
                                Date[] datas = DateTime4CustomSelect.getEnumByKey(enumKey).getTimeValue();
                                tempEnum.put("startTime", DateUtil.format(datas[0], "yyyy-MM-dd"));
                                tempEnum.put("endTime", DateUtil.format(datas[1], "yyyy-MM-dd"));
                            }
                            enums.add(tempEnum);
                        }
                    }
                    // When defaultCheckFirst is "1" and at least one option exists, the first
                    // option becomes the default, range included.
                    if (!enums.isEmpty() && defaultValueJson.get("defaultCheckFirst") != null && "1".equals(defaultValueJson.get("defaultCheckFirst"))) {
                        Map<String, Object> firstJson = enums.get(0);
                        defaultValue.put("value", firstJson.get("enumValue"));
                        defaultValue.put("showValue", firstJson.get("showValue"));
                        defaultValue.put("showValue2", firstJson.get("enumValue"));
                        defaultValue.put("startTime", firstJson.get("startTime"));
                        defaultValue.put("endTime", firstJson.get("endTime"));
                    }
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
                // Same handling as EXTEND_DATE, except that system ranges are formatted with hours
                // and minutes (yyyy-MM-dd HH:mm).
                case EXTEND_DATETIME:
                    Map<String, Object> dateTimeYzxxValueJson = (Map<String, Object>) defaultValueJson.get("dateTimeYzxxValue");
                    if (dateTimeYzxxValueJson != null) {
                        List<Map<String, Object>> rightArray = (List<Map<String, Object>>) dateTimeYzxxValueJson.get("rightArray");
                        for (Map<String, Object> rightObject : rightArray) {
                            Map<String, Object> tempEnum = new HashMap<String, Object>();
                            tempEnum.put("id", rightObject.get("value"));
                            tempEnum.put("showValue", rightObject.get("name"));
                            tempEnum.put("enumValue", rightObject.get("value"));
                            if ("false".equals(String.valueOf(rightObject.get("isSystemVar")))) {
                                String[] datas = String.valueOf(rightObject.get("value")).split("\\|");
                                tempEnum.put("startTime", datas[0]);
                                tempEnum.put("endTime", datas[1]);
                            } else {
                                String enumKey = String.valueOf(rightObject.get("value"));
                                Date[] datas = DateTime4CustomSelect.getEnumByKey(enumKey).getTimeValue();
                                tempEnum.put("startTime", DateUtil.format(datas[0], "yyyy-MM-dd HH:mm"));
                                tempEnum.put("endTime", DateUtil.format(datas[1], "yyyy-MM-dd HH:mm"));
                            }
                            enums.add(tempEnum);
                        }
                    }
                    if (!enums.isEmpty() && defaultValueJson.get("defaultCheckFirst") != null && "1".equals(defaultValueJson.get("defaultCheckFirst"))) {
                        Map<String, Object> firstJson = enums.get(0);
                        defaultValue.put("value", firstJson.get("enumValue"));
                        defaultValue.put("showValue", firstJson.get("showValue"));
                        defaultValue.put("showValue2", firstJson.get("enumValue"));
                        defaultValue.put("startTime", firstJson.get("startTime"));
                        defaultValue.put("endTime", firstJson.get("endTime"));
                    }
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
                // Choice fields get their options from CAPFormUtil.getFieldEnumJSON for the
                // rebuilt field bean and never receive a default value.
                case SELECT:
                case RADIO:
                case IMAGE_SELECT:
                case IMAGE_RADIO:
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", CAPFormUtil.getFieldEnumJSON(formFieldBean, null, null,true));
                    break;
                case TEXT:
                case TEXTAREA:
                    // Text defaults: an "extend" default shows the resolved variable value as both
                    // value and showValue and keeps the key in showValue2. A literal default fills
                    // all three entries with defaultVal.
                    if (defaultValueJson.get("isSettingDefaultVal") != null && "true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                        String defaultVal = (String) defaultValueJson.get("defaultVal");
                        if ("extend".equals(defaultValueJson.get("defaultType"))) {
                            String showValue = "";
                            FormulaVar formulaVar = FormulaVar.getEnumByKey(defaultVal);
                            SystemVar4CustomSelect systemVar4CustomSelect = SystemVar4CustomSelect.getEnumByKey(defaultVal);
                            if(formulaVar!=null){
                                showValue = formulaVar.getValue();
                            }
                            if(systemVar4CustomSelect!=null){
                                showValue = systemVar4CustomSelect.getIdValue();
                            }
                            defaultValue.put("value", showValue);
                            defaultValue.put("showValue", showValue);
                            defaultValue.put("showValue2", defaultVal);
                        } else {
                            defaultValue.put("value", defaultVal);
                            defaultValue.put("showValue", defaultVal);
                            defaultValue.put("showValue2", defaultVal);
                        }
                    }
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
                case CHECKBOX:
                    if (defaultValueJson.get("isSettingDefaultVal") != null && "true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                        String defaultVal = (String) defaultValueJson.get("defaultVal");
                        // A checkbox default is applied only when defaultVal is "1". Any other
                        // setting leaves defaultValue empty.
                        if ("1".equals(defaultVal)) {
                            defaultValue.put("value", defaultVal);
                            defaultValue.put("showValue", defaultVal);
                            defaultValue.put("showValue2", defaultVal);
                        }
                    }
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
                default:
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
            }

            filterFields.add(filterField);
        }
        return filterFields;
    }

    /**
     * Builds the paged list for a user selection relation. The result map starts with page, size
     * and zero counts, so early returns still carry paging fields. With a relation, the invoker is
     * loaded, conditions from params are converted, and one page is fetched. Each row becomes a
     * content map holding display data, source-field fill-back values and target ids, and
     * list-view rights are registered. Without a relation, only the initial paging fields are
     * returned.
     */
    @SuppressWarnings({ "unchecked", "rawtypes", "unused" })
    public Map<String, Object> getFormRelationDatasByMagic(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean, MagicReflectionRelationPO relation,
                                                           MagicInterfaceDefineEntity entity, MethodProviderInfo provider, Long serviceId) throws BusinessException {
        String selectedField = formRelationshipMapBean.getSelectedField();

        String point = formRelationshipMapBean.getRelationshipBean().getId() + "_" + selectedField;

        Map<String, Object> result = new HashMap<String, Object>();
        int isMainSelecter = ParamUtil.getInt(params, "isMainSelecter");

        FormRelationshipBean formRelationshipBean = formRelationshipMapBean.getRelationshipBean();
        // Paging defaults to page 1 and 50 rows when params do not supply them.
        Integer page = ParamUtil.getInt(params, "page", 1);
        Integer pageSize = ParamUtil.getInt(params, "pageSize", 50);

        String isInit = ParamUtil.getString(params, "isInit", "");

        String fromRelationAttr = ParamUtil.getString(params, "fromRelationAttr");
        result.put("page", page + "");
        result.put("pageSize", pageSize + "");
        result.put("dataCount", "0");
        result.put("total", "0");

        List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();
        String selectedMasterDataId = ParamUtil.getString(params, "selectedMasterDataId");
        if (relation != null) {
            long sourceFormId = formRelationshipBean.getSourceFormId();
            params.put("fromFormId", sourceFormId);
            FormBean fromFormBean = getCap4FormCacheManager().getForm(sourceFormId);
            MagicRelationInvoker invoker = this.load(relation, serviceId, true);
            if (invoker == null) {
                result.put("data", contents);
                LOGGER.error("无法找到对应的实现类, 触发点为 " + point);
                return result;
            }
            DataMagicContext context = new DataMagicContext();
            context.getExtAttrs().putAll(params);
            context.getExtAttrs().put("formRelationshipMapBean", formRelationshipMapBean);
            List<QueryCondition> condtion = null;

            // Conditions arrive as a list of maps under "conditions" and are mapped onto
            // QueryCondition beans. Missing or empty input gives an empty condition list.
            List<Map<String, Object>> conditions = params.get("conditions") != null ? (List<Map<String, Object>>) params.get("conditions") : null;

            if (conditions != null && !conditions.isEmpty()) {
                condtion = ParamUtil.mapsToBeans(conditions, QueryCondition.class, false);
            } else {
                condtion = Collections.emptyList();
            }

            String businessID = relation.getCalleeBusinessId();
            String versionID = relation.getCalleeVersionId();

            String methodName = entity.getMethodName();

            MagicServiceDetail serviceDetails = MagicPrivateUtils.convert(super.getMagicServiceSummaryDao().loadServiceInfo(entity.getBusinessId(), entity.getVersionId()), entity);

            // Filter field descriptors are added only on the initial load, which the caller
            // signals with isInit "1".
            if ("1".equals(isInit) && entity != null) {
                result.put("filterFields", getRelationFilterFields(serviceDetails, formRelationshipMapBean));
            }

            // The provider's source is parsed as the target form id. A non-numeric source throws
            // NumberFormatException before the try block, so that exception is not wrapped.
            FormBean fb = this.getCap4FormCacheManager().getForm(Long.parseLong(provider.getSource()));

            Integer targetFormType = 0;
            Long returnTargetFormId = 0L;
            if (fb != null) {
                targetFormType = fb.getFormType();
                returnTargetFormId = fb.getId();

                // When the target is an unFlowForm, its type is reported as 42 in toFormType. A
                // null form leaves type 0 and form id 0.
                if (targetFormType == Enums.FormType.unFlowForm.getKey()) {
                    targetFormType = 42;
                }
            }

            try {
                DataPageList dataPage = invoker.getRelationDatas(context, condtion, selectedMasterDataId, page, pageSize);

                // mergeFieldList holds the extra fields the relation query must show. Each one is
                // copied from the row into showData below.
                List<String> mergeFieldList = this.getCap4FormRelationActionManager().getRelationQueryFields(formRelationshipMapBean);
                List<String> showFieldList = new ArrayList<String>();
                Map<String, String> fieldNameToShowValue = new HashMap<String, String>();
                for (SimpleObjectBean temp : formRelationshipMapBean.getShowFieldList()) {
                    showFieldList.add(temp.getName());
                    // Show field labels are reduced to the text between the first '(' and the
                    // first ')' when a '(' is present; for example, "Title(Name)" gives "Name".
                    if(temp.getValue()!=null && temp.getValue().indexOf('(')>-1){
                        fieldNameToShowValue.put(temp.getName(), temp.getValue().substring(temp.getValue().indexOf('(')+1, temp.getValue().indexOf(')')));
                    }else{
                        fieldNameToShowValue.put(temp.getName(), temp.getValue());
                    }

                }
                Map<String, String> relationFieldMap = formRelationshipMapBean.getFormRelationFieldMap();

                MagicInvokerDefaultConvertor convertor = MagicInvokerDefaultConvertor.getConvertor(businessID, versionID, methodName, sourceFormId);

                Set<Long> masterDataIdSets = new HashSet<Long>();
                // The first pass collects one id per row, taken from the first item in the row
                // map. A blank id is skipped, and a non-numeric id fails in Long.valueOf and ends
                // up wrapped by the catch below.
                for (Map<String, PageDataItem> t : dataPage.getData()) {
                    String dataId = "";
                    if (!t.values().isEmpty()) {
                        for (PageDataItem i : t.values()) {
                            dataId = i.getId();
                            break;
                        }
                    }
                    if (Strings.isNotBlank(dataId)) {
                        masterDataIdSets.add(Long.valueOf(dataId));
                    }
                }

                // Master ids are mapped to summary ids in one call. The target form type defaults
                // to 1 when the page does not report it, and rights are added only when list or
                // view drill-through is on.
                Map<Long, Long> masterDataId2SummeryId = this.getCap4FormRelationActionManager().getMasterIdToModuleIdAndAddRight(
                    dataPage.getTargetFormType() == null ? 1 : dataPage.getTargetFormType().intValue(), masterDataIdSets,
                    formRelationshipMapBean.getListThrough() == 1 || formRelationshipMapBean.getViewThrough() == 1);

                // The second pass builds one content map per row. Rows whose id stays blank after
                // both field loops are dropped, but dataCount and total still report the page's
                // own total.
                for (Map<String, PageDataItem> t : dataPage.getData()) {
                    String dataId = "";
                    Map<String, Object> content = new HashMap<String, Object>();
                    content.put("unique", String.valueOf(UUIDLong.longUUID()));
                    Map<String, Object> mergeRecordData = new HashMap<String, Object>();
                    // For each source field mapped to a target attribute, the row value is
                    // converted by the convertor and expanded into display values for the source
                    // field. The result is stored under the target attribute name. Source fields
                    // missing from the form are skipped.
                    for (Map.Entry<String, String> entry : relationFieldMap.entrySet()) {
                        String tempV = entry.getValue();
                        String tempK = entry.getKey();

                        FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(tempK);

                        if (formFieldBean == null) {
                            continue;
                        }
                        PageDataItem dataItem = t.get(tempV);
                        if (dataItem == null) {
                            // A missing item is replaced by an empty PageDataItem, so a mapped
                            // field with no data still produces an entry with a null value.
                            dataItem = new PageDataItem();
                        }

                        // The row id is taken from the first item that has a non-blank id, first
                        // among mapped fields and then among merge fields.
                        if (Strings.isBlank(dataId)) {
                            dataId = dataItem.getId();
                        }

                        Object value = dataItem.getValue();

                        value = convertor.convertResultData(value, tempV, tempK);

                        Map<String, Object> toContentValue = new HashMap<String, Object>();
                        toContentValue.putAll(CAPFormUtil.getDisplayValueMap(value, formFieldBean,null));
                        toContentValue.put("display", Strings.isNotBlank(dataItem.getDisplay()) ? dataItem.getDisplay() : formFieldBean.getDisplay());
                        toContentValue.put("isAttach", dataItem.getIsAttach());
                        mergeRecordData.put(tempV, toContentValue);
                    }

                    // Merge fields are written after the mapped fields, under the same attribute
                    // keys. When both lists name one attribute, the merge entry with its raw
                    // string value replaces the converted one.
                    for (int k = 0; k < mergeFieldList.size(); k++) {
                        String rShowField = mergeFieldList.get(k);
                        PageDataItem dataItem = t.get(rShowField);
                        if (dataItem == null) {
                            dataItem = new PageDataItem();
                        }
                        if (Strings.isBlank(dataId)) {
                            dataId = dataItem.getId();
                        }
                        Map<String, Object> toContentValue = new HashMap<String, Object>();
                        toContentValue.put("value", dataItem.getValue() == null ? "" : dataItem.getValue().toString());
                        toContentValue.put("showValue", dataItem.getShowValue() == null ? "" : dataItem.getShowValue());
                        toContentValue.put("showValue2", dataItem.getShowValue2() == null ? "" : dataItem.getShowValue2());
                        String display = fieldNameToShowValue.get(rShowField);
                        toContentValue.put("display", display != null ? display : dataItem.getDisplay());
                        toContentValue.put("isAttach", dataItem.getIsAttach() == null ? "0" : String.valueOf(dataItem.getIsAttach()));
                        if (!Strings.isEmpty(dataItem.getAttachments())) {
                            toContentValue.put("attachments", dataItem.getAttachments());
                        }
                        mergeRecordData.put(rShowField, toContentValue);
                    }
                    if (Strings.isBlank(dataId)) {
                        continue;
                    }
                    Map<String, Object> fromKeyDatas = new HashMap<String, Object>();
                    // relationData is keyed by source field name so the client can write values
                    // back to the calling form. Mappings to FLOW_NAME are skipped, and a missing
                    // showData entry gives null values with toIsAttach "0".
                    for (Iterator iteratorField = relationFieldMap.keySet().iterator(); iteratorField.hasNext();) {
                        String key = iteratorField.next().toString();
                        if (FormRelationEnums.SpecialRelationItem.FLOW_NAME.getKey().equals(relationFieldMap.get(key))) {
                            continue;
                        }
                        Map<String, Object> tempData = (Map<String, Object>) mergeRecordData.get(relationFieldMap.get(key));
                        if (tempData == null) {
                            tempData = new HashMap<String, Object>();
                        }
                        Map<String, Object> newData = new HashMap<String, Object>();
                        FormFieldBean fromFieldBean = fromFormBean.getFieldBeanByName(key);
                        newData.put("tableName", fromFieldBean.getOwnerTableName());
                        newData.put("value", tempData.get("value"));
                        newData.put("showValue", tempData.get("showValue"));
                        newData.put("showValue2", tempData.get("showValue2"));
                        newData.put("toIsAttach", tempData.get("isAttach") == null ? "0" : tempData.get("isAttach"));
                        fromKeyDatas.put(key, newData);
                    }

                    content.put("showData", mergeRecordData);
                    content.put("showDataList", showFieldList);
                    content.put("relationData", fromKeyDatas);
                    content.put("masterId", dataId);
                    content.put("dataId", dataId);
                    content.put("isMainSelecter", String.valueOf(isMainSelecter));
                    content.put("fromRelationAttr", fromRelationAttr);
                    // For process forms, dataId is replaced by the summary id found for the master
                    // id, or by "0" when none exists. masterId keeps the raw row id.
                    if (targetFormType == Enums.FormType.processesForm.getKey()) { // 流程表单
                        if (Strings.isNotBlank(dataId)) {
                            Long summaryId = masterDataId2SummeryId.get(Long.valueOf(dataId));
                            if (summaryId != null) {
                                content.put("summaryId", String.valueOf(summaryId));
                                content.put("dataId", String.valueOf(summaryId));
                            } else {
                                content.put("summaryId", "0");
                                content.put("dataId", "0");
                            }
                        }

                    }
                    content.put("toFormType", String.valueOf(targetFormType));
                    content.put("toFormId", String.valueOf(returnTargetFormId));
                    content.put("toVersion", this.getProviderType());
                    contents.add(content);
                }
                // The counts come from the invoker's reported total, not from the number of
                // contents built.
                result.put("dataCount", String.valueOf(dataPage.getTotal()));
                result.put("total", String.valueOf(dataPage.getTotal()));
            } catch (Exception e) {
                LOGGER.error("getFormRelationDatas is error . param is " + params.toString(), e);
                throw new BusinessException(e);
            }
            result.put("data", contents);
            result.put("page", String.valueOf(page));
            result.put("pageSize", String.valueOf(pageSize));
            String pcRightId = "";
            String phoneRightId = "";
            // Right ids for the list PC and phone views are derived from the provider and
            // registered only when list drill-through is on. Otherwise both stay empty strings.
            if (formRelationshipMapBean.getListThrough() == 1) {
                String listPcView = formRelationshipMapBean.getListPcView();
                if (!Strings.isBlank(listPcView)) {
                    pcRightId = MagicPrivateUtils.convertRight(provider, listPcView);
                    this.getCapFormManager().addRight(pcRightId);
                }
                String listPhoneView = formRelationshipMapBean.getListPhoneView();
                if (!Strings.isBlank(listPhoneView)) {
                    phoneRightId = MagicPrivateUtils.convertRight(provider, listPhoneView);
                    this.getCapFormManager().addRight(phoneRightId);
                }
            }

            result.put("pcRightId", pcRightId);
            result.put("phoneRightId", phoneRightId);
            result.put("toFormId", String.valueOf(returnTargetFormId));
            result.put("toFormType", String.valueOf(targetFormType));
            result.put("toVersion", this.getProviderType());
            // "2000" is set only on this path. A null relation returns without a code, and a
            // missing invoker returns before this point.
            result.put("code", "2000");
        }
        return result;
    }

    /**
     * Runs a system relation: it finds the first detail-table condition, prunes relation fields
     * from other detail tables, fetches rows with getSysRelationData, and hands them to the
     * relation action manager to fill or clear the current form data. It returns quietly without
     * form cache data. Any failure in fetching or filling is logged and swallowed, so relation
     * continues normally.
     */
    @SuppressWarnings("unchecked")
    private void dealSysRelationDataByMagic(Map<String, Object> params, FormRelationshipMapBean formRelationshipMapBean, MagicReflectionRelationPO relation, Set<String> fillBackFields,
                                            Long serviceId) throws BusinessException {
        long startTime = System.currentTimeMillis();
        String selectedField = String.valueOf(formRelationshipMapBean.getConditionFormulaId());
        long sourceFormId = formRelationshipMapBean.getRelationshipBean().getSourceFormId();
        params.put("fromFormId", sourceFormId);
        FormBean fromFormBean = getCap4FormCacheManager().getForm(sourceFormId);
        boolean conditionHasSon = false;
        long formRecordId = ParamUtil.getLong(params, "formRecordId", 0l);

        // 关联设置的表单字段映射
        Map<String, String> relationFieldMap = formRelationshipMapBean.getFormRelationFieldMap();

        List<SimpleObjectBean> toShowFieldList = new ArrayList<SimpleObjectBean>();

        FormFormulaBean formFormulaBean = formRelationshipMapBean.getConditionFormula();
        FormDataMasterBean formCacheDataMasterBean = (FormDataMasterBean) params.get("formCacheDataMasterBean");
        if (formCacheDataMasterBean == null) {
            return;
        }

        Map<String, String> contionFieldMap = FormUtil.getRelationFormulaFieldMap(formFormulaBean);
        Map<String, String> sonTableFieldContionfieldMap = new HashMap<String, String>();

        String fromSonTableName = "";

        // Records only the first detail field found among the conditions: its table and its target
        // attribute go into sonTableFieldContionfieldMap. That map therefore holds at most one
        // entry, and it is passed to the fill step.
        for (Entry<String, String> entry : contionFieldMap.entrySet()) {
            String fieldName= entry.getKey();
            FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(fieldName);
            if(!formFieldBean.isSubField()){
                continue;
            }
            conditionHasSon = true;
            fromSonTableName = formFieldBean.getOwnerTableName();
            sonTableFieldContionfieldMap.put(fieldName, entry.getValue());
            break;
        }

        String subTableName = null;
        // Finds the same first detail table again, this time for pruning; the pruning rule matches
        // the one in getSysRelationData.
        for (Entry<String, String> entry : contionFieldMap.entrySet()) {
            String fieldName = entry.getKey();
            FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(fieldName);
            if (formFieldBean.isSubField()) {
                subTableName = formFieldBean.getOwnerTableName();
                break;
            }
        }

        // 条件中有明细字段时，只保留与其同一明细表的关联字段
        if (subTableName != null) {
            // The keys are copied first so that removing entries does not break the iteration. The
            // pruned map is the one handed to the fill step later.
            List<String> iterator = new ArrayList<String>(relationFieldMap.keySet());
            for (String fieldName : iterator) {
                FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(fieldName);
                if (formFieldBean.isSubField()) {
                    if (!subTableName.equals(formFieldBean.getOwnerTableName())) {
                        relationFieldMap.remove(fieldName);
                    }
                }
            }
        }

        // Sets up the same extra-map entries that getSysRelationData also checks. Both use
        // create-if-missing, so running the setup twice is harmless.
        Map<String, Object> sysRelationCacheData = (Map<String, Object>) formCacheDataMasterBean.getExtraMap().get("sysRelationCacheData");
        if (sysRelationCacheData == null) {
            sysRelationCacheData = new HashMap<String, Object>();
            formCacheDataMasterBean.getExtraMap().put("sysRelationCacheData", sysRelationCacheData);
        }
        Set<String> fillBackSubFields = (Set<String>) formCacheDataMasterBean.getExtraMap().get("fillBackSubFields");
        if (fillBackSubFields == null) {
            fillBackSubFields = new HashSet<String>();
            formCacheDataMasterBean.getExtraMap().put("fillBackSubFields", fillBackSubFields);
        }
        formRelationshipMapBean.setShowFieldList(toShowFieldList);

        try {
            // getSysRelationData repeats the condition building and pruning on the same bean and
            // fetches at most 20 rows. Those rows, the pruned field map and the detail-condition
            // details drive dealfillOrCleanSysRelationData.
            List<Map<String, Object>> data = this.getSysRelationData(params, formRelationshipMapBean, relation, serviceId);
            this.getCap4FormRelationActionManager().dealfillOrCleanSysRelationData(data, fromFormBean, formCacheDataMasterBean, relationFieldMap, fillBackFields, conditionHasSon,
                sonTableFieldContionfieldMap, fromSonTableName, formRecordId);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        // Elapsed time is logged in whole seconds because of integer division; 1999 ms logs as 1,
        // and anything under a second logs as 0.
        LOGGER.info("time = " + (System.currentTimeMillis() - startTime) / 1000);
    }

}
