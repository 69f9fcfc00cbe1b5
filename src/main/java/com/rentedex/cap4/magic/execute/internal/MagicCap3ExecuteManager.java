/*
 * Runs data-magic services of the DEFAULT_FORM_CAP3 provider type for form relations and form
 * triggers. Implementation objects are loaded per relation identifier through a private class
 * loader, cached in a map, and evicted by removeCacheExecute. Relation calls either page rows for
 * a user selection (getFormRelationDatasByMagic) or fetch rows for a system relation and hand them
 * to the relation action manager for fill-back. Create triggers build one payload per sender
 * (triggerCreate, constructFormData, compound4Create). Update triggers query target records, lock
 * them, build update payloads (compound4Update, copyMasterValue) and unlock them, and preTrigger
 * checks those same targets for locks beforehand.
 */
package com.rentedex.cap4.magic.execute.internal;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormDataMasterBean;
import com.rentedex.cap4.form.bean.FormDataSubBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTableBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldFlowDealOption;
import com.rentedex.cap4.form.bean.fieldCtrl.FormFieldUtil;
import com.rentedex.cap4.form.modules.engin.formula.CustomSelectEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaEnums;
import com.rentedex.cap4.form.modules.engin.formula.FormulaUtil;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerActionContext;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.util.Enums.CapLogType;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.execute.MagicProviderExecuteBaseManager;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.CreateResultData;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.DataPageList;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.FeedBackResultData;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.FieldValueData;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.FormDataItem;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.PageDataItem;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.QueryCondition;
import com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo.UpdateResultData;
import com.rentedex.cap4.magic.p1000.v1.C00001000d59cda72a276820f27236daffdcdebd3;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.MagicHandleFormUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.utils.PrivateFileUtils;
import com.rentedex.cap4.magic.vo.AttributeType;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.cap4.template.util.CAPFormUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.i18n.ResourceUtil;
import com.rentedex.ctp.common.lock.manager.LockManager;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.po.lock.Lock;
import com.rentedex.ctp.common.processlog.ProcessLogAction;
import com.rentedex.ctp.common.processlog.manager.ProcessLogManager;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.form.util.Enums;
import com.rentedex.ctp.organization.bo.V3xOrgAccount;
import com.rentedex.ctp.organization.bo.V3xOrgDepartment;
import com.rentedex.ctp.organization.bo.V3xOrgMember;
import com.rentedex.ctp.organization.manager.OrgManager;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.UUIDLong;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.base.DataMagicContext;
import com.rentedex.datamagic.engine.loader.PrivateClassLoader;
import com.rentedex.datamagic.engine.utils.GenerateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Most collaborators come from getters inherited from MagicProviderExecuteBaseManager, such as the
 * provider, relation and compiler managers and the CAP4 form caches and managers; the setters at
 * the bottom inject the process log, lock, service-summary and CTP form cache objects that this
 * class holds itself.
 */
public class MagicCap3ExecuteManager extends MagicProviderExecuteBaseManager {

    private static final Log LOGGER = CtpLogFactory
            .getLog(MagicCap3ExecuteManager.class);

    /**
     * Holds one implementation instance per relation identifier. load fills it and returns a
     * cached instance without rechecking providers, so a recompiled class is picked up only after
     * removeCacheExecute drops the entry; the same instance serves every later call for that
     * identifier.
     */
    private Map<String, C00001000d59cda72a276820f27236daffdcdebd3> rentedexInvokeMapper = new HashMap<String, C00001000d59cda72a276820f27236daffdcdebd3>();
    
    /**
     * Writes process-log entries for flow forms after create and update calls; used by
     * constructFormData and updateTargetData.
     */
    private ProcessLogManager processLogManager;
    
    /**
     * Locks and unlocks target master data ids around an update trigger: checkAndLockData acquires
     * the locks and triggerUpdate releases them in its finally block.
     */
    private LockManager lockManager;
    
    /**
     * Loads the service summary for an interface's business and version ids; the summary id is
     * what load receives as serviceConfigId.
     */
    private IMagicServiceSummaryDao magicServiceSummaryDao;

    /**
     * CTP-side form cache, used only in getFormRelationDatasByMagic to read the form whose id is
     * the provider source and derive toFormType.
     */
    private FormCacheManager formCacheManager;

    /**
     * The same type value tags rows as targetFormVersion in getSysRelationData and is returned as
     * toVersion in user relation results.
     */
    @Override
    public String getProviderType() {
        return MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType();
    }

    /**
     * Returns the cached implementation for the relation's identifier, or builds one. The callee's
     * extend-source and extend-class provider files go into a private class loader, and the class
     * named from the caller business id, the callee ids and the relation id is loaded,
     * instantiated and cached. On the first ClassNotFoundException the relation is compiled and
     * loading is retried once. Null comes back for a null relation, a second miss, or an
     * instantiation or access failure, and every caller checks for it.
     */
    private C00001000d59cda72a276820f27236daffdcdebd3 load(
            MagicReflectionRelationPO relation, Long serviceConfigId, boolean firstTime)
            throws BusinessException {
        if (relation == null) {
            return null;
        }
        String identifier = relation.getIdentifier();
        // A cache hit skips provider loading, class loading and compilation entirely.
        C00001000d59cda72a276820f27236daffdcdebd3 result = rentedexInvokeMapper.get(identifier);

        if (result != null) {
            return result;
        }

        String sBid = relation.getBusinessId();
        String sVid = relation.getVersionId();
        String tBid = relation.getCalleeBusinessId();
        String tVid = relation.getCalleeVersionId();
        // Providers are read for the callee business and version ids, not the caller's.
        List<MagicServiceProviderPO> providers = getMagicProviderDao()
                .loadProviders(tBid, tVid);
        List<String> extFiles = new ArrayList<String>();
        for (MagicServiceProviderPO p : providers) {
            // Only providers whose source type is EXTEND_JAVA_SOURCE or EXTEND_CLASS and whose
            // source is not blank contribute extra files; all others are ignored.
            if (!(MagicEnums.ArticulatedType.EXTEND_JAVA_SOURCE.getType()
                    .equals(p.getSourceType()) || MagicEnums.ArticulatedType.EXTEND_CLASS
                    .getType().equals(p.getSourceType()))) {
                continue;
            }
            if (Strings.isNotBlank(p.getSource())) {
                extFiles.add(p.getSource());
            }
        }
        // The loader receives the caller and callee ids, the extra files and the service config
        // id; the class it has to find is named just below.
        PrivateClassLoader pcl = PrivateFileUtils.getClassLoader(sBid, sVid, tBid, tVid,
                extFiles, serviceConfigId);
        // The fully qualified name is the implementation path for the caller business id, a dot,
        // and a class name built from the callee business id, the callee version id and the
        // relation id as a string.
        String sserviceImplPath = GenerateUtils.generateServiceImplPath(sBid);
        String sclassName = GenerateUtils.generateServiceImplName(tBid, tVid,
                String.valueOf(relation.getId()));

        try {
            @SuppressWarnings("rawtypes")
            Class classz = pcl.loadClass(sserviceImplPath + "." + sclassName);

            // newInstance needs an accessible no-argument constructor, and its failures land in
            // the two catch blocks below; a loaded class that is not of the cast type throws
            // ClassCastException, which is not caught here.
            C00001000d59cda72a276820f27236daffdcdebd3 c = (C00001000d59cda72a276820f27236daffdcdebd3) classz
                    .newInstance();
            if (c == null) {
                return null;
            }
            // The instance is cached only after a successful instantiation, so a failed attempt is
            // repeated on the next call.
            rentedexInvokeMapper.put(identifier, c);
            return c;

        } catch (ClassNotFoundException e) {
            // The firstTime flag limits regeneration to one attempt. generateByRelation compiles
            // the relation, and the recursive call with false either loads the fresh class or
            // returns null instead of compiling again.
            if (firstTime) {
                 getMagicCompilerManager()
                 .generateByRelation(relation);
                return load(relation, serviceConfigId, false);
            }
            return null;
        } catch (InstantiationException e) {
            LOGGER.error(e.getMessage(), e);
        } catch (IllegalAccessException e) {
            LOGGER.error(e.getMessage(), e);
        }

        return null;
    }

    /**
     * Dispatches on relation type. A user-selection relation returns the paged result map from
     * getFormRelationDatasByMagic. Any other type runs the system relation fill-back and returns
     * an empty map. Both paths pass the service summary id, which load uses as serviceConfigId.
     */
    @Override
    public Map<String, Object> relation(Map<String, Object> params,
            FormRelationshipMapBean formRelationshipMapBean,
            MagicReflectionRelationPO relation,
            MagicInterfaceDefineEntity interfaceEntity,
            MagicServiceProviderPO provider,
            Set<String> fillbackList) throws BusinessException {

        MagicServiceSummary serviceSummary = magicServiceSummaryDao.loadServiceInfo(interfaceEntity.getBusinessId(), interfaceEntity.getVersionId());
        // The detail combines the summary with the interface definition; the user path uses it to
        // build filter fields and right ids.
        MagicServiceDetail serviceDetails = MagicPrivateUtils.convert(serviceSummary, interfaceEntity);

        if (formRelationshipMapBean.getRelationshipBean().getRelationType() == FormRelationEnums.ViewSelectType.user
                .getKey()) {
            return getFormRelationDatasByMagic(params, formRelationshipMapBean,
                    relation, serviceDetails, serviceSummary.getId(), provider);
        }

        // A null fill-back set is replaced with a fresh one so the downstream fill-back code can
        // add to it, although the caller cannot see those additions.
        if (fillbackList == null) {
            fillbackList = new HashSet<String>();
        }
        dealSysRelationDataByMagic(params, formRelationshipMapBean, relation,
                fillbackList, serviceSummary.getId());

        // Collections.emptyMap is immutable, so callers must not put entries into the result of
        // the system path.
        return Collections.emptyMap();
    }

    /**
     * Reuses the system relation query so the base class can fetch rows without the fill-back step
     * that dealSysRelationDataByMagic adds.
     */
    @Override
    protected List<Map<String, Object>> getProviderRelationData(
            Map<String, Object> params,
            FormRelationshipMapBean formRelationshipMapBean,
            MagicReflectionRelationPO relation, Long serviceId)
            throws BusinessException {
        return getSysRelationData(params, formRelationshipMapBean, relation, serviceId);
    }

	/**
	 * Builds Equal/and conditions from the relation formula's fields and queries the first page of
	 * 20 rows. Each row becomes a map of target field to value, plus "id" and "targetFormVersion".
	 * The result is an empty list when the relation or "formCacheDataMasterBean" is missing. A
	 * query failure is logged and rethrown, so no partial rows are returned. Side
	 * effects: "fromFormId" is put into params, relation fields from other sub tables are removed
	 * from the relation field map, and the show field list is replaced with an empty list.
	 */
	public List<Map<String, Object>> getSysRelationData(
			Map<String, Object> params,
			FormRelationshipMapBean formRelationshipMapBean,
			MagicReflectionRelationPO relation,
			Long serviceId)
			throws BusinessException {

        // The condition formula id serves only to label the trigger point in the warning below.
        String selectedField = String.valueOf(formRelationshipMapBean.getConditionFormulaId());

        String point = formRelationshipMapBean.getRelationshipBean().getId() + "_"
                + selectedField;
        if (relation == null) {
            LOGGER.warn("魔方执行系统关联时 无法找到配置信息  触发点为 " + point + "， 可能已被删除");
            return Collections.emptyList();
        }

        long sourceFormId = formRelationshipMapBean.getRelationshipBean()
                .getSourceFormId();
        // params is changed here and later copied wholesale into the implementation context, so
        // fromFormId reaches the implementation together with every key the caller supplied.
        params.put("fromFormId", sourceFormId);
        FormBean fromFormBean = getCap4FormCacheManager().getForm(sourceFormId);
        // A formRecordId of 0 means no sub-table row is in focus, and sub-table conditions are
        // then dropped further down.
        long formRecordId = ParamUtil.getLong(params, "formRecordId", 0L);
        Map<String, String> relationFieldMap = formRelationshipMapBean
                .getFormRelationFieldMap();
        List<SimpleObjectBean> toShowFieldList = new ArrayList<SimpleObjectBean>();
        FormFormulaBean formFormulaBean = formRelationshipMapBean.getConditionFormula();
        FormDataMasterBean formCacheDataMasterBean = (FormDataMasterBean) params
                .get("formCacheDataMasterBean");
        if (formCacheDataMasterBean == null) {
            return Collections.emptyList();
        }
        // Keys are the source form field names referenced by the condition formula; values are the
        // target field names written into each QueryCondition.
        Map<String, String> contionFieldMap = FormUtil
                .getRelationFormulaFieldMap(formFormulaBean);
        List<QueryCondition> condtion = new ArrayList<QueryCondition>();

        String fromSonTableName = "";

        String subTableName = null;
        // Only the first sub-table field found among the conditions decides which sub table is
        // kept. When several are referenced, the map's iteration order decides which table that
        // is.
        for (Entry<String, String> entry : contionFieldMap.entrySet()) {
            String fieldName = entry.getKey();
            FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(fieldName);
            if (formFieldBean.isSubField()) {
                subTableName = formFieldBean.getOwnerTableName();
                break;
            }
        }

        if (subTableName != null) {
            // Keys are copied first so entries can be removed while looping. Example: the
            // conditions use a field of sub table A, and relation fields come from the master
            // table, A and B; the B fields are removed, while master and A fields stay.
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
        // Every condition field becomes an Equal test, joined with and, against the mapped target
        // field name.
        for (Entry<String, String> entry : contionFieldMap.entrySet()) {
            FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(entry.getKey());
            FormFieldComEnum fieldEnum = formFieldBean.getInputTypeEnum();
            QueryCondition qc = new QueryCondition();
            qc.setFieldName(entry.getValue());
            qc.setOperation("Equal");
            qc.setRowOperation("and");

            if (formFieldBean.isMasterField()) {
                // A null or blank master value leaves the condition without a value, yet the
                // condition is still added, so the implementation receives a condition whose field
                // value is null.
                Object value = formCacheDataMasterBean.getFieldValue(entry.getKey());
                if (value != null && !Strings.isEmpty(String.valueOf(value))) {
                    qc.setFieldValue(value);
                }
            } else {
                // Sub-table values come from the row whose id is formRecordId in the field's own
                // table; when that row or value is missing, the condition stays valueless.
                fromSonTableName = formFieldBean.getOwnerTableName();
                if (formRecordId != 0) {
                    Map<String, Object> subData = formCacheDataMasterBean
                            .getSubDataMapById(formFieldBean.getOwnerTableName(),
                                    formRecordId);
                    if (subData != null && subData.get(entry.getKey()) != null
                            && !Strings.isEmpty(String.valueOf(subData.get(entry.getKey())))) {
                        qc.setFieldValue(subData.get(entry.getKey()));
                    }
                }

            }

            // Organization-typed values get a type prefix. Single-value types prefix the whole
            // string once, and multi-value types split on commas and prefix each part:
            // EXTEND_MEMBER '1,2' becomes 'Member|1,2', while EXTEND_MULTI_MEMBER '1,2' becomes
            // 'Member|1,Member|2'.
            if (qc.getFieldValue() != null) {
                Object value = qc.getFieldValue();
                // The split is done for every type but is read only by the multi-value branches;
                // the list is sized to the number of parts.
                String[] array = value.toString().split(",");
                List<String> list = new ArrayList<String>(array.length);
                switch (fieldEnum) {
                    case EXTEND_MEMBER:
                        qc.setFieldValue("Member|"
                                + value);
                        break;
                    case EXTEND_DEPARTMENT:
                        qc.setFieldValue("Department|"
                                + value);
                        break;
                    case EXTEND_POST:
                        qc.setFieldValue("Post|"
                                + value);
                        break;
                    case EXTEND_LEVEL:
                        // 还需要判断下级别名称是否相等

                        qc.setFieldValue("Level|"
                                + value);
                        break;
                    case EXTEND_ACCOUNT:
                        qc.setFieldValue("Account|"
                                + value);
                        break;
                    case EXTEND_MULTI_MEMBER:
                        for (int x = 0; x < array.length; x++) {
                            list.add("Member|"
                                    + array[x]);
                        }
                        qc.setFieldValue(Strings.join(list, ","));
                        break;
                    case EXTEND_MULTI_DEPARTMENT:
                        for (int x = 0; x < array.length; x++) {
                            list.add("Department|"
                                    + array[x]);
                        }
                        qc.setFieldValue(Strings.join(list, ","));
                        break;
                    case EXTEND_MULTI_POST:
                        for (int x = 0; x < array.length; x++) {
                            list.add("Post|"
                                    + array[x]);
                        }
                        qc.setFieldValue(Strings.join(list, ","));
                        break;
                    case EXTEND_MULTI_LEVEL:
                        for (int x = 0; x < array.length; x++) {

                            list.add("Level|"
                                    + array[x]);
                        }
                        qc.setFieldValue(Strings.join(list, ","));
                        break;
                    case EXTEND_MULTI_ACCOUNT:
                        for (int x = 0; x < array.length; x++) {

                            list.add("Account|"
                                    + array[x]);
                        }

                        qc.setFieldValue(Strings.join(list, ","));
                        break;
                    // Values of any other input type are sent unchanged.
                    default:
                        break;
                }
            }

            // Sub-table conditions are skipped entirely when there is no formRecordId, so the
            // query then runs on master conditions alone.
            if (!formFieldBean.isMasterField() && formRecordId == 0) {
                continue;
            }

            condtion.add(qc);
        }

        // The cache map and the sub fill-back set below live in the master bean's extra map and
        // are created on first use, so every later call on the same bean shares the same
        // instances.
        Map<String, Object> sysRelationCacheData = (Map<String, Object>) formCacheDataMasterBean
                .getExtraMap().get("sysRelationCacheData");
        if (sysRelationCacheData == null) {
            sysRelationCacheData = new HashMap<String, Object>();
            formCacheDataMasterBean.getExtraMap().put("sysRelationCacheData",
                    sysRelationCacheData);
        }

        Set<String> fillBackSubFields = (Set<String>) formCacheDataMasterBean
                .getExtraMap().get("fillBackSubFields");
        if (fillBackSubFields == null) {
            fillBackSubFields = new HashSet<String>();
            formCacheDataMasterBean.getExtraMap().put("fillBackSubFields",
                    fillBackSubFields);
        }

        formRelationshipMapBean.setShowFieldList(toShowFieldList);

        long targetFormId = formRelationshipMapBean.getRelationshipBean()
                .getTargetFormId();
        List<Map<String, Object>> relationDatas = new ArrayList<Map<String, Object>>();
        try {

            C00001000d59cda72a276820f27236daffdcdebd3 c = load(relation, serviceId, true);
            DataMagicContext context = new DataMagicContext();
            // The implementation sees every request parameter plus the relationship bean through
            // the context's extension attributes.
            context.getExtAttrs().putAll(params);
            context.getExtAttrs().put("formRelationshipMapBean", formRelationshipMapBean);
            if (c != null) {
                DataPageList dataList = c.getRelationDatas(context, condtion, null, 1,
                        20);
                if (dataList != null) {
                    List<Map<String, PageDataItem>> datas = dataList.getData();
                    if (datas != null && !datas.isEmpty()) {
                        for (Map<String, PageDataItem> dataI : datas) {
                            Map<String, Object> temp = new HashMap<String, Object>();
                            // Each non-null item adds its value under its field key and also
                            // overwrites 'id', so the id of whichever item the map yields last is
                            // the one kept. Ids that are not numeric become '0', and null items
                            // are skipped entirely.
                            for (Entry<String, PageDataItem> entry : dataI.entrySet()) {
                                PageDataItem item = entry.getValue();
                                if (item != null) {
                                    temp.put(entry.getKey(), item.getValue());
                                    temp.put(
                                            "id",
                                            MagicPrivateUtils.isNumeric(item.getId()) ? item
                                                    .getId() : "0");
                                }
                            }
                            temp.put("targetFormVersion",
                                    MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType());
                            relationDatas.add(temp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            throw new BusinessException(e);
        }

		return relationDatas;
    }

    /**
     * Builds at most three search field descriptors. Service result attributes are turned into
     * temporary FormFieldBean objects from their limit configuration, and only attributes whose
     * field control allows use as a CAP3 relation condition can be matched. Each descriptor
     * carries table, input type, field type, name, display label, a defaultValue map and an enums
     * list. A search field is skipped when no attribute matches, when it is a line-number field,
     * or when its input type is unknown.
     */
    private List<Map<String, Object>> getRelationFilterFields(
            MagicServiceDetail serviceDetail, List<SimpleObjectBean> searchFields)
            throws BusinessException {
        List<Map<String, Object>> filterFields = new ArrayList<Map<String, Object>>();
        // A null or empty search list yields an empty, mutable list.
        if (searchFields == null || searchFields.isEmpty())
            return filterFields;
        Map<String, FormFieldBean> attrMapperByName = new HashMap<String, FormFieldBean>();

        if (serviceDetail != null) {
            List<AttributeType> atList = serviceDetail.getResultConfig().getAttrs();
            if (atList != null) {
                Map<String, Object> m;
                for (AttributeType at : atList) {
                    FormFieldBean ffb = new FormFieldBean();
                    // The limitConfig keys fieldType, displayName, ownerTableName, inputType,
                    // isFinalChild, value and enumLevel fill the bean. isFinalChild is true only
                    // for the string '1', and the enum id comes from 'value', defaulting to 0.
                    m = at.getLimitConfig();
                    ffb.setName(at.getName());
                    ffb.setFieldType(ParamUtil.getString(m, "fieldType", ""));
                    ffb.setDisplay(ParamUtil.getString(m, "displayName", ""));
                    ffb.setOwnerTableName(ParamUtil.getString(m, "ownerTableName", ""));
                    ffb.setInputType(ParamUtil.getString(m, "inputType", ""));
                    ffb.setIsFinalChild("1".equals(ParamUtil.getString(m, "isFinalChild")));
                    ffb.setEnumId(ParamUtil.getLong(m, "value", 0L));
                    ffb.setEnumLevel(ParamUtil.getInt(m, "enumLevel", 0));
                    // Attributes rejected here are invisible below, so a search field that names
                    // one of them is silently skipped.
                    if (ffb.getFieldCtrl() != null
                            && ffb.getFieldCtrl().canInCap3RelationCondition()) {
                        attrMapperByName.put(at.getName(), ffb);
                    }
                }
            }
        }

        // The organization manager is needed only to turn default member, department and account
        // ids into names.
        OrgManager orgManager = (OrgManager) AppContext.getBean("orgManager");

        for (SimpleObjectBean simpleObjectBean : searchFields) {
            String name = simpleObjectBean.getName();

            // A qualified name keeps only its second dot-separated part: 'formmain_1.field0003'
            // becomes 'field0003'.
            if (name.contains(".")) {
                name = name.split("[.]")[1];
            }
            // Unmatched names are skipped, and so is any field once three descriptors have been
            // collected. The count grows only when a descriptor is actually added, so skipped
            // fields do not use up the three slots.
            FormFieldBean formFieldBean = attrMapperByName.get(name);
            /* 最多返回三个查询字段 */
            if (formFieldBean == null || filterFields.size() == 3) {
                continue;
            }
            String displayName = simpleObjectBean.getValue();

            // A label written with parentheses shows only the text inside them, so 'Amount(Total)'
            // gives 'Total'; otherwise the whole value is the label.
            if (simpleObjectBean.getValue() != null
                    && simpleObjectBean.getValue().indexOf('(') > -1) {

                displayName = simpleObjectBean.getValue().substring(
                        simpleObjectBean.getValue().indexOf('(') + 1,
                        simpleObjectBean.getValue().indexOf(')'));
            }
            // 行号字段不作为查询条件
            if (FormFieldComEnum.LINE_NUMBER.getKey().equals(formFieldBean.getInputType())) {
                continue;
            }

            Map<String, Object> filterField = new HashMap<String, Object>();
            filterField.put("tableName", formFieldBean.getOwnerTableName());
            filterField.put("aliasTableName", formFieldBean.getOwnerTableName());
            // The final input type, not the raw one, drives both the descriptor and the switch
            // below.
            String inputType = formFieldBean.getFinalInputType();
            filterField.put("inputType", inputType);
            filterField.put("fieldType", formFieldBean.getFieldType());
            filterField.put("name", formFieldBean.getName());
            filterField.put("display", displayName);


            // Default settings arrive as JSON in the 'defaultValJOSN' ext attribute, spelled as
            // written here. When the attribute is absent, the map is empty and no branch sets a
            // default.
            Map<String, Object> defaultValueJson = (Map<String, Object>) JSONUtil
                    .parseJSONString(simpleObjectBean.getExtAttr("defaultValJOSN"),
                            Map.class);
            if (defaultValueJson == null) {
                defaultValueJson = new HashMap<String, Object>();
            }

            Map<String,Object> defaultValue = new HashMap<String,Object>();
            List<Map<String, Object>> enums = new ArrayList<Map<String, Object>>();

            // An input type with no matching enum constant is logged, and the field is dropped
            // without a descriptor.
            FormFieldComEnum formFieldComEnum = FormFieldComEnum.getEnumByKey(inputType);
            if (formFieldComEnum == null) {
                LOGGER.warn("无效的inputType[" + inputType + "]");
                continue;
            }

            // Every branch puts both defaultValue and enums, so each descriptor carries both keys,
            // possibly empty.
            switch (formFieldComEnum) {
                case EXTEND_MEMBER:
                case EXTEND_MULTI_MEMBER:
                    // Defaults apply only when isSettingDefaultVal equals the string 'true'. With
                    // defaultType 'extend', the default is a variable key: its id list comes from
                    // FormulaVar, or from SystemVar4CustomSelect, which wins when both match, and
                    // each id is resolved to a member name. value then gets the 'Member|id' parts,
                    // showValue the names, and showValue2 the raw key.
                    if (defaultValueJson.get("isSettingDefaultVal") != null
                            && "true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                        String defaultVal = (String) defaultValueJson.get("defaultVal");
                        if ("extend".equals(defaultValueJson.get("defaultType"))) {
                            String showValue = "";
                            FormulaEnums.FormulaVar formulaVar = FormulaEnums.FormulaVar
                                    .getEnumByKey(defaultVal);
                            CustomSelectEnums.SystemVar4CustomSelect systemVar4CustomSelect = CustomSelectEnums.SystemVar4CustomSelect
                                    .getEnumByKey(defaultVal);
                            if (formulaVar != null) {
                                showValue = formulaVar.getValue();
                            }
                            if (systemVar4CustomSelect != null) {
                                showValue = systemVar4CustomSelect.getIdValue();
                            }
                            String[] menberStringIds = showValue.split(",");
                            StringBuilder sb = new StringBuilder("");
                            StringBuilder relaValueSb = new StringBuilder("");
                            // The last id is appended without a trailing comma, so ids 5 and 6
                            // give 'Member|5,Member|6' in value and the two names joined by a
                            // comma in showValue.
                            for (int i = 0; i < menberStringIds.length; i++) {
                                Long memberId = Long.valueOf(menberStringIds[i]);
                                V3xOrgMember v3xOrgMember = orgManager
                                        .getMemberById(memberId);
                                if (i == menberStringIds.length - 1) {
                                    sb.append(v3xOrgMember.getName());
                                    relaValueSb.append("Member|").append(memberId);
                                } else {
                                    sb.append(v3xOrgMember.getName()).append(",");
                                    relaValueSb.append("Member|").append(memberId)
                                            .append(",");
                                }
                            }
                            defaultValue.put("value", relaValueSb.toString());
                            defaultValue.put("showValue", sb.toString());
                            defaultValue.put("showValue2", defaultVal);
                        } else {
                            // Hand-picked defaults come from handOrgIds. Here showValue keeps
                            // defaultVal and showValue2 holds the prefixed ids, which is the
                            // reverse of the extend branch, where showValue2 keeps the raw key.
                            StringBuilder sb = new StringBuilder("");

                            String value = (String) defaultValueJson
                                    .get("handOrgIds");
                            // A single id without commas gets one prefix, giving the same shape as
                            // the loop: '7' yields 'Member|7'.
                            if (value.contains(",")) {
                                String[] values = value.split(",");
                                for (int i = 0; i < values.length; i++) {
                                    if (i == values.length - 1) {
                                        sb.append("Member|").append(values[i]);
                                    } else {
                                        sb.append("Member|").append(values[i])
                                                .append(",");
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
                // Department defaults follow the member logic step for step, using
                // getDepartmentById for names and the 'Department|' prefix.
                case EXTEND_DEPARTMENT:
                case EXTEND_MULTI_DEPARTMENT:

                    if (defaultValueJson.get("isSettingDefaultVal") != null
                            && "true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                        String defaultVal = (String) defaultValueJson.get("defaultVal");
                        if ("extend".equals(defaultValueJson.get("defaultType"))) {
                            String showValue = "";
                            FormulaEnums.FormulaVar formulaVar = FormulaEnums.FormulaVar
                                    .getEnumByKey(defaultVal);
                            CustomSelectEnums.SystemVar4CustomSelect systemVar4CustomSelect = CustomSelectEnums.SystemVar4CustomSelect
                                    .getEnumByKey(defaultVal);
                            if (formulaVar != null) {
                                showValue = formulaVar.getValue();
                            }
                            if (systemVar4CustomSelect != null) {
                                showValue = systemVar4CustomSelect.getIdValue();
                            }
                            String[] departmentStringIds = showValue.split(",");
                            StringBuilder sb = new StringBuilder("");
                            StringBuilder relaValueSb = new StringBuilder("");
                            for (int i = 0; i < departmentStringIds.length; i++) {
                                Long departmentId = Long.valueOf(departmentStringIds[i]);
                                V3xOrgDepartment v3xOrgDepartment = orgManager
                                        .getDepartmentById(departmentId);
                                if (i == departmentStringIds.length - 1) {
                                    sb.append(v3xOrgDepartment.getName());
                                    relaValueSb.append("Department|").append(
                                            departmentId);
                                } else {
                                    sb.append(v3xOrgDepartment.getName()).append(",");
                                    relaValueSb.append("Department|").append(
                                            departmentId).append(",");
                                }
                            }
                            defaultValue.put("value", relaValueSb.toString());
                            defaultValue.put("showValue", sb.toString());
                            defaultValue.put("showValue2", defaultVal);
                        } else {
                            StringBuilder sb = new StringBuilder("");

                            String value = (String) defaultValueJson
                                    .get("handOrgIds");
                            if (value.contains(",")) {
                                String[] values = value.split(",");
                                for (int i = 0; i < values.length; i++) {
                                    if (i == values.length - 1) {
                                        sb.append("Department|").append(values[i]);
                                    } else {
                                        sb.append("Department|").append(values[i])
                                                .append(",");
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
                // Account defaults repeat the same logic, using getAccountById for names and the
                // 'Account|' prefix.
                case EXTEND_ACCOUNT:
                case EXTEND_MULTI_ACCOUNT:

                    if (defaultValueJson.get("isSettingDefaultVal") != null
                            && "true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                        String defaultVal = (String) defaultValueJson.get("defaultVal");
                        if ("extend".equals(defaultValueJson.get("defaultType"))) {
                            String showValue = "";
                            FormulaEnums.FormulaVar formulaVar = FormulaEnums.FormulaVar
                                    .getEnumByKey(defaultVal);
                            CustomSelectEnums.SystemVar4CustomSelect systemVar4CustomSelect = CustomSelectEnums.SystemVar4CustomSelect
                                    .getEnumByKey(defaultVal);
                            if (formulaVar != null) {
                                showValue = formulaVar.getValue();
                            }
                            if (systemVar4CustomSelect != null) {
                                showValue = systemVar4CustomSelect.getIdValue();
                            }
                            String[] accountStringIds = showValue.split(",");
                            StringBuilder sb = new StringBuilder("");
                            StringBuilder relaValueSb = new StringBuilder("");
                            for (int i = 0; i < accountStringIds.length; i++) {
                                Long accountId = Long.valueOf(accountStringIds[i]);
                                V3xOrgAccount v3xOrgAccount = orgManager
                                        .getAccountById(accountId);
                                if (i == accountStringIds.length - 1) {
                                    sb.append(v3xOrgAccount.getName());
                                    relaValueSb.append("Account|").append(accountId);
                                } else {
                                    sb.append(v3xOrgAccount.getName()).append(",");
                                    relaValueSb.append("Account|").append(accountId)
                                            .append(",");
                                }
                            }
                            defaultValue.put("value", relaValueSb.toString());
                            defaultValue.put("showValue", sb.toString());
                            defaultValue.put("showValue2", defaultVal);
                        } else {
                            StringBuilder sb = new StringBuilder("");

                            String value = (String) defaultValueJson
                                    .get("handOrgIds");
                            if (value.contains(",")) {
                                String[] values = value.split(",");
                                for (int i = 0; i < values.length; i++) {
                                    if (i == values.length - 1) {
                                        sb.append("Account|").append(values[i]);
                                    } else {
                                        sb.append("Account|").append(values[i])
                                                .append(",");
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
                // Date filters offer the entries of dateTimeYzxxValue.rightArray as enums; each
                // enum uses the entry's value as id and enumValue, and the entry's name as
                // showValue.
                case EXTEND_DATE:

                    Map<String, Object> dateYzxxValueJson = (Map<String, Object>) defaultValueJson
                            .get("dateTimeYzxxValue");
                    if (dateYzxxValueJson != null) {
                        List<Map<String, Object>> rightArray = (List<Map<String, Object>>) dateYzxxValueJson
                                .get("rightArray");
                        for (Map<String, Object> rightObject : rightArray) {
                            Map<String, Object> tempEnum = new HashMap<String, Object>();
                            tempEnum.put("id", rightObject.get("value"));
                            tempEnum.put("showValue", rightObject.get("name"));
                            tempEnum.put("enumValue", rightObject.get("value"));
                            // Comparing String.valueOf lets both a Boolean false and the text
                            // 'false' mark a literal range, and a literal value 'A|B' is split on
                            // the pipe into startTime A and endTime B. Any other isSystemVar,
                            // including a missing one, treats the value as a DateTime4CustomSelect
                            // key and formats its two dates as yyyy-MM-dd.
                            if ("false".equals(String.valueOf(rightObject
                                    .get("isSystemVar")))) {
                                String[] datas = String.valueOf(rightObject.get("value"))
                                        .split("\\|");
                                tempEnum.put("startTime", datas[0]);
                                tempEnum.put("endTime", datas[1]);
                            } else {
                                String enumKey = String.valueOf(rightObject
                                        .get("value"));
                                Date[] datas = CustomSelectEnums.DateTime4CustomSelect
                                        .getEnumByKey(enumKey).getTimeValue();
                                tempEnum.put("startTime",
                                        DateUtil.format(datas[0], "yyyy-MM-dd"));
                                tempEnum.put("endTime",
                                        DateUtil.format(datas[1], "yyyy-MM-dd"));
                            }
                            enums.add(tempEnum);
                        }
                    }
                    // When defaultCheckFirst equals '1', the first enum becomes the default,
                    // copying its value, label and both range ends.
                    if (!enums.isEmpty()) {
                        if (defaultValueJson.get("defaultCheckFirst") != null
                                && "1".equals(defaultValueJson.get("defaultCheckFirst"))) {
                            Map<String, Object> firstJson = enums.get(0);
                            defaultValue.put("value", firstJson.get("enumValue"));
                            defaultValue.put("showValue", firstJson.get("showValue"));
                            defaultValue.put("showValue2", firstJson.get("enumValue"));
                            defaultValue.put("startTime", firstJson.get("startTime"));
                            defaultValue.put("endTime", firstJson.get("endTime"));
                        }
                    }
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
                // Date-time filters repeat the date logic, except that system ranges are formatted
                // with hours and minutes.
                case EXTEND_DATETIME:
                    Map<String, Object> dateTimeYzxxValueJson = (Map<String, Object>) defaultValueJson
                            .get("dateTimeYzxxValue");
                    if (dateTimeYzxxValueJson != null) {
                        List<Map<String, Object>> rightArray = (List<Map<String, Object>>) dateTimeYzxxValueJson
                                .get("rightArray");
                        for (Map<String, Object> rightObject : rightArray) {
                            Map<String, Object> tempEnum = new HashMap<String, Object>();
                            tempEnum.put("id", rightObject.get("value"));
                            tempEnum.put("showValue", rightObject.get("name"));
                            tempEnum.put("enumValue", rightObject.get("value"));
                            if ("false".equals(String.valueOf(rightObject
                                    .get("isSystemVar")))) {
                                String[] datas = String.valueOf(rightObject.get("value"))
                                        .split("\\|");
                                tempEnum.put("startTime", datas[0]);
                                tempEnum.put("endTime", datas[1]);
                            } else {
                                String enumKey = String.valueOf(rightObject
                                        .get("value"));
                                Date[] datas = CustomSelectEnums.DateTime4CustomSelect
                                        .getEnumByKey(enumKey).getTimeValue();
                                tempEnum.put("startTime",
                                        DateUtil.format(datas[0], "yyyy-MM-dd HH:mm"));
                                tempEnum.put("endTime",
                                        DateUtil.format(datas[1], "yyyy-MM-dd HH:mm"));
                            }
                            enums.add(tempEnum);
                        }
                    }
                    if (!enums.isEmpty()) {
                        if (defaultValueJson.get("defaultCheckFirst") != null
                                && "1".equals(defaultValueJson.get("defaultCheckFirst"))) {

                            Map<String, Object> firstJson = enums.get(0);
                            defaultValue.put("value",firstJson.get("enumValue"));
                            defaultValue.put("showValue",firstJson.get("showValue"));
                            defaultValue.put("showValue2",firstJson.get("enumValue"));
                            defaultValue.put("startTime", firstJson.get("startTime"));
                            defaultValue.put("endTime", firstJson.get("endTime"));
                        }
                    }
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
                // Choice fields take their enums from the field's enum JSON and never get a
                // default value.
                case RADIO:
                case SELECT:
                case IMAGE_RADIO:
                case IMAGE_SELECT:
                    filterField.put("defaultValue", defaultValue);
                    filterField
                            .put("enums",
                                    CAPFormUtil.getFieldEnumJSON(formFieldBean, null,
                                            null, true));
                    break;
                // For text defaults, an extend default resolves the variable key to its value (the
                // custom-select id value wins when both enums match) and keeps the key in
                // showValue2; otherwise the literal defaultVal fills all three entries.
                case TEXT:
                case TEXTAREA:
                    if (defaultValueJson.get("isSettingDefaultVal") != null
                            && "true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                        String defaultVal = (String) defaultValueJson.get("defaultVal");
                        if ("extend".equals(defaultValueJson
                                .get("defaultType"))) {
                            String showValue = "";
                            FormulaEnums.FormulaVar formulaVar = FormulaEnums.FormulaVar
                                    .getEnumByKey(defaultVal);
                            CustomSelectEnums.SystemVar4CustomSelect systemVar4CustomSelect = CustomSelectEnums.SystemVar4CustomSelect
                                    .getEnumByKey(defaultVal);
                            if (formulaVar != null) {
                                showValue = formulaVar.getValue();
                            }
                            if (systemVar4CustomSelect != null) {
                                showValue = systemVar4CustomSelect.getIdValue();
                            }
                            defaultValue.put("value",showValue);
                            defaultValue.put("showValue", showValue);
                            defaultValue.put("showValue2", defaultVal);
                        } else {
                            defaultValue.put("value",defaultVal);
                            defaultValue.put("showValue", defaultVal);
                            defaultValue.put("showValue2", defaultVal);
                        }
                    }
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
                // A checkbox default is set only when defaultVal is '1'; any other setting leaves
                // defaultValue empty.
                case CHECKBOX:
                    if (defaultValueJson.get("isSettingDefaultVal") != null
                            && "true".equals(defaultValueJson.get("isSettingDefaultVal"))) {
                        String defaultVal = (String) defaultValueJson.get("defaultVal");
                        if ("1".equals(defaultVal)) {
                            defaultValue.put("value",defaultVal);
                            defaultValue.put("showValue", defaultVal);
                            defaultValue.put("showValue2", defaultVal);
                        }
                    }
                    filterField.put("defaultValue", defaultValue);
                    filterField.put("enums", enums);
                    break;
                // Remaining input types get an empty default and no enums.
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
     * Serves user-selection relations. It builds query conditions from the relation's interflow
     * settings and the caller's conditions, fetches one page from the implementation, and reshapes
     * each row into display data (showData), source-field fill values (relationData) and ids.
     * Paging fields start as the request values or '0' and are overwritten on success. A null
     * relation returns only those defaults, a missing implementation adds an empty 'data' list,
     * and a full result also carries right ids, the target form type and code '2000'.
     */
    private Map<String, Object> getFormRelationDatasByMagic(
            Map<String, Object> params,
            FormRelationshipMapBean formRelationshipMapBean,
            MagicReflectionRelationPO relation,
            MagicServiceDetail serviceDetails,
            Long serviceId,
            MagicServiceProviderPO provider)
            throws BusinessException {
        String selectedField = formRelationshipMapBean.getSelectedField();
        String point = formRelationshipMapBean.getRelationshipBean().getId() + "_"
                + selectedField;
        Map<String, Object> result = new HashMap<String, Object>();
        // isMainSelecter and fromRelationAttr are echoed back unchanged in every row.
        int isMainSelecter = ParamUtil.getInt(params, "isMainSelecter");

        FormRelationshipBean formRelationshipBean = formRelationshipMapBean
                .getRelationshipBean();
        // page and pageSize both default to 1 when absent.
        Integer page = ParamUtil.getInt(params, "page", 1);
        Integer pageSize = ParamUtil.getInt(params, "pageSize", 1);

        String isInit = ParamUtil.getString(params, "isInit", "");
        String fromRelationAttr = ParamUtil.getString(params, "fromRelationAttr");
        result.put("page", page + "");
        result.put("pageSize", pageSize + "");
        result.put("dataCount", "0");
        result.put("total", "0");
        List<Map<String, Object>> contents = new ArrayList<Map<String, Object>>();

        String selectedMasterDataId = ParamUtil.getString(params, "selectedMasterDataId");
        Long masterId = ParamUtil.getLong(params, "fromDataId", 0L);
        // The source form's session data for fromDataId supplies the values for interflow
        // conditions; when it is null, those conditions are skipped.
        FormDataMasterBean dataMaster = getCap4FormManager().getSessioMasterDataBean(
                masterId);
        if (relation != null) {
            long sourceFormId = formRelationshipBean.getSourceFormId();
            params.put("fromFormId", sourceFormId);
            FormBean fromFormBean = getCap4FormCacheManager().getForm(sourceFormId);
            C00001000d59cda72a276820f27236daffdcdebd3 c = load(relation, serviceId, true);
            if (c == null) {
                result.put("data", contents);
                LOGGER.error("无法找到对应的实现类, 触发点为 " + point);
                return result;
            }
            DataMagicContext context = new DataMagicContext();
            context.getExtAttrs().putAll(params);
            long targetFormId = formRelationshipMapBean.getRelationshipBean()
                    .getTargetFormId();
            context.getExtAttrs().put("formRelationshipMapBean", formRelationshipMapBean);
            List<QueryCondition> condtion = new ArrayList<QueryCondition>();

            List<Map<String, Object>> conditions = null;

            // Caller conditions are read from params under 'conditions' and cast to a list of
            // maps.
            if (params.get("conditions") != null) {
                conditions = (List<Map<String, Object>>) params.get("conditions");
            }
            List<Map<String, Object>> interflowConditionList = formRelationshipMapBean
                    .getInterflowConditionMapList();
            if (interflowConditionList != null && !interflowConditionList.isEmpty()
                    && dataMaster != null) {

                QueryCondition queryCondition = null;

                // For these three system master columns, the configured targetField text is used
                // literally as the value instead of being read from a form field.
                List<String> targetFields = new ArrayList<String>();
                targetFields.add(Enums.MasterTableField.state.getKey());
                targetFields.add(Enums.MasterTableField.ratifyflag.getKey());
                targetFields.add(Enums.MasterTableField.finishedflag.getKey());
                // When caller conditions exist, the interflow block is wrapped in parentheses so
                // it combines with them as a single unit.
                boolean userCondttions = conditions != null && !conditions.isEmpty();
                for (int x = 0; x < interflowConditionList.size(); x++) {
                    queryCondition = new QueryCondition();
                    Map<String, Object> condition = interflowConditionList.get(x);
                    queryCondition.setFieldName(ParamUtil.getString(condition,
                            "sourceField"));
                    String operation = ParamUtil.getString(condition, "condition");
                    // Configured symbols are mapped to operation names, for example '>=' becomes
                    // 'GreatEqual' and '<>' becomes 'NotEqual'. Unrecognised text that is not
                    // blank passes through unchanged, and only a blank operation skips the
                    // condition.
                    if ("=".equals(operation)) {
                        operation = "Equal";
                    } else if ("<>".equals(operation)) {
                        operation = "NotEqual";
                    } else if ("not like".equals(operation)) {
                        operation = "NotLike";
                    } else if ("like".equals(operation)) {
                        operation = "Like";
                    } else if (">".equals(operation)) {
                        operation = "Greater";
                    } else if ("<".equals(operation)) {
                        operation = "Less";
                    } else if ("<=".equals(operation)) {
                        operation = "LessEqual";
                    } else if (">=".equals(operation)) {
                        operation = "GreatEqual";
                    } else if ("include".equals(operation)) {
                        operation = "Include";
                    }
                    if (Strings.isBlank(operation)) {
                        continue;
                    }
                    queryCondition.setOperation(operation);
                    queryCondition.setRowOperation(ParamUtil.getString(condition,
                            "andOr"));
                    queryCondition.setAliasTableName("");
                    // The first and last interflow conditions get an extra opening or closing
                    // parenthesis, and the last one's row operation is forced to 'and'. Example:
                    // interflow A or B with caller condition C becomes (A or B) and (C); the
                    // parentheses around C are added further down.
                    if (x == 0 && userCondttions) {
                        queryCondition.setLeftChar(ParamUtil.getString(condition,
                                "leftParentheses", "")
                                + "(");
                    } else {
                        queryCondition.setLeftChar(ParamUtil.getString(condition,
                                "leftParentheses"));
                    }
                    if (x == interflowConditionList.size() - 1 && userCondttions) {
                        queryCondition.setRightChar(ParamUtil.getString(condition,
                                "rightParentheses", "")
                                + ")");
                        queryCondition.setRowOperation("and");
                    } else {
                        queryCondition.setRightChar(ParamUtil.getString(condition,
                                "rightParentheses"));
                    }

                    String targetField = ParamUtil.getString(condition, "targetField", "");

                    // For the system columns above, and for a targetField that is not a field of
                    // the source form, the text itself is the value.
                    if (targetFields.contains(queryCondition.getFieldName())) {
                        queryCondition.setFieldValue(targetField);
                    } else {
                        FormFieldBean targetFieldBean = fromFormBean
                                .getFieldBeanByName(targetField);
                        if (targetFieldBean == null) {
                            queryCondition.setFieldValue(targetField);
                        } else {
                            // Master field values are read from the session data, and decimal
                            // values are turned into strings before being sent.
                            if (targetFieldBean.isMasterField()) {

                                Object value = dataMaster
                                        .getFieldValue(targetFieldBean.getName());
                                if (com.rentedex.cap4.form.util.Enums.FieldType.DECIMAL.getKey().equals(
                                        targetFieldBean.getFieldType())) {
                                    if (value != null) {
                                        value = String.valueOf(value);
                                    }
                                }
                                queryCondition.setFieldValue(value);
                            } else {
                                // For a sub-table target field, the row is the one given by
                                // fromRecordId in the table of the selected field. A target in
                                // that same table takes that row's value, and the condition is
                                // dropped when the row is missing; a target in another table sends
                                // that field's whole column list.
                                Long recordId = ParamUtil.getLong(params, "fromRecordId", 0L);
                                FormFieldBean selectedFieldBean = fromFormBean
                                        .getFieldBeanByName(selectedField);
                                FormDataSubBean formDataSubBean = dataMaster
                                        .getFormDataSubBeanById(
                                                selectedFieldBean.getOwnerTableName(),
                                                recordId);
                                if (selectedFieldBean.getOwnerTableName().equals(
                                        targetFieldBean.getOwnerTableName())) {
                                    if (formDataSubBean == null) {
                                        continue;
                                    }
                                    Object value = formDataSubBean
                                            .getFieldValue(targetFieldBean.getName());
                                    if (com.rentedex.cap4.form.util.Enums.FieldType.DECIMAL.getKey().equals(
                                            targetFieldBean.getFieldType())) {
                                        if (value != null) {
                                            value = String.valueOf(value);
                                        }
                                    }
                                    queryCondition.setFieldValue(value);
                                } else {
                                    queryCondition.setFieldValue(dataMaster
                                            .getDataList(targetFieldBean.getName()));
                                }
                            }
                        }
                    }
                    condtion.add(queryCondition);
                }
            }

            if (conditions != null && !conditions.isEmpty()) {
                // Caller condition maps are converted to QueryCondition beans and appended after
                // the interflow block.
                List<QueryCondition> userCondition = ParamUtil.mapsToBeans(conditions,
                        QueryCondition.class, false);
                if (interflowConditionList != null && !interflowConditionList.isEmpty()) {

                    // When interflow conditions exist, the caller block gets its own outer
                    // parentheses, appended to the left mark of its first condition and the right
                    // mark of its last.
                    QueryCondition first = userCondition.get(0);
                    first.setLeftChar(first.getLeftChar() + "(");
                    QueryCondition last = userCondition.get(userCondition.size() - 1);
                    last.setRightChar(last.getRightChar() + ")");
                }
                condtion.addAll(userCondition);
            }
            if ("1".equals(isInit)) {// 为真的话需要 展示查询条件字段
                result.put("filterFields",
                        getRelationFilterFields(serviceDetails, formRelationshipMapBean));
            }

            // The target form is looked up by the provider source parsed as a long. toFormType is
            // that form's type, 37 for a manageInfo form, or 0 when the form is not found.
            com.rentedex.ctp.form.bean.FormBean formBean = formCacheManager.getForm(Long.parseLong(provider.getSource()));
			Integer targetFormType = 0;
			if (formBean!=null){
				targetFormType = formBean.getFormType();
			}
			if (formBean != null && com.rentedex.ctp.form.util.Enums.FormType.manageInfo.getKey()==formBean.getFormType()){
				targetFormType = 37;
			}
            // Declared outside the try so the NumberFormatException handler can name the field
            // that was being mapped.
            FormFieldBean formFieldBean = null;
            try {

                // selectedMasterDataId, page and pageSize are passed straight to the
                // implementation.
                DataPageList dataPage = c.getRelationDatas(context, condtion,
                        selectedMasterDataId, page, pageSize);
                // These are the fields the relation needs queried; they are added to each row's
                // display data after the relation fields.
                List<String> mergeFieldList = getCap4FormRelationActionManager()
                        .getRelationQueryFields(formRelationshipMapBean);
                List<String> showFieldList = new ArrayList<String>();
                Map<String, String> fieldNameToShowValue = new HashMap<String, String>();
                // Show field names lose their table prefix, and labels in parentheses are reduced
                // to the inner text, as in getRelationFilterFields.
                for (SimpleObjectBean temp : formRelationshipMapBean.getShowFieldList()) {
                    String name = temp.getName();
                    if (name.contains(".")) {
                        name = name.split("[.]")[1];
                    }
                    showFieldList.add(name);
                    if (temp.getValue() != null
                            && temp.getValue().indexOf('(') > -1) {
                        fieldNameToShowValue.put(name, temp.getValue().substring(
                                temp.getValue().indexOf('(') + 1,
                                temp.getValue().indexOf(')')));
                    } else {
                        fieldNameToShowValue.put(name, temp.getValue());
                    }

                }
                Map<String, String> relationFieldMap = formRelationshipMapBean
                        .getFormRelationFieldMap();

                // First pass: collect one id per row, taken from the first item the row map
                // yields, so all rows can be mapped to module ids in a single call.
                Set<Long> masterDataIdSets = new HashSet<Long>();
                for (Map<String, PageDataItem> t : dataPage.getData()) {
                    String dataId = "";
                    if (!t.values().isEmpty()) {
                        Iterator iterator = t.values().iterator();
                        if (iterator.hasNext()) {
                            PageDataItem i = (PageDataItem) iterator.next();
                            dataId = i.getId();
                        }
                    }
                    if (Strings.isNotBlank(dataId)) {
                        masterDataIdSets.add(Long.valueOf(dataId));
                    }
                }

                // The target form type defaults to 1 when the page does not report one; the last
                // argument asks for rights to be added when list or view pass-through is set to 1.
                Map<Long /* masterDataId */, Long /* moduleId */> masterDataId2SummeryId = getCap4FormRelationActionManager()
                        .getMasterIdToModuleIdAndAddRight(
                                dataPage.getTargetFormType() == null ? 1 : dataPage
                                        .getTargetFormType(),
                                masterDataIdSets,
                                formRelationshipMapBean.getListThrough() == 1
                                        || formRelationshipMapBean.getViewThrough() == 1);
                for (Map<String, PageDataItem> t : dataPage.getData()) {
                    String dataId = "";

                    Map<String, Object> content = new HashMap<String, Object>();
                    // A random long gives each row a unique key that does not depend on the data
                    // id.
                    content.put("unique", String.valueOf(UUIDLong.longUUID()));
                    Map<String, Object> mergeRecordData = new HashMap<String, Object>();
                    // relationFieldMap maps source form fields to target fields, and display data
                    // is stored under the target field name.
                    for (Entry<String, String> entry : relationFieldMap.entrySet()) {
                        String tempV = entry.getValue();
                        String tempK = entry.getKey();
                        formFieldBean = fromFormBean.getFieldBeanByName(tempK);
                        if (fromFormBean == null) {
                            continue;
                        }

                        // Missing items are replaced with an empty PageDataItem so the reads below
                        // return nulls instead of failing.
                        PageDataItem dataItem = t.get(tempV);
                        if (dataItem == null) {
                            dataItem = new PageDataItem();
                        }
                        // The row's data id is the first non-blank id met while walking the
                        // relation fields and then the merge fields.
                        if (Strings.isBlank(dataId)) {
                            dataId = dataItem.getId();
                        }

                        Object value = dataItem.getValue();

                        Map<String, Object> toContentValue = new HashMap<String, Object>();
                        // 表单单选、多选，系统 部门、岗位、级别之间 映射时的显示[下拉框、弹出窗、后台回填的问题]
                        toContentValue.putAll(CAPFormUtil.getDisplayValueMap(value,
                                formFieldBean, null));
                        // The item's own display label wins; otherwise the source field's label is
                        // used.
                        toContentValue.put(
                                "display",
                                Strings.isNotBlank(dataItem.getDisplay()) ? dataItem
                                        .getDisplay() : formFieldBean.getDisplay());
                        toContentValue.put("isAttach", dataItem.getIsAttach());
                        mergeRecordData.put(tempV, toContentValue);

                    }
                    // Merge fields are written after relation fields, so a field present in both
                    // ends up in this string-normalised form: nulls become empty strings and
                    // isAttach defaults to '0'.
                    for (int k = 0; k < mergeFieldList.size(); k++) {
                        String rShowField = mergeFieldList.get(k);
                        if(rShowField.contains(".")){
                            rShowField = rShowField.split("[.]")[1];
                        }

                        PageDataItem dataItem = t.get(rShowField);
                        if (dataItem == null) {
                            dataItem = new PageDataItem();
                        }
                        if (Strings.isBlank(dataId)) {
                            dataId = dataItem.getId();
                        }

                        Map<String, Object> toContentValue = new HashMap<String, Object>();
                        toContentValue.put("value", dataItem.getValue() == null ? ""
                                : dataItem.getValue().toString());
                        toContentValue
                                .put("showValue", dataItem.getShowValue() == null ? ""
                                        : dataItem.getShowValue());
                        toContentValue.put("showValue2",
                                dataItem.getShowValue2() == null ? "" : dataItem
                                        .getShowValue2());
                        // A label from the show field list overrides the item's own display.
                        String display = fieldNameToShowValue.get(rShowField);
                        toContentValue.put("display", display != null ? display
                                : dataItem.getDisplay());
                        toContentValue.put("isAttach",
                                dataItem.getIsAttach() == null ? "0"
                                        : String.valueOf(dataItem.getIsAttach()));
                        if (!Strings.isEmpty(dataItem.getAttachments())) {
                            toContentValue.put("attachments", dataItem.getAttachments());
                        }
                        mergeRecordData.put(rShowField, toContentValue);

                    }

                    // Rows that yielded no id are left out of the result.
                    if (Strings.isBlank(dataId)) {
                        continue;
                    }

                    // relationData maps each source field to the target values plus the source
                    // field's table. FLOW_NAME mappings are skipped, and missing display data
                    // gives null values with toIsAttach '0'.
                    Map<String, Object> fromKeyDatas = new HashMap<String, Object>();
                    Iterator<String> iteratorField = relationFieldMap.keySet().iterator();
                    while (iteratorField.hasNext()) {
                        String key = iteratorField.next().toString();
                        if (FormRelationEnums.SpecialRelationItem.FLOW_NAME.getKey()
                                .equals(relationFieldMap.get(key))) {
                            continue;
                        }

                        Map<String, Object> tempData = (Map<String, Object>) mergeRecordData
                                .get(relationFieldMap.get(key));
                        if (tempData == null) {
                            tempData = new HashMap<String, Object>();
                        }
                        Map<String, Object> newData = new HashMap<String, Object>();
                        FormFieldBean fromFieldBean = fromFormBean.getFieldBeanByName(key);
                        newData.put("tableName", fromFieldBean.getOwnerTableName());
                        newData.put("value", tempData.get("value"));
                        newData.put("showValue", tempData.get("showValue"));
                        newData.put("showValue2", tempData.get("showValue2"));
                        newData.put("toIsAttach",
                                tempData.get("isAttach") == null ? "0"
                                        : tempData.get("isAttach"));

                        fromKeyDatas.put(key, newData);
                    }

                    // masterId and dataId both start as the target data id.
                    content.put("showData", mergeRecordData);
                    content.put("showDataList", showFieldList);
                    content.put("relationData", fromKeyDatas);
                    content.put("masterId", dataId);
                    content.put("dataId", dataId);
                    content.put("isMainSelecter", String.valueOf(isMainSelecter));
                    content.put("fromRelationAttr", fromRelationAttr);

                    // 流程表单以协同 summaryId 作为数据id
                    if (dataPage.getTargetFormType() != null
                            && dataPage.getTargetFormType() == com.rentedex.cap4.form.util.Enums.FormType.processesForm
                            .getKey()
                                && Strings.isNotBlank(dataId)) {
                        // For process forms, the data id is replaced by the summary id found in
                        // the first pass, or by '0' when none was found.
                        Long summaryId = masterDataId2SummeryId.get(Long.valueOf(dataId));
                        if (summaryId != null) {
                            content.put("summaryId", String.valueOf(summaryId));
                            content.put("dataId", String.valueOf(summaryId));
                        } else {
                            content.put("summaryId", "0");
                            content.put("dataId", "0");
                        }
                    }
                    // toFormId is fixed at '0' for this provider.
                    content.put("toFormType", String.valueOf(targetFormType));
                    content.put("toFormId", "0");
                    content.put("toVersion", getProviderType());
                    contents.add(content);
                }
                // On success, the default paging values are replaced, and both dataCount and total
                // take the page's reported total.
                result.put("data", contents);
                result.put("page", String.valueOf(page));
                result.put("pageSize", String.valueOf(pageSize));
                result.put("dataCount", String.valueOf(dataPage.getTotal()));
                result.put("total", String.valueOf(dataPage.getTotal()));
            } catch (NumberFormatException e) {
                String name = "";
                if (formFieldBean != null) {
                    name = formFieldBean.getDisplay();
                }
                LOGGER.error(
                        "getFormRelationDatas is error . param is " + params.toString(),
                        e);
                throw new BusinessException("字段类型不匹配:" + name, e);
            } catch (Exception e) {
                LOGGER.error(
                        "getFormRelationDatas is error . param is " + params.toString(),
                        e);
                throw new BusinessException(e);
            }

            // The target form id read before the call is written back, which undoes any change
            // made through the relationship bean placed in the context.
            formRelationshipMapBean.getRelationshipBean().setTargetFormId(targetFormId);

            String pcRightId = "";
            String phoneRightId = "";
            // Rights are computed only when list pass-through is 1. The PC right comes from
            // listPcView. The phone right comes from listPhoneView, or from listPcView for a
            // provider whose source type is DEFAULT_FORM_CAP3 and that has no phone view. Each
            // computed id is registered with addRight.
            if (formRelationshipMapBean.getListThrough() == 1) { // 0 不穿透查看;
                String listPcView = formRelationshipMapBean.getListPcView();
                if (!Strings.isBlank(listPcView)) {
                    pcRightId = MagicPrivateUtils.convertRight(serviceDetails,provider,
                            listPcView);
                    getCapFormManager().addRight(pcRightId);
                }
                String listPhoneView = formRelationshipMapBean.getListPhoneView();
                if (!Strings.isBlank(listPhoneView)) {
                    phoneRightId = MagicPrivateUtils.convertRight(serviceDetails,provider, listPhoneView);
                    getCapFormManager().addRight(phoneRightId);
                } else if (provider != null
                        && MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(
                        provider.getSourceType()) && !Strings.isBlank(listPcView)) {
                    phoneRightId = MagicPrivateUtils.convertRight(serviceDetails,provider, listPcView);
                    getCapFormManager().addRight(phoneRightId);
                }
            }

            // Right ids stay empty strings when nothing was computed.
            result.put("pcRightId", pcRightId);
            result.put("phoneRightId", phoneRightId);
            result.put("toFormId", String.valueOf(0));
            result.put("toFormType", String.valueOf(targetFormType));
            result.put("toVersion", getProviderType());

            result.put("code", "2000");

        }
        return result;
    }

    /**
     * Runs a system relation. It narrows relation fields to the condition's sub table and records
     * whether the condition uses a sub-table field and how that field maps. It then fetches rows
     * with getSysRelationData and hands them, with that context, to
     * dealfillOrCleanSysRelationData. getSysRelationData repeats the narrowing and the show-list
     * reset, and the second pass finds nothing more to remove. Failures from the fetch or the
     * fill-back are logged and not rethrown.
     */
    private void dealSysRelationDataByMagic(Map<String, Object> params,
            FormRelationshipMapBean formRelationshipMapBean,
            MagicReflectionRelationPO relation,
            Set<String> fillBackFields, Long serviceId)
            throws BusinessException {
        // Start time for the elapsed-time log at the end.
        long t = System.currentTimeMillis();

        String selectedField = String.valueOf(formRelationshipMapBean.getConditionFormulaId());

        String point = formRelationshipMapBean.getRelationshipBean().getId() + "_"
                + selectedField;
        if (relation == null) {
            LOGGER.warn("魔方执行系统关联时 无法找到配置信息  触发点为 " + point + "， 可能已被删除");
            return;
        }

        long sourceFormId = formRelationshipMapBean.getRelationshipBean()
                .getSourceFormId();
        params.put("fromFormId", sourceFormId);
        FormBean fromFormBean = getCap4FormCacheManager().getForm(sourceFormId);

        boolean conditionHasSon = false;
        long formRecordId = ParamUtil.getLong(params, "formRecordId", 0L);
        Map<String, String> relationFieldMap = formRelationshipMapBean
                .getFormRelationFieldMap();
        List<SimpleObjectBean> toShowFieldList = new ArrayList<SimpleObjectBean>();
        FormFormulaBean formFormulaBean = formRelationshipMapBean.getConditionFormula();
        FormDataMasterBean formCacheDataMasterBean = (FormDataMasterBean) params
                .get("formCacheDataMasterBean");
        if (formCacheDataMasterBean == null) {
            return;
        }
        Map<String, String> contionFieldMap = FormUtil
                .getRelationFormulaFieldMap(formFormulaBean);
        Map<String, String> sonTableFieldContionfieldMap = new HashMap<String, String>();

        String fromSonTableName = "";

        String subTableName = null;

        // Only the first sub-table condition field is recorded. Its table becomes both the source
        // sub table name and the table kept in relationFieldMap, and its source-to-target mapping
        // is the only entry in sonTableFieldContionfieldMap.
        for (Entry<String, String> entry : contionFieldMap.entrySet()) {
            String fieldName = entry.getKey();
            FormFieldBean formFieldBean = fromFormBean.getFieldBeanByName(fieldName);
            if (!formFieldBean.isSubField()) {
                continue;
            }
            conditionHasSon = true;
            fromSonTableName = formFieldBean.getOwnerTableName();
            subTableName = formFieldBean.getOwnerTableName();
            sonTableFieldContionfieldMap.put(formFieldBean.getName(), entry.getValue());
            break;
        }

        if (subTableName != null) {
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

        // These extra-map entries are created here before the fetch, the same way
        // getSysRelationData creates them.
        Map<String, Object> sysRelationCacheData = (Map<String, Object>) formCacheDataMasterBean
                .getExtraMap().get("sysRelationCacheData");
        if (sysRelationCacheData == null) {
            sysRelationCacheData = new HashMap<String, Object>();
            formCacheDataMasterBean.getExtraMap().put("sysRelationCacheData",
                    sysRelationCacheData);
        }

        Set<String> fillBackSubFields = (Set<String>) formCacheDataMasterBean
                .getExtraMap().get("fillBackSubFields");
        if (fillBackSubFields == null) {
            fillBackSubFields = new HashSet<String>();
            formCacheDataMasterBean.getExtraMap().put("fillBackSubFields",
                    fillBackSubFields);
        }

        formRelationshipMapBean.setShowFieldList(toShowFieldList);

        try {
			// relationFieldMap, fillBackFields and the sub-table details computed above decide how
			// the fetched rows are written back or cleared.
			List<Map<String, Object>> relationDatas = getSysRelationData(params, formRelationshipMapBean,relation,serviceId);
			super.getCap4FormRelationActionManager()
                    .dealfillOrCleanSysRelationData(relationDatas, fromFormBean,
                            formCacheDataMasterBean, relationFieldMap,
                            fillBackFields, conditionHasSon,
                            sonTableFieldContionfieldMap, fromSonTableName,
                            formRecordId);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        // Elapsed milliseconds are divided by 1000 with long division, so the log shows whole
        // seconds.
        LOGGER.info("time = " + (System.currentTimeMillis() - t) / 1000);
    }

    /**
     * 方法介绍: 触发
     * @param context
     * @param relation
     * @return
     */
    @Override
    public boolean trigger(FormTriggerActionContext context,
            MagicReflectionRelationPO relation,
            MagicInterfaceDefineEntity interfaceEntity, MagicServiceProviderPO provider) throws BusinessException {
        // Sender lists come from the trigger context, keyed by sender id. Any trigger other than
        // an update that has no senders is reported and returns false, while an update can proceed
        // without senders. A create runs once per sender; an update runs once with the last sender
        // key, or with the current user when there are none. Unknown service types are logged and
        // still return true.
        int serviceType = interfaceEntity.getServiceType();
        Map<Long, Map<String, List<FormDataSubBean>>> senderMap = FormTriggerUtil.getTriggerSenderList(context);
        
        if (senderMap.isEmpty() && MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getType() != serviceType) {
            saveFlowLog(context, ResourceUtil.getString("form.trigger.triggerSet.actions.error.sender.empty"));
            
            MagicHandleCAP3FormUtils.saveCheckErrMsg(context, ResourceUtil.getString("form.trigger.triggerSet.actions.error.sender.empty"),MagicPrivateUtils.getLogType(context.getActionBean()));
            return false;
        }
        // The service summary id is what load receives as serviceConfigId.
        MagicServiceSummary serviceSummary = getMagicServiceSummaryDao().loadServiceInfo(interfaceEntity.getBusinessId(), interfaceEntity.getVersionId());
        LOGGER.info("接口类型 " + serviceType);
        if (MagicEnums.BusinessMethodType.TRIGGER_CREATE.getType() == serviceType) {
            triggerCreate(context, senderMap, relation, interfaceEntity, serviceSummary);
        } else if (MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getType() == serviceType) {
            Long sender = AppContext.currentUserId();
            if (!senderMap.isEmpty()) {
                List<Long> senderList = new ArrayList<Long>(senderMap.keySet());

                // The last key in the sender map's key set is used, so which sender that is
                // depends on the map's own ordering.
                sender = senderList.get(senderList.size() - 1);
            }
            triggerUpdate(context, sender, relation, interfaceEntity, serviceSummary);
        } else {
            LOGGER.warn("未知类型  不执行触发  接口类型为" + serviceType);
        }
        return true;
    }

    /**
     * Only writes the message to the log; the context argument is not read.
     */
    private void saveFlowLog(FormTriggerActionContext context, String msg){
        LOGGER.info(msg);
    }

    /**
     * 方法介绍:创建操作
     *
     * @param context
     * @param senderMap
     * @param po
     * @param interfaceEntity
     * @param serviceSummary
     * @return
     * @throws BusinessException
     */
    private Map<String, Object> triggerCreate(FormTriggerActionContext context,
            Map<Long, Map<String, List<FormDataSubBean>>> senderMap,
            MagicReflectionRelationPO po,
            MagicInterfaceDefineEntity interfaceEntity,
            MagicServiceSummary serviceSummary) throws BusinessException {
        // Runs a create trigger. It checks the action, the mapping and the implementation,
        // collects the template and data-right settings, and then builds and sends one
        // FormDataItem per valid sender. Each early exit records an error message on the context,
        // except the missing-implementation exit, which is only logged. The returned map stays
        // empty on every path.
        Map<String, Object> result = new HashMap<String, Object>();
        FormTriggerActionBean action = context.getActionBean();
        if (action == null) {
            LOGGER.error("数据魔方 无法触发任务  原因 无法找到触发动作设置");
            MagicHandleCAP3FormUtils.saveCheckErrMsg(context, "数据魔方 无法触发任务  原因 无法找到触发动作设置",MagicPrivateUtils.getLogType(context.getActionBean()));
            return result;
        }
        LOGGER.info("数据魔方 开始触发 新建任务  " + action.getFormTriggerBean().getName());
        if (po == null) {
            LOGGER.error("数据魔方 无法触发任务  原因 无法找到映射配置");
            MagicHandleCAP3FormUtils.saveCheckErrMsg(context, "数据魔方 无法触发任务  原因 无法找到映射配置",MagicPrivateUtils.getLogType(context.getActionBean()));
            return result;
        }
        C00001000d59cda72a276820f27236daffdcdebd3 implementationClass = load(po,
                serviceSummary.getId(), true);
        if (implementationClass == null) {
            LOGGER.error("数据魔方 无法触发任务  原因 无法找到接口调用类 reflectionId  = " + po.getId());
            return result;
        }
        Map<String, Object> configInfo = new HashMap<String, Object>();
        // At least one of template or data right must be set, and each one present is passed to
        // the implementation in configInfo.
        Object template = action.getParam(FormTriggerBean.ActionParam.TemplateId
                .getKey());
        Object dataRight = action.getParam(FormTriggerBean.ActionParam.DataRight
                .getKey());

		if (template == null && dataRight == null) {
            LOGGER.error("没有设置模板或新建权限");
            MagicHandleCAP3FormUtils.saveCheckErrMsg(context, "没有设置模板或新建权限",MagicPrivateUtils.getLogType(context.getActionBean()));
			return result;
		}

		if (template != null) {
            configInfo.put("template", template);
        }
        if (dataRight != null) {
            configInfo.put("dataRight", dataRight);
        }

        long sourceFormId = action.getFormTriggerBean().getSourceFormId();
        FormBean sourceForm = getCap4FormCacheManager().getForm(sourceFormId);

        // One context is shared by all senders; it carries the reflection id, the source form name
        // and flow flag, the trigger context, and a copy of the error receivers.
        DataMagicContext magicContext = new DataMagicContext();
        magicContext.addExtAttr("reflectionId", po.getId());

        if (sourceForm != null) {
            magicContext.addExtAttr("fromName", sourceForm.getFormName());
            magicContext.addExtAttr("sourceFormName", sourceForm.getFormName());
            // sourceFormType is '1' for a flow form and '0' otherwise; these attributes are absent
            // when the source form is not in the cache.
            magicContext.addExtAttr("sourceFormType", sourceForm.isFlowForm() ? "1" : "0");
        }

        magicContext.addExtAttr("triggerContext", context);

        List<Long> errorReceivers = new ArrayList<Long>();
        errorReceivers.addAll(context.getErrorReceivers());


        magicContext.addExtAttr("errorReceivers", errorReceivers);
        LOGGER.info("开始触发 新建 reflectionId = " + po.getId() + " 实现类名为  "
                + implementationClass.getClass().getName());
        // Sender keys that are null, 0 or -1 are skipped.
        for (Entry<Long, Map<String, List<FormDataSubBean>>> entry : senderMap.entrySet()) {

            if (entry.getKey()==null ||
                    ((entry.getKey() != null) && (entry.getKey() == 0L || entry.getKey() == -1L))) {
                continue;
            }
            Long sender = entry.getKey();
            // 向上下文中添加当前用户
            FormTriggerUtil.addCurrentUser4TriggerAction(sender);

            // Each item records the sender as creator and the trigger's module id as source data
            // id.
            FormDataItem formData = new FormDataItem();
            formData.setCreateUserId(String.valueOf(sender));
            formData.setSourceDataId(context.getModuleId());
            Map<String, List<FormDataSubBean>> subMap = entry.getValue();
            // A null sub-data map makes compound4Create fall back to the current form's own sub
            // rows; otherwise the sender's rows are used for the tables the map lists.
            if (subMap == null) {
                constructFormData(magicContext, sourceForm, configInfo,
                        interfaceEntity.getName(AppContext.getLocale()),
                        implementationClass, formData, null);
                continue;
            }
            constructFormData(magicContext, sourceForm, configInfo,
                    interfaceEntity.getName(AppContext.getLocale()),
                    implementationClass, formData, subMap);
        }


        return result;
    }

    /**
     * Fills the item's master and sub-table maps through compound4Create and sends them to the
     * implementation's triggerCreate. Each result becomes a success or failure message that is
     * stored on the trigger context and, for flow forms, written to the process log. The maps are
     * attached to the item before filling, so compound4Create writes into maps the item already
     * holds. Any exception is wrapped in BusinessException.
     */
    private void constructFormData(DataMagicContext magicContext,
            FormBean sourceForm, Map<String, Object> configInfo,
            String interfaceEntityName,
            C00001000d59cda72a276820f27236daffdcdebd3 implementationClass,
            FormDataItem formData,
            Map<String, List<FormDataSubBean>> sourceSubDataMap)
            throws BusinessException {
        try{
            // The trigger context is read back from the attribute that triggerCreate set.
            FormTriggerActionContext context = (FormTriggerActionContext) magicContext
                    .getExtAttrs().get("triggerContext");
            FormTriggerActionBean actionBean = context.getActionBean();
            Map<String, Object> masterData = new HashMap<String, Object>();
            formData.setMasterData(masterData);
            Map<String, List<Map<String, Object>>> subTableDataList = new HashMap<String, List<Map<String, Object>>>();
            formData.setSubTableDataList(subTableDataList);

            compound4Create(context, masterData, subTableDataList, sourceSubDataMap);

            List<CreateResultData> triggerResult = implementationClass.triggerCreate(
                    magicContext, formData, configInfo);
            // A null result is only logged; nothing is recorded on the context.
            if (triggerResult == null) {
                LOGGER.warn("触发失败 返回接口为null ");
                return;
            }
            for (CreateResultData resultData : triggerResult) {
                Map<String, Object> map = new HashMap<String, Object>();
                ParamUtil.beanToMap(resultData, map, false);
                String msg = resultData.getMsg();
                String name = interfaceEntityName;
                // Only a success value of 1 counts as success; null or any other value reports
                // failure with the returned message.
                if (resultData.getSuccess() != null && 1 == resultData.getSuccess()) {
                    msg = "调用数据接口 《" + name + "》成功!";
                } else {
                    msg = "调用数据接口 《" + name + "》失败！原因：" + msg;
                }
                ProcessLogAction pla = ProcessLogAction.createFlow;

                // The log action and log type switch to their non-flow variants when the action's
                // triggerType equals Cap4CreateCap3UnFlow.
                Object triggerType = actionBean.getParam("triggerType");
                CapLogType type = CapLogType.MAGICCREATEFLOW;
                if (triggerType != null
                        && FormTriggerBean.TriggerType.Cap4CreateCap3UnFlow.getKey().equals(
                        triggerType.toString())) {
                    pla = ProcessLogAction.createUnFlow;
                    type = CapLogType.MAGICCREATEUNFLOW;
                }

                // Process-log entries are written only for flow source forms, against the process
                // of the collaboration summary found for the module id.
                if(sourceForm.isFlowForm()){
                    processLogManager.insertLog(
                            AppContext.getCurrentUser(),
                            Long.parseLong(FormTriggerUtil
                                    .getColSummaryByContent(context.getModuleId())
                                    .getProcessId()), 1L, pla, new String[] { msg });
                }
                MagicHandleCAP3FormUtils.saveCheckErrMsg(context, msg,type);
                LOGGER.info(msg);
            }

        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }
    /**
     *
     * 方法介绍:复合创建动作，是创建主表还是创建子表
     *
     * @param context
     * @param mainData
     * @param subData
     * @param sourceSubDataMap 为null 时取当前表单的从表数据
     */
    private void compound4Create(FormTriggerActionContext context,
            Map<String, Object> mainData,
            Map<String, List<Map<String, Object>>> subData,
            Map<String, List<FormDataSubBean>> sourceSubDataMap)
            throws NumberFormatException, BusinessException {


        // Builds create payloads from the action's fill-back settings, whose values read
        // 'table.field'. Master-table entries fill mainData by source field name, and every other
        // table produces one map per sub row with those fields and the row id as sourceDataId.
        // Without fill-back settings both maps stay empty. Example: with master table formmain_1,
        // the values 'formmain_1.field0001' and 'formson_2.field0005' give field0001 in mainData
        // and formson_2 rows holding field0005.
        FormTriggerActionBean fta = context.getActionBean();
        FormBean fromFormBean = context.getFormBean();// 当前表单
        FormDataMasterBean formDataBean = context.getMasterBean(); // 主表数据


        List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) fta
                .getParam(FormTriggerBean.ActionParam.FillBack.getKey());

        if (fillBackList != null) {

            Map<String, List<SimpleObjectBean>> convertedFillBackMap = new HashMap<String, List<SimpleObjectBean>>();
            // Entries are grouped by the table part of their value.
            for (SimpleObjectBean s : fillBackList) {
                String sourceTableName = s.getValue().split("[.]")[0];
                List<SimpleObjectBean> fieldList = convertedFillBackMap.get(sourceTableName);
                if (fieldList == null) {
                    fieldList = new ArrayList<SimpleObjectBean>();
                    convertedFillBackMap.put(sourceTableName, fieldList);
                }
                fieldList.add(s);
            }

            String masterTableName = fromFormBean.getMasterTableBean().getTableName();

            // 如果有主表字段的设置，需要向主表数据中复制
            List<SimpleObjectBean> fillBackMasterFields = convertedFillBackMap
                    .remove(masterTableName);

            // The master group was removed from the map above, so only sub-table groups remain for
            // the loop further down.
            if(Strings.isNotEmpty(fillBackMasterFields)){
                for (SimpleObjectBean field : fillBackMasterFields) {
                    String value = field.getValue();
                    String sFieldName = value.split("[.]")[1];
                    Object values = formDataBean.getFieldValue(sFieldName);

                    FormFieldBean fromFieldBean = fromFormBean
                            .getFieldBeanByName(sFieldName);

                    // Deal-option fields with the signet format are rewritten by
                    // replaceDealOptionSinget before being sent; other values pass through as
                    // read.
                    if ((values != null)
                            && (FormFieldUtil.getFormFieldCtrl(fromFieldBean.getInputType()) instanceof FormFieldFlowDealOption)
                            && (fromFieldBean
                            .getFormatType()
                            .contains(
                                    com.rentedex.cap4.form.util.Enums.FlowDealOptionsType.signet
                                            .getKey()))) {
                        // 签章格式的处理意见

                        values = FormUtil.replaceDealOptionSinget(String.valueOf(values));

                    }
                    mainData.put(sFieldName, values);
                }
            }


            // sourceDataId is set even when no master fields are configured.
            mainData.put("sourceDataId", formDataBean.getId());

            if (!convertedFillBackMap.isEmpty()) {
                // The master bean is cloned once, and only when sub-table groups exist.
                FormDataMasterBean cloneMasterBean = FormTriggerUtil.cloneNowMasterBean(context,
                        formDataBean);
                for (Entry<String, List<SimpleObjectBean>> entry : convertedFillBackMap.entrySet()) {
                    String sourceTableName = entry.getKey();

                    List<FormDataSubBean> subDataList;
                    // Sender rows are used when the sender map lists rows for that table;
                    // otherwise the cloned bean's rows are used.
                    if (sourceSubDataMap != null) {
                        List<FormDataSubBean> sourceSubDataList = sourceSubDataMap
                                .get(sourceTableName);
                        if (Strings.isNotEmpty(sourceSubDataList)) {
                            subDataList = sourceSubDataList;
                        } else {
                            subDataList = cloneMasterBean.getSubData(sourceTableName);
                        }
                    } else {
                        subDataList = cloneMasterBean.getSubData(sourceTableName);
                    }

                    List<SimpleObjectBean> fillBackSubFields = entry.getValue();
                    List<Map<String, Object>> valueMapList = new ArrayList<Map<String, Object>>();

                    for (FormDataSubBean subBean : subDataList) {

                        Map<String, Object> valueMap = new HashMap<String, Object>();

                        for (SimpleObjectBean sub : fillBackSubFields) {
                            String value = sub.getValue();

                            String sFieldName = value.split("[.]")[1];
                            FormFieldBean fromFieldBean = fromFormBean
                                    .getFieldBeanByName(sFieldName);

                            Object dataValue = subBean.getFieldValue(sFieldName);

                            if ((dataValue != null)
                                    && (FormFieldUtil.getFormFieldCtrl(fromFieldBean
                                    .getInputType()) instanceof FormFieldFlowDealOption)
                                    && (fromFieldBean
                                    .getFormatType()
                                    .contains(
                                            com.rentedex.cap4.form.util.Enums.FlowDealOptionsType.signet
                                                    .getKey()))) {
                                // 签章格式的处理意见
                                dataValue = FormUtil.replaceDealOptionSinget(String.valueOf(dataValue));

                            }

                            // Sub values are keyed by source field name, like the master values.
                            valueMap.put(sFieldName, dataValue);

                        }
                        valueMap.put("sourceDataId", subBean.getId());
                        valueMapList.add(valueMap);
                    }

                    subData.put(sourceTableName, valueMapList);

                }

            }
        }
    }

    @Override
    public boolean preTrigger(FormTriggerActionContext context,
                              MagicReflectionRelationPO relation,
                              MagicInterfaceDefineEntity interfaceEntity,
                              MagicServiceProviderPO provider) throws BusinessException {
        // Checks, before an update trigger, whether any target record is locked. Create and
        // unknown types, a missing mapping or implementation, no targets, and errors in the lock
        // check all return true. False means at least one target master id currently has a lock.
        int serviceType = interfaceEntity.getServiceType();


        LOGGER.info("接口类型 " + serviceType);
        boolean result = true;
        if (MagicEnums.BusinessMethodType.TRIGGER_CREATE.getType() == serviceType) {
            return result;
        } else if (MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getType() != serviceType) {
            LOGGER.warn("未知类型  不执行触发  接口类型为" + serviceType);
            return result;
        }

        if(relation == null){
            LOGGER.warn("数据魔方 无法触发任务  原因 无法找到映射配置  触发配置名称为 " + context.getTriggerBean().getName());
            return result;
        }

        MagicServiceSummary serviceSummary = getMagicServiceSummaryDao().loadServiceInfo(interfaceEntity.getBusinessId(), interfaceEntity.getVersionId());
        C00001000d59cda72a276820f27236daffdcdebd3 implementationClass = load(relation,
                serviceSummary.getId(), true);
        if (implementationClass == null) {
            LOGGER.warn("数据魔方 无法触发任务  原因 无法找到接口调用类 reflectionId  = " + relation.getId());
            return result;
        }

        // 获取目标数据
        Map<String, Object> dataInfoMap = getTargetDataMap(context, interfaceEntity,
                implementationClass, true);
        // getTargetDataMap runs with isPre set, and only the keys of its data map, the target
        // master ids, are used here.
        Map<Long, List<FeedBackResultData>> targetDataMap = dataInfoMap.get("data") == null ? null
                : (Map<Long, List<FeedBackResultData>>) dataInfoMap.get("data");
        if((targetDataMap==null || targetDataMap.isEmpty())){
            return result;
        }
        try {


            boolean hasLocked = false;
            Lock lock;
            // The loop stops at the first locked id.
            for (Entry<Long, List<FeedBackResultData>> data : targetDataMap.entrySet()) {
                long masterId = data.getKey();
                lock = getCap4FormManager().getLock(masterId);
                if (lock != null) {
                    hasLocked = true;
                    LOGGER.error("目标数据" + masterId +
                            "被锁，暂缓执行，等待锁释放");
                    break;
                }
            }
            if (hasLocked) {
                return false;
            }
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage(), e);
            return result;
        }

        return result;
    }

    private Map<String, Object> triggerUpdate(FormTriggerActionContext context,
                                              Long sender,
                                              MagicReflectionRelationPO po,
                                              MagicInterfaceDefineEntity interfaceEntity,
                                              MagicServiceSummary serviceSummary)
            throws BusinessException {
        // Runs an update trigger. It resolves the targets and refuses to run if any is locked;
        // otherwise it locks them all, updates each target through updateTargetData, and releases
        // the locks in finally. Errors after the target lookup are logged, not rethrown, and the
        // returned map stays empty on every path.
        Map<String, Object> result = new HashMap<String, Object>();
        FormTriggerActionBean action = context.getActionBean();
        if (action == null) {
            LOGGER.warn("数据魔方 无法触发任务  原因 无法找到触发动作设置");
            return result;
        }
        if(po == null){
            LOGGER.warn("数据魔方 无法触发任务  原因 无法找到映射配置  触发配置名称为 " + action.getFormTriggerBean().getName());
            return result;
        }
        C00001000d59cda72a276820f27236daffdcdebd3 implementationClass = load(po, serviceSummary.getId(),
                true);
        if (implementationClass == null) {
            LOGGER.warn("数据魔方 无法触发任务  原因 无法找到接口调用类 reflectionId  = " + po.getId());
            return result;
        }
        LOGGER.info("数据魔方 开始触发 更新任务  " + action.getFormTriggerBean().getName());
        LOGGER.info("开始触发 更新 reflectionId = " + po.getId() + " 实现类名为  "
                + implementationClass.getClass().getName());

        FormTriggerUtil.addCurrentUser4TriggerAction(sender);

        // 获取目标数据
        Map<String, Object> dataInfoMap = getTargetDataMap(context, interfaceEntity,
                implementationClass, false);
        // Targets come back grouped by target master id, and each inner key names the matching
        // source row as table.id.
        String sourceSubTableName = dataInfoMap.get("sourceSubTableName") == null ? ""
                : String.valueOf(dataInfoMap.get("sourceSubTableName"));
        Map<Long /* 目标表单的数据id */, Map<String, FeedBackResultData> /*
                                                 * key 是 sourceTableName.subDataId ,如果是主表
                                                 * ，tableName.masterId
                                                 */> targetDataMap = dataInfoMap.get("data") == null ? null
                : (Map<Long, Map<String, FeedBackResultData>>) dataInfoMap.get("data");
        if ((targetDataMap == null)||targetDataMap.isEmpty()) {
            return result;
        }
        // lockFlag becomes true only after every target is locked, and only then does the finally
        // block unlock.
        boolean lockFlag = false;
        Set<Long> allTargetDataSet = new HashSet<Long>();
        try {

            boolean hasLocked = false;
            Lock lock;
            // A single locked target aborts the whole update before any lock is taken.
            for (Long masterId : targetDataMap.keySet()) {
                lock = getCap4FormManager().getLock(masterId);
                if (lock != null) {
                    hasLocked = true;
                    LOGGER.error("目标数据" + masterId + "被锁，暂缓执行，等待锁释放");
                    break;
                }
                allTargetDataSet.add(masterId);
            }

            if (hasLocked) {
                return result;
            }

            // 加锁等锁
            for (Long d : allTargetDataSet) {
                // checkAndLockData waits until each lock is obtained, so a lock taken by someone
                // else after the check above delays the update rather than aborting it.
                checkAndLockData(d);
            }
            lockFlag = true;
            FormDataMasterBean formDataBean = context.getMasterBean(); // 主表数据

            // Updates read source values from a clone of the master bean, not from the live bean.
            FormDataMasterBean cloneMasterBean = FormTriggerUtil.cloneNowMasterBean(context,
                    formDataBean);
            // Maps service attributes to field beans for the update method; this map is passed on
            // as fieldLimit.
            Map<String,FormFieldBean> convertAttrLimitToFieldBean = MagicPrivateUtils.getAttributeToFormFields(interfaceEntity,MagicEnums.BusinessMethodType.TRIGGER_UPDATE.getType()) ;

            for (Entry<Long, Map<String, FeedBackResultData>> data : targetDataMap
                    .entrySet()) {

                Map<String, FeedBackResultData> targetDataMapper = data.getValue();

                updateTargetData(context, data.getKey(), targetDataMapper, implementationClass,
                        cloneMasterBean, convertAttrLimitToFieldBean,interfaceEntity);
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            if (lockFlag && !allTargetDataSet.isEmpty()) {
                // 计算任务完成，解锁目标数据集合
                for (Long d : allTargetDataSet) {

                    // Unlocking happens even when an update fails, provided that locking
                    // completed.
                    lockManager.unlock(d);
                    LOGGER.info("用户 " + AppContext.currentUserId()
                            + " 对目标数据释放锁：数据id " + d);

                }
            }
        }
        return result;
    }

    /**
     *
     * 方法介绍:回写处理
     *
     * @param context
     * @param interfaceEntity
     * @param implementationClass
     * @return
     */
    private Map<String, Object> getTargetDataMap(FormTriggerActionContext context,
            MagicInterfaceDefineEntity interfaceEntity,
            C00001000d59cda72a276820f27236daffdcdebd3 implementationClass, boolean isPre)
            throws BusinessException {
        /*
         * key = 目标数据ID(根据魔方接口返回节点【id属性】来去重处理) value = （key = sub数据ID.表名, value =
         * 数据)
         */
        Map<String, Object> dataInfoMap = new HashMap<String, Object>();
        // Finds target records for an update trigger. The interface's ext1 JSON lists fill-back
        // and formula fields, which together form the de-duplicated field list to query. Each
        // relation condition maps a target field to a source field: master sources give fixed
        // values, and sub-table sources must all come from one table. A null ext1, conditions on
        // two sub tables, or an empty condition value return a map without 'data'; otherwise
        // 'data' and 'sourceSubTableName' are set. Any error is wrapped in BusinessException.
        try {

            String exit1 = interfaceEntity.getExt1();
            if (exit1 == null) {
                return dataInfoMap;
            }

            List<String> resultFieldList = new ArrayList<String>();
            Set<String> resultFields = new HashSet<String>();
            Map<String, Object> ext = (Map<String, Object>) JSONUtil.parseJSONString(exit1,
                    Map.class);
            List<Object> results = (List<Object>) ext.get("fillback");
            if (Strings.isNotEmpty(results)) {
                for (Object temp : results) {
                    resultFields.add(temp.toString());
                }
            }
            List<Object> formulaFields = (List<Object>) ext.get("allFormulaFields");
            if (Strings.isNotEmpty(formulaFields)) {
                for (Object temp : formulaFields) {
                    resultFields.add(temp.toString());
                }
            }
            // The HashSet removes duplicates, so the order of fields in the query list is not
            // defined.
            resultFieldList.addAll(resultFields);

            FormBean fromFormBean = context.getFormBean(); // 当前表单
            FormDataMasterBean formDataBean = context.getMasterBean(); // 主表数据

            String sourceSubTableName = null;
            Map<String, Object> mainConditions = new HashMap<String, Object>();
            Map<String, String> subDataConditionMap = new HashMap<String, String>();

            Map<String, String> conditionMap = context.getActionBean()
                    .getRelationConditionMap();
            List<Object> dataValue;
            for (Entry<String, String> entity : conditionMap.entrySet()) {
                String tFieldName = entity.getKey();
                String sFieldName = entity.getValue();

                FormFieldBean sFieldBean = fromFormBean.getFieldBeanByName(sFieldName);
                // Sub-table conditions from a second, different table stop the lookup entirely.
                if (!sFieldBean.isMasterField()) {
                    if (Strings.isNotBlank(sourceSubTableName)
                            && !sourceSubTableName.equals(sFieldBean.getOwnerTableName())) {
                        LOGGER.error("回写条件中存在两个以上的重复表字段");
                        // 条件字段来自不同的重复表时不执行
                        return dataInfoMap;
                    }

                    sourceSubTableName = sFieldBean.getOwnerTableName();

                    // The whole column is checked only for emptiness here; row values are read per
                    // row later.
                    dataValue = formDataBean.getDataList(sFieldName);
                    if (dataValue == null || dataValue.isEmpty()) {
                        LOGGER.error("条件" + sFieldName + "值为空，不执行数据查找！");
                        return dataInfoMap;
                    }
                    subDataConditionMap.put(tFieldName, sFieldName);

                } else {
                    Object dataValue1 = formDataBean.getFieldValue(sFieldName);

                    if (dataValue1 == null) {
                        LOGGER.error("条件" + sFieldName + "值为空，不执行数据查找！");
                        return dataInfoMap;
                    }
                    mainConditions.put(tFieldName, dataValue1);
                }
            }

            dataInfoMap.put("sourceSubTableName", sourceSubTableName);
            DataMagicContext magicContext = new DataMagicContext();
            Map<String, Object> conditions = new HashMap<String, Object>();
            conditions.putAll(mainConditions);
            Map<Long, Map<String, FeedBackResultData>> dataMap = new LinkedHashMap<Long, Map<String, FeedBackResultData>>();
            dataInfoMap.put("data", dataMap);
            // With a sub-table condition, the sub rows are filtered by the trigger's row and time
            // conditions and queried one at a time; without one, a single query runs with the
            // master conditions.
            if (sourceSubTableName != null) {

                List<FormDataSubBean> subDataList = formDataBean
                        .getSubData(sourceSubTableName);
                if (Strings.isNotEmpty(subDataList)) {
                    List<FormDataSubBean> sublist = FormTriggerUtil
                            .filterSubBeansByFilterAndTimeCondition(context, subDataList,
                                    sourceSubTableName, context.getConditionSubTableName());
                    LOGGER.info(sourceSubTableName + " 数据条数为  " + sublist.size());

                    for (FormDataSubBean sub : sublist) {

                        // conditions is shared across rows: each row overwrites the sub-table keys
                        // while the master keys stay, so every query sees the master values plus
                        // the current row's values.
                        for (Entry<String, String> condition : subDataConditionMap
                                .entrySet()) {
                            conditions.put(condition.getKey(),
                                    sub.getFieldValue(condition.getValue()));
                        }

                        List<FeedBackResultData> condition = implementationClass.query(
                                magicContext, resultFieldList, conditions);

                        // A row with no match sends a no-match warning and is skipped; the
                        // remaining rows still run.
                        if (Strings.isEmpty(condition)) {
                            MagicHandleCAP3FormUtils.sendNoMatchDataWarn(context, sub, isPre);
                            continue;
                        }
                        // Matches are grouped by target id in insertion order, and the inner key
                        // 'table.subId' records which source row matched. Example: in table T,
                        // rows 11 and 12 both matching target 7 give {7: {'T.11': r1, 'T.12':
                        // r2}}.
                        for (FeedBackResultData ff : condition) {
                            Map<String, FeedBackResultData> exists = dataMap.get(ff.getDataId());
                            if (exists == null) {
                                exists = new LinkedHashMap<String, FeedBackResultData>();
                                dataMap.put(ff.getDataId(), exists);
                            }
                            exists.put(
                                    sub.getFormTable().getTableName() + "." + sub.getId(),
                                    ff);
                        }
                    }

                }
                return dataInfoMap;
            } else {
                List<FeedBackResultData> condition = implementationClass.query(
                        magicContext, resultFieldList, conditions);
                if (Strings.isEmpty(condition)) {
                    MagicHandleCAP3FormUtils.sendNoMatchDataWarn(context, null, isPre);
                    return dataInfoMap;
                }

                // Without a sub-table condition, every match is keyed by the master table name and
                // the master id.
                for (FeedBackResultData ff : condition) {
                    Map<String, FeedBackResultData> exists = dataMap.get(ff.getDataId());
                    if (exists == null) {
                        exists = new LinkedHashMap<String, FeedBackResultData>();
                        dataMap.put(ff.getDataId(), exists);
                    }
                    exists.put(formDataBean.getFormTable().getTableName() + "."
                            + formDataBean.getId(), ff);

                }
                return dataInfoMap;
            }
        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }


    /**
     * 检查数据是否可以被加锁，如果被加锁等待加锁
     * @param id
     * @throws BusinessException
     * @throws SQLException
     */
    private void checkAndLockData(Long id)
                                   throws BusinessException, SQLException {
        // Retries the lock for the current user until it succeeds, sleeping 60 seconds between
        // attempts, with no upper bound on the wait. An interrupt during the sleep is logged, and
        // the loop keeps trying.
        boolean label = true;
        while (label) {
            boolean result = lockManager.lock(AppContext.currentUserId(), id);
            if (!result) {
                LOGGER.info("目标数据" + id + "被锁，暂缓执行，等待锁释放");
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    LOGGER.error("线程休眠异常", e);
                }
            } else {
                label = false;
                LOGGER.info("用户 " + AppContext.currentUserId() + " 对目标数据加锁：数据id " + id);
            }

        }
    }

    private Map<String, String> updateTargetData(FormTriggerActionContext context,
            Long targetDataId,
            Map<String, FeedBackResultData> results,
            C00001000d59cda72a276820f27236daffdcdebd3 implementationClass,
            FormDataMasterBean formDataBean,
            Map<String,FormFieldBean> fieldLimit,
            MagicInterfaceDefineEntity entitys) throws BusinessException {
        // Sends one update for a single target. Every matched source row in results adds to the
        // same mainData and subData maps through compound4Update, so later rows overwrite master
        // values and append sub rows; triggerUpdate is then called once. Each distinct result
        // message is written to the process log for flow forms. Errors are logged and swallowed,
        // and the return value is always an empty map.
        if (results == null || results.isEmpty()) {
            return Collections.emptyMap();
        }
        try {
            FormTriggerActionBean actionBean = context.getActionBean();
            Map<String, Object> configItem = new HashMap<String, Object>();

            Object templateId = actionBean.getParam(FormTriggerBean.ActionParam.TemplateId
                    .getKey());
            if (templateId != null) {
                configItem.put("template", templateId);
            }

            // newline is '1' when the action asks to add slave rows, the same flag that selects
            // compound4Update's new-row branch.
            configItem.put("newline", (actionBean.needAddSlaveRow()?"1":"0"));
            configItem.put("fromDataId", formDataBean.getId());

            Map<String, Object> mainData = new HashMap<String, Object>();
            Map<String, List<Map<String, Object>>> subData = new HashMap<String, List<Map<String, Object>>>();
            DataMagicContext magicContext = new DataMagicContext();

            Set<String> msgSet = new HashSet<String>();
            String name = entitys.getName(AppContext.getLocale());
            for (Entry<String, FeedBackResultData> entry : results.entrySet()) {

                // Result keys have the form 'table.id': 'formson_3.42' names sub row 42 of
                // formson_3, while a key naming the master table leaves sourceSubBean null.
                String[] sourceIds = entry.getKey().split("[.]");

                FormDataSubBean sourceSubBean = null;
                if (!formDataBean.getFormTable().getTableName().equals(sourceIds[0])) {

                    sourceSubBean = formDataBean.getFormDataSubBeanById(sourceIds[0],
                            Long.parseLong(sourceIds[1]));

                }

                compound4Update(context, mainData, subData, entry.getValue(), formDataBean,
                        sourceSubBean, entitys, fieldLimit);

            }

            magicContext.addExtAttr("triggerContext", context);

            FormDataItem updateData = new FormDataItem();
            // The update is attributed to the current user, and sourceDataId carries the target
            // master id.
            updateData.setCreateUserId(String.valueOf(AppContext.currentUserId()));
            updateData.setMasterData(mainData);
            updateData.setSubTableDataList(subData);
            updateData.setSourceDataId(targetDataId);

            List<UpdateResultData> resultsData = implementationClass.triggerUpdate(
                    magicContext, updateData, configItem);

            for (UpdateResultData crd : resultsData) {
                String msg = crd.getMsg();
                // A success value of 1 appends the returned message in brackets; any other value
                // turns it into the failure reason.
                if (crd.getSuccess() != null && 1 == crd.getSuccess()) {
                    msg = "调用数据接口 《" + name + "》成功! [" + msg + "]";
                } else {
                    msg = "调用数据接口 《" + name + "》失败！原因：" + msg;
                }
                msgSet.add(msg);
            }
            if (context.getFormBean().isFlowForm()) {

                // The set collapses identical messages, so repeated results are logged only once.
                for (String msg : msgSet) {
                    ProcessLogAction pla = ProcessLogAction.updateData;
                    processLogManager.insertLog(
                            AppContext.getCurrentUser(),
                            Long.parseLong(FormTriggerUtil
                                    .getColSummaryByContent(context.getModuleId())
                                    .getProcessId()), 1L, pla, new String[] { msg });
                }
            }
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage(), e);
        }
        return Collections.emptyMap();

    }

    private void compound4Update(FormTriggerActionContext context,
            Map<String, Object> mainData,
            Map<String, List<Map<String, Object>>> subData,
            FeedBackResultData resultData,
            FormDataMasterBean formDataBean,
            FormDataSubBean sourceSubBean,
            MagicInterfaceDefineEntity entitys,
            Map<String,FormFieldBean> fieldLimit) throws BusinessException {
        // Turns one query result into update data. Fill-back entries hold
        // 'targetTable.targetField' as name and 'sourceTable.sourceField' as value. Master target
        // fields returned by the service get their value from copyMasterValue, or keep the
        // service's own value when no copy applies. Sub tables either gain new rows built from
        // source data, when the action adds slave rows, or get one map per returned target row.
        FormTriggerActionBean actionBean = context.getActionBean();

        FormBean fromFormBean = context.getFormBean();// 当前表单


        FieldValueData valueData;
        Map<String, FieldValueData> targetMasterData = resultData.getMasterData(); // 对面业务系统的主表数据
        if (targetMasterData == null) {
            targetMasterData = new HashMap<String, FieldValueData>();
        }
        Map<String, List<Map<String, FieldValueData>>> targetSubTableData = resultData
                .getSubTableDataList(); // 对面的子表数据
        if (targetSubTableData == null) {
            targetSubTableData = new HashMap<String, List<Map<String, FieldValueData>>>();
        }

        String key;

        // Table name mapping for this interface method; it is handed on to copyMasterValue.
        Map<String ,String > tableMapping = MagicHandleFormUtils.getFormTableMapping(entitys.getBusinessId(),entitys.getVersionId(),entitys.getMethodName(),true) ;

        // Source values for formulas, keyed by prefixed and plain field names, are built once per
        // result.
        Map<String,Object> allDataMap = getAllSourceDataMap(context.getFormBean(),formDataBean,sourceSubBean);


        List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) actionBean
                .getParam(FormTriggerBean.ActionParam.FillBack.getKey());

        if (Strings.isNotEmpty(fillBackList)) {
            Map<String, SimpleObjectBean> convertFillBack = new HashMap<String, SimpleObjectBean>();
            Map<String, Map<String, List<SimpleObjectBean>>> subFields = new HashMap<String, Map<String, List<SimpleObjectBean>>>();

            for (SimpleObjectBean objectBean : fillBackList) {
                String name = objectBean.getName();
                String value = objectBean.getValue();
                String[] nameArray = name.split("[.]");
                String[] valueArray = value.split("[.]");

                // convertFillBack is keyed by target field name alone, so same-named fields in
                // different target tables keep only the last entry. subFields groups entries by
                // target table and then by source table, in a TreeMap sorted by source table name.
                // Example: name 'formson_9.field0002' with value 'formmain_1.field0001' lands in
                // convertFillBack['field0002'] and in subFields['formson_9']['formmain_1'].
                convertFillBack.put(nameArray[1], objectBean);
                Map<String, List<SimpleObjectBean>> temp = subFields.get(nameArray[0]);
                if (temp == null) {
                    temp = new TreeMap<String, List<SimpleObjectBean>>();
                    subFields.put(nameArray[0], temp);
                }

                List<SimpleObjectBean> subFill = temp.get(valueArray[0]);
                if (subFill == null) {
                    subFill = new ArrayList<SimpleObjectBean>();
                    temp.put(valueArray[0], subFill);
                }
                subFill.add(objectBean);
            }
            // 回写主表数据
            for (Entry<String, FieldValueData> targetMasterEntity : targetMasterData
                    .entrySet()) {

                key = targetMasterEntity.getKey();
                valueData = targetMasterEntity.getValue();
                // Only returned master fields that have a fill-back entry are written.
                SimpleObjectBean object = convertFillBack.get(key);
                if(valueData == null||object==null){
                    continue;
                }
                Map<String,Object> resultMap = copyMasterValue(fromFormBean,formDataBean,object,valueData,resultData,allDataMap ,sourceSubBean,tableMapping,fieldLimit,null,null);
                boolean needCopyValue = (Boolean) resultMap.get("needCopyValue");
                // When no copy applies, the target's returned value is written back unchanged.
                if (!needCopyValue) {
                    mainData.put(key, valueData.getValue());
                    continue;
                }
                mainData.put(key, resultMap.get("result"));

            }
            // 回写 子表数据
            if (actionBean.needAddSlaveRow()) {
                // New-row mode. subFields also holds groups whose target is the master table, and
                // they are processed here like any other table key.
                for (Entry<String, Map<String, List<SimpleObjectBean>>> subMap : subFields
                        .entrySet()) {

                    key = subMap.getKey();
                    // Rows accumulate in subData across results for the same target, because
                    // updateTargetData shares the map between calls.
                    List<Map<String, Object>> fillBackSubData = subData.get(key);
                    if (fillBackSubData == null) {
                        fillBackSubData = new LinkedList<Map<String, Object>>();
                        subData.put(key, fillBackSubData);
                    }




                    Map<String, List<SimpleObjectBean>> config = subMap.getValue();
                    Map<String, Object> main2sub = new HashMap<String, Object>();
                    // hasSub2Sub records whether a sub-table source produced a row; if none did,
                    // the master-sourced values form one row on their own.
                    boolean hasSub2Sub = false;
                    for (Entry<String, List<SimpleObjectBean>> s : config.entrySet()) {
                        String sourceSubTableName = s.getKey();


                        List<SimpleObjectBean> fill = s.getValue();

                        // 主表数据写到子表上的数据设置
                        FormTableBean tableBean = fromFormBean
                                .getTableByTableName(sourceSubTableName);
                        // An empty group, or a source table the form does not know, stops the walk
                        // over the remaining source tables of this target table.
                        if (fill == null || fill.isEmpty() || tableBean == null) {
                            break;
                        }
                        // Master-source values are checked against the entry's row condition on
                        // the master data only, and are collected into main2sub keyed by target
                        // field.
                        if (tableBean.isMainTable()) {
                            // 直接在主表上的从表取数据
                            for (SimpleObjectBean temp : fill) {

                                String name = temp.getValue().split("[.]")[1];
                                FormFieldBean fromFieldBean = fromFormBean
                                        .getFieldBeanByName(name);

                                Object v = formDataBean.getFieldValue(name);
                                FormFormulaBean rowCondition = null;
                                // The row condition id in display is resolved from the entry's
                                // extra attribute, or loaded from the form cache when it is not
                                // cached there.
                                if(Strings.isNotEmpty(temp.getDisplay())){
                                    rowCondition = (FormFormulaBean) temp.getExtraAttr(temp.getDisplay());
                                    if(rowCondition==null){
                                        rowCondition = getCap4FormCacheManager().loadFormFormulaBean(fromFormBean,Long.valueOf(temp.getDisplay()));
                                    }
                                }
								if (!FormTriggerUtil.isMatchRowCondition(fromFormBean,
										formDataBean, null, rowCondition)) {
									continue;
								}


                                if ((v != null)
                                        && (fromFieldBean!=null)
                                        && (FormFieldUtil.getFormFieldCtrl(fromFieldBean
                                                .getInputType()) instanceof FormFieldFlowDealOption)
                                        && (fromFieldBean
                                                .getFormatType()
                                                .contains(com.rentedex.cap4.form.util.Enums.FlowDealOptionsType.signet
                                                        .getKey()))) {
                                    // 签章格式的处理意见
                                    v = FormUtil.replaceDealOptionSinget(String.valueOf(v));

                                }
                                main2sub.put(temp.getName().split("[.]")[1], v);
                            }
                        } else {

                            // A sub-table source builds a row only when the current result came
                            // from a sub row; master-sourced values are merged in last and
                            // override same-named fields.
                            if (sourceSubBean != null) {
                                Map<String, Object> data = new HashMap<String, Object>();
                                for (SimpleObjectBean temp : fill) {

                                    String name = temp.getValue().split("[.]")[1];
                                    FormFieldBean fromFieldBean = fromFormBean
                                            .getFieldBeanByName(name);

                                    FormFormulaBean rowCondition = null;
                                    if(Strings.isNotEmpty(temp.getDisplay())){
                                        rowCondition = (FormFormulaBean) temp.getExtraAttr(temp.getDisplay());
                                        if(rowCondition==null){
                                            rowCondition = getCap4FormCacheManager().loadFormFormulaBean(fromFormBean,Long.valueOf(temp.getDisplay()));
                                        }
                                    }
                                    Object v = sourceSubBean.getFieldValue(name);

									if (!FormTriggerUtil.isMatchRowCondition(fromFormBean,
											formDataBean, sourceSubBean, rowCondition)) {
										continue;
									}

                                    if (v != null
                                            && fromFieldBean!=null
                                            && FormFieldUtil.getFormFieldCtrl(fromFieldBean
                                                    .getInputType()) instanceof FormFieldFlowDealOption
                                            && fromFieldBean
                                                    .getFormatType()
                                                    .contains(com.rentedex.cap4.form.util.Enums.FlowDealOptionsType.signet
                                                            .getKey())) {
                                        // 签章格式的处理意见
                                        v = FormUtil.replaceDealOptionSinget(String.valueOf(v));

                                    }

                                    data.put(temp.getName().split("[.]")[1], v);
                                }
                                data.putAll(main2sub);

                                hasSub2Sub = true;
                                if (!data.isEmpty()) {
                                    fillBackSubData.add(data);
                                }
                            }
                        }
                    }

                    // Master-sourced values become a row on their own only when no sub-table
                    // source built one.
                    if (!hasSub2Sub && !main2sub.isEmpty()) {
                        fillBackSubData.add(main2sub);
                    }
                }

            } else {
                // Existing-row mode: each row returned by the service becomes one update map,
                // carrying the returned sub data id as sourceDataId and values from the fill-back
                // entries for that target table.
                List<Map<String, FieldValueData>> dataValue;
                for (Entry<String, List<Map<String, FieldValueData>>> targetSubEntity : targetSubTableData
                        .entrySet()) {


                    String tSubTableName = targetSubEntity.getKey();
                    dataValue = targetSubEntity.getValue();

                    if (dataValue == null) {
                        continue;
                    }

                    List<Map<String, Object>> fillBackSubData = subData.get(tSubTableName);

                    if (fillBackSubData == null) {
                        fillBackSubData = new LinkedList<Map<String, Object>>();
                        subData.put(tSubTableName, fillBackSubData);
                    }

                    Map<String, Object> data;
                    Map<String, FieldValueData> dataEntity;
                    for (Map<String, FieldValueData> dataEntity1 : dataValue) {

                        dataEntity = dataEntity1;

                        data = new HashMap<String, Object>();

                        for (Entry<String, FieldValueData> entity : dataEntity.entrySet()) {
                            data.put("sourceDataId", entity.getValue().getSubDataId());


                            // The entries come from every source table configured for this target
                            // table.
                            Map<String, List<SimpleObjectBean>> config = subFields
                                  .get(tSubTableName);

                            List<SimpleObjectBean> fill;
                            for (Entry<String, List<SimpleObjectBean>> s : config.entrySet()) {

                                fill = s.getValue();
                                if (fill == null || fill.isEmpty()) {
                                    break;
                                }
                                Map<String, Object> resultMap;

                                for (SimpleObjectBean temp : fill) {
                                    // The fill loop runs for each returned field of the row and
                                    // writes the same keys each time, so the row ends with the
                                    // values from the last pass. When no copy applies, the value
                                    // of the returned item currently being visited is used.
                                    resultMap = copyMasterValue(fromFormBean,formDataBean,temp,entity.getValue(),resultData,allDataMap ,sourceSubBean,tableMapping,fieldLimit,dataEntity,tSubTableName);
                                    boolean needCopyValue = (Boolean) resultMap.get("needCopyValue");
                                    if (!needCopyValue) {
                                        data.put(temp.getName().split("[.]")[1], entity.getValue().getValue());
                                        continue;
                                    }
                                    data.put(temp.getName().split("[.]")[1], resultMap.get("result"));
                                }
                            }
                        }

                        fillBackSubData.add(data);

                    }

                }
            }
        }

    }

    /**
     * 制作魔方运行环境所需的上下文格式
     *
     * @param masterData
     * @param targetSubTableData
     */
    private Map<String, Object> getAllTargetDataMap(
            Map<String, FieldValueData> masterData,
            Map<String, List<Map<String, FieldValueData>>> targetSubTableData,
            Map<String, String> tableMapping,
            Map<String, FormFieldBean> fieldLimit)
            throws BusinessException {
        // Builds formula parameters from the target side. Master values are keyed by the returned
        // field name, with the master table suffix and its underscore replaced by 'b' and dots
        // replaced by underscores. Sub values come from the first row of each target table and are
        // keyed by the mapped service table name, with the slave suffix replaced by 'b'. Values
        // pass through convertValue2GroovyParam with the matching field bean, and null sub items
        // become '0'. The 'b' prefix keeps these keys apart from the 'a' keys built from source
        // data.
        Map<String, Object> allDataMap = new HashMap<String, Object>();
        if(masterData != null){
            for (Entry<String, FieldValueData> en : masterData.entrySet()) {
                FieldValueData value = en.getValue();
                String shortTableName = value.getFieldName();
                if (shortTableName != null) {
                    shortTableName = shortTableName.replace(
                            com.rentedex.cap4.form.util.Enums.TableType.MASTER.getTableSufName() + "_",
                            "b");
                    FormFieldBean tempFfb = fieldLimit.get(en.getKey());
                    allDataMap.put(shortTableName.replace(".", "_"),
                            FormTriggerUtil.convertValue2GroovyParam(en
                                    .getValue().getValue(),tempFfb));
                }
            }
        }

        if (targetSubTableData != null && !targetSubTableData.isEmpty()) {
            for (Entry<String, List<Map<String, FieldValueData>>> sub : targetSubTableData
                    .entrySet()) {
                List<Map<String, FieldValueData>> subValue = sub.getValue();

                if (!subValue.isEmpty()) {
                    Map<String, FieldValueData> firstSubData = subValue.get(0);

                    for (Entry<String, FieldValueData> item : firstSubData.entrySet()) {
                        Object value = item.getValue() == null ? "0" : item
                                .getValue().getValue();
                        String serviceTableName = tableMapping.get(sub.getKey());
                        if (serviceTableName != null) {
                            serviceTableName = serviceTableName.replace(
                                    com.rentedex.cap4.form.util.Enums.TableType.SLAVE.getTableSufName() + "_", "b");
                            FormFieldBean tempFfb = fieldLimit.get(item.getKey());
                            allDataMap.put(serviceTableName + "_" + item.getKey(),
                                    FormTriggerUtil
                                            .convertValue2GroovyParam(value,tempFfb));

                        }
                    }
                }
            }
        }
        return allDataMap;

    }

    /**
     * 制作源数据环境所需的上下文格式
     * @param formBean
     * @param masterBean
     * @return
     */
    private Map<String,Object> getAllSourceDataMap(FormBean formBean,FormDataMasterBean masterBean,FormDataSubBean sourceSubBean)throws BusinessException {
        // Builds formula parameters from the source form. Each master value is stored under the
        // table name with the master suffix and its underscore replaced by 'a', plus '_' and the
        // field name, and again under the plain field name. Each sub table contributes one row,
        // sourceSubBean when it belongs to that table and otherwise the first row. Its values use
        // the same key scheme with the slave suffix, and plain keys written later replace earlier
        // ones.
        Map<String,Object> allDataMap =new HashMap<String,Object>() ;
        Map<String, Object> data = masterBean.getRowData();

        String tableName = formBean.getMasterTableBean().getTableName();
        String shortTableName = tableName.replace(
                com.rentedex.cap4.form.util.Enums.TableType.MASTER.getTableSufName() + "_",
                "a");
        for (Entry<String, Object> en : data.entrySet()) {
            FormFieldBean tempFfb = formBean.getFieldBeanByName(en.getKey());
            allDataMap.put(shortTableName + "_" + en.getKey(),FormTriggerUtil.convertValue2GroovyParam(en.getValue(),tempFfb));
            allDataMap.put(en.getKey(),allDataMap.get(shortTableName + "_" + en.getKey()));
        }
        List<FormTableBean> tableBeans = formBean.getSubTableBean();
        List<FormDataSubBean> subList ;
        FormDataSubBean tempData = null ;
        for(FormTableBean formTableBean : tableBeans){
            if(sourceSubBean!=null&&(sourceSubBean.getFormTable().getTableName().equals(formTableBean.getTableName()))){
                tempData = sourceSubBean ;
            }else{
                subList = masterBean.getSubData(formTableBean.getTableName());

                if(subList !=null && !subList.isEmpty()){
                    tempData = subList.get(0);
                }
            }
            if(tempData!=null){
                tableName = formTableBean.getTableName();

                shortTableName = tableName.replace(
                        com.rentedex.cap4.form.util.Enums.TableType.SLAVE.getTableSufName() + "_",
                        "a");
                for (Entry<String, Object> en : tempData.getRowData().entrySet()) {
                    FormFieldBean tempFfb = formBean.getFieldBeanByName(en.getKey());
                    allDataMap.put(shortTableName + "_" + en.getKey(),FormTriggerUtil.convertValue2GroovyParam(en.getValue(),tempFfb));
                    allDataMap.put(en.getKey(),allDataMap.get(shortTableName + "_" + en.getKey()));
                }
            }
        }
        return allDataMap ;
    }

    /**
     * Computes one fill-back value and reports in needCopyValue whether it should be used. Formula
     * entries evaluate the expression produced by convertFormula4Groovy over the source data,
     * while field entries read 'table.field' from the master data or from a chosen sub row. A
     * failed row condition, a blank or missing formula, or an unknown source field returns
     * needCopyValue false with no result.
     */
    @SuppressWarnings("unchecked")
    private Map<String ,Object> copyMasterValue(FormBean fromFormBean,FormDataMasterBean formDataBean,SimpleObjectBean objectBean,FieldValueData valueData,FeedBackResultData resultData,Map<String, Object> allDataMap,FormDataSubBean sourceSubBean,Map<String,String> tableMapping,Map<String, FormFieldBean> fieldLimit, Map<String, FieldValueData> targetSubData,String targetSubTableName) throws BusinessException{

        FormFormulaBean rowCondition = null;
        // The entry's display holds the id of its row condition formula; an empty display means
        // there is no row condition.
        if(Strings.isNotEmpty(objectBean.getDisplay())){
            rowCondition = (FormFormulaBean) objectBean.getExtraAttr(objectBean.getDisplay());
            if(rowCondition==null){
                rowCondition = getCap4FormCacheManager().loadFormFormulaBean(fromFormBean,Long.valueOf(objectBean.getDisplay()));
            }
        }


        Map<String,Object> resultMap = new HashMap<String,Object>() ;
        resultMap.put("needCopyValue", true);

        String value = objectBean.getValue();

        Object result;
        String type = objectBean.getType();
        // Field tokens are 'field' followed by at least four digits, such as field0003.
        Pattern pattern = Pattern.compile("(field\\d{4,})");

        if (FormTriggerBean.FillBackType.formula.getKey().equals(
                type)) {
            if(!FormTriggerUtil.isMatchRowCondition(fromFormBean,formDataBean, sourceSubBean, rowCondition)){
                resultMap.put("needCopyValue", false);
                return resultMap ;
            }
            // 公式
            if (Strings.isBlank(value)) {
                LOGGER.error("目标字段："
                        + value
                        + " 计算式为空，跳过此行！");
                resultMap.put("needCopyValue", false);
                return resultMap ;
            }

            FormFormulaBean formula = (FormFormulaBean) objectBean
                    .getExtraAttr(value);
            if (formula == null) {
                formula = getCap4FormCacheManager().loadFormFormulaBean(
                        fromFormBean, Long.valueOf(value));

            }
            if (formula == null) {
                LOGGER.error("目标字段："
                        + value
                        + " 计算式为空，跳过此行！");
                resultMap.put("needCopyValue", false);
                return resultMap ;
            }
            // Formula parameters start from all source values and are then overlaid with the
            // whole-column '_fun' values for fields used inside functions.
            Map<String,Object> targetGroovyParam = getFormulaGroovyParamMap(fromFormBean,formDataBean,formula,resultData,tableMapping) ;
            Map<String,Object> tempMap = new HashMap<String,Object>(allDataMap) ;
            // 公式函数中引用的字段取值覆盖到参数中
            tempMap.putAll(targetGroovyParam);

            String formulaExecuteStr = FormTriggerUtil.convertFormula4Groovy(formula,true);

            Matcher mach = pattern.matcher(formulaExecuteStr);
            Set<String> renamedFields = new HashSet<String>();

            // Each distinct field token is renamed once to its table-prefixed key, which matches
            // the keys in the parameter map: field0003 owned by formson_0015 becomes
            // a0015_field0003. The set matters because the new name still contains the token, so a
            // second rename would produce a0015_a0015_field0003.
            while (mach.find()) {
                String tempName = mach.group();
                if (!renamedFields.add(tempName)) {
                    continue;
                }

                FormFieldBean tempField = fromFormBean.getFieldBeanByName(tempName);

                String newName ;
                if (tempField.isMasterField()) {
                    newName = tempField.getOwnerTableName().replace("formmain_", "a")
                            + "_" + tempName;
                } else {

                    newName = tempField.getOwnerTableName().replace("formson_",
                            "a") + "_" + tempName;
                }

                formulaExecuteStr = formulaExecuteStr.replace(tempName,
                        newName);
            }
            LOGGER.info("表达式：" + formulaExecuteStr);
            // FormulaUtil.doResult evaluates the renamed expression against the parameter map, and
            // its result is returned as is.
            result = FormulaUtil.doResult(formulaExecuteStr,
                    tempMap);

        } else {
            // 字段回写
            String[] valueFrom = value.split("\\.");

            // 根据字段来获取对应的值

            FormTableBean fromTableBean = fromFormBean
                    .getTableByTableName(valueFrom[0]);
            // The source field is looked up on the table named before the dot in the entry's
            // value.
            FormFieldBean fromFieldBean = fromTableBean
                    .getFieldBeanByName(valueFrom[1]);
            if(fromFieldBean == null){
                LOGGER.error("源表单字段："
                        + valueFrom[0] + " 未找到其对应的formfieldbean，跳过此行！");
                resultMap.put("needCopyValue", false);
                return resultMap ;
            }
            // Master fields only need the row condition checked against the master data.
            if (fromFieldBean.isMasterField()) {
                if(!FormTriggerUtil.isMatchRowCondition(fromFormBean,formDataBean, null, rowCondition)){
                    resultMap.put("needCopyValue", false);
                    return resultMap ;
                }
                result = formDataBean.getFieldValue(fromFieldBean
                        .getName());
            } else {
                FormDataSubBean tempSubBean;
                // Sub fields are read from sourceSubBean when it belongs to the field's table, and
                // otherwise from the first row of that table; the row condition is checked against
                // the chosen row.
                if(sourceSubBean!=null){

                    if(sourceSubBean.getFormTable().getTableName().equals(fromFieldBean.getOwnerTableName())){
                        tempSubBean = sourceSubBean ;
                    }else{
                        tempSubBean = formDataBean.getSubData(fromTableBean.getTableName()).get(0);
                    }

                }else{
                    tempSubBean = formDataBean.getSubData(fromTableBean.getTableName()).get(0);
                }
                if(tempSubBean == null||!FormTriggerUtil.isMatchRowCondition(fromFormBean,formDataBean,tempSubBean,rowCondition)){
                    resultMap.put("needCopyValue", false);
                    return resultMap ;
                }
                result = tempSubBean.getFieldValue(fromFieldBean.getName());
            }

            // Deal-option fields with the signet format are rewritten before being returned.
            if (result != null
                    && FormFieldUtil
                            .getFormFieldCtrl(fromFieldBean.getInputType()) instanceof FormFieldFlowDealOption
                    && fromFieldBean.getFormatType().contains(
                            com.rentedex.cap4.form.util.Enums.FlowDealOptionsType.signet
                                    .getKey())) {
                // 签章格式的处理意见
                result = FormUtil.replaceDealOptionSinget(String.valueOf(result));

            }
        }
        resultMap.put("result",result);
        return resultMap ;
    }

    /**
     * Collects whole-column values for every data field used as an argument of a function in the
     * formula. Each is keyed as the table name with 'formmain_' or 'formson_' replaced by 'a',
     * then the field and '_fun': field0004 in formson_0015 gives a0015_field0004_fun. Only
     * function arguments are collected here, because plain field references are served by the
     * source data map.
     */
    private Map<String,Object> getFormulaGroovyParamMap(FormBean formBean,FormDataMasterBean masterBean,FormFormulaBean formulaBean,FeedBackResultData fbrd,Map<String,String> tableMapping) throws BusinessException{
        Map<String,Object> tempMap = new HashMap<String,Object>();
        for(FormFormulaBean.FormulaBaseBean formula:formulaBean.getFormulaBeanList()){

            if((Object) formula instanceof FormFormulaBean.FormulaFunctionBean){
                List<FormFormulaBean.FormulaBaseBean>list = ((FormFormulaBean.FormulaFunctionBean) (Object) formula).getList();
                for(FormFormulaBean.FormulaBaseBean funBean:list){
                    if(funBean instanceof FormFormulaBean.FormulaDataFieldBean){
                        String fieldStr = ((FormFormulaBean.FormulaDataFieldBean) funBean).getValue();
                        FormFieldBean fieldBean = formBean
                               .getFieldBeanByName(fieldStr);
                        String keyFieldStr;
                        if (fieldBean.isMasterField()) {
                            keyFieldStr = fieldBean.getOwnerTableName().replace("formmain_", "a")
                                   + "_" + fieldStr + "_fun";
                        } else {
                            keyFieldStr = fieldBean.getOwnerTableName().replace("formson_",
                                   "a") + "_" + fieldStr + "_fun";
                        }
                        tempMap.put(keyFieldStr,FormTriggerUtil.convertValue2GroovyParam(masterBean.getDataList(fieldStr), formBean.getFieldBeanByName(fieldStr)));

                    }
                }

            }
        }
        return tempMap ;
    }

    /**
     * Drops the cached implementations of every relation the DAO returns for this business id, so
     * the next load reloads them and, if their class is not found, compiles them again.
     */
    @Override
    public void removeCacheExecute(String businessId, String verionId) throws BusinessException {
        List<String> bList=new ArrayList<String>();
        bList.add(businessId);
        List<MagicReflectionRelationPO> relations =  super.getMagicReflectionRelationDao().getReflectionByBids(bList);
        for(MagicReflectionRelationPO r:relations){
            rentedexInvokeMapper.remove(r.getIdentifier());
        }
    }

    public void setProcessLogManager(ProcessLogManager processLogManager) {
        this.processLogManager = processLogManager;
    }

    public void setLockManager(LockManager lockManager) {
        this.lockManager = lockManager;
    }

    @Override
    public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
        return magicServiceSummaryDao;
    }

    @Override
    public void setMagicServiceSummaryDao(
            IMagicServiceSummaryDao magicServiceSummaryDao) {
        this.magicServiceSummaryDao = magicServiceSummaryDao;
    }

    public FormCacheManager getFormCacheManager() {
        return formCacheManager;
    }

    public void setFormCacheManager(FormCacheManager formCacheManager) {
        this.formCacheManager = formCacheManager;
    }

}
