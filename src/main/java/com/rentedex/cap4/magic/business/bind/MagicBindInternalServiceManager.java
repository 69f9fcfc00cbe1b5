/*
 * Binds form relationships and form triggers to internal services by building
 * MagicReflectionRelationPO records whose mapping config is a JSON list of MethodMappingConfig
 * trees. bindRelation gathers de-duplicated field names from the relationship's display fields,
 * relation fields and, for formula conditions, the condition fields, then builds one fixed
 * query-style mapping through incisionUserRelation4Mapping. bindTrigger picks create, update or
 * distribute from the callee's service type and builds the matching argument tree from the
 * action's fill-back settings. On the way it may save a companion query define or a separate
 * feed-back relation, and then it saves its own relation. The cache manager, DAOs and compiler
 * manager come in through the setters and must be set before either bind method runs.
 */
package com.rentedex.cap4.magic.business.bind;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.Enums;
import com.rentedex.cap4.form.util.FormUtil;
import com.rentedex.cap4.magic.compiler.IMagicCompilerManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.mapping.ArgumentMappingConfig;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;
import com.rentedex.datamagic.engine.domain.mapping.ReturnAttrMappingConfig;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;
import com.rentedex.datamagic.engine.utils.PrivateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.jgroups.util.UUID;

/**
 * 
 * <pre>
 * 内建服务流程绑定.
 * </pre>
 */
public class MagicBindInternalServiceManager implements IMagicBusinessBindService {
    
    /**
     * Form cache used by bindTrigger to load the trigger's source form; it is also handed to
     * MagicPrivateUtils when the update query mapping is built.
     */
    private CAP4FormCacheManager cap4FormCacheManager;
    
    /**
     * Persists the relation built by bindTrigger and the feed-back relation built by
     * setFeedBackM4Interface; bindRelation does not call it.
     */
    private IMagicReflectionRelationDao magicReflectionRelationDao;

    /**
     * Loads interface defines by business id, version id and method name; in the update case it
     * also saves a newly built query define when none is found.
     */
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;

    /**
     * log.
     */
    private static final Log LOGGER = CtpLogFactory.getLog(MagicBindInternalServiceManager.class);

    /**
     * 服务摘要持久层.
     */
    private IMagicServiceSummaryDao magicServiceSummaryDao;

    /**
     * 服务编译管理器.
     */
    private IMagicCompilerManager magicCompilerManager;

    /**
     * Reports the internal-business key from MagicEnums as the bind type of this implementation.
     */
    @Override
    public String getBindType() {
        return MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey();
    }


    /**
     * 关联关系绑定内部服务.
     * 
     * @param serviceSummary
     * @param shipBean
     * @param shipMapBean
     * @param entity
     * @param generate
     * @return
     * @throws BusinessException
     */
    @Override
    public MagicReflectionRelationPO bindRelation(MagicServiceSummary serviceSummary, FormRelationshipBean shipBean,
            FormRelationshipMapBean shipMapBean, MagicInterfaceDefineEntity entity, boolean generate)
            throws BusinessException {

        // 用于判定参数去重.
        Set<String> deWeight = new LinkedHashSet<String>();

        // The relation type picks one of three branches below, and each branch sets both
        // selectedField and the method mapping.
        int relationType = shipBean.getRelationType();
        // The source form id becomes the relation's formId.
        Long sourceId = shipBean.getSourceFormId();
        // The relationship id is the first half of the calling point,
        // "<shipBeanId>_<selectedField>".
        Long shipBeanId = shipBean.getId();

        // Display fields go into deWeight first, so they lead the order of the children under the
        // returned "data" mapping.
        List<SimpleObjectBean> showFieldList = shipMapBean.getShowFieldList();
        //显示列字段
        if (showFieldList != null && !showFieldList.isEmpty()) {
            for (SimpleObjectBean temp : showFieldList) {
                String name = temp.getName();
                // Qualified names keep only the part after the first dot: "t.f1" becomes "f1",
                // "a.b.c" becomes "b", and a plain "f1" stays as it is.
                if (name.contains(".")) {
                    name = name.split("[.]")[1];// 字段.
                }
                // The LinkedHashSet drops a name already added and keeps first-insertion order, so
                // a field that is both displayed and related gets a single data child.
                deWeight.add(name);
            }
        }

        // Every branch below overwrites this value, so the empty string never reaches the calling
        // point.
        String selectedField = "";
        
        //主体字段.
        Map<String, String> relationFieldMap = shipMapBean.getFormRelationFieldMap();
        // Only the map's values, not its keys, are added; they come after the display fields in
        // deWeight's order.
        for(Map.Entry<String, String> temp : relationFieldMap.entrySet()){
            String v = temp.getValue();
            deWeight.add(v);
        }

        MethodMappingConfig mc = null;
        // For a user-selected relation, the calling point suffix is the relationship's selected
        // field.
        if (relationType == FormRelationEnums.ViewSelectType.user.getKey()) {
            selectedField = shipMapBean.getSelectedField();
            mc = incisionUserRelation4Mapping(entity.getMethodName(), "getRelationDatas", deWeight);
        } else if (relationType == FormRelationEnums.ViewSelectType.auto_increase_row.getKey()) {
            selectedField = FormRelationEnums.ViewSelectType.auto_increase_row.name();
            mc = incisionUserRelation4Mapping(entity.getMethodName(), "getRelationDatas", deWeight);
        } else {
            selectedField = String.valueOf(shipMapBean.getConditionFormulaId());
            Map<String, String> condtionMap = FormUtil.getRelationFormulaFieldMap(shipMapBean.getConditionFormula());
            mc = incisionSysRelation4Mapping(entity.getMethodName(), "getRelationDatas", deWeight, condtionMap);
        }

        // The relation's own business and version ids come from MagicPrivateUtils, while the
        // callee ids point at the bound interface define.
        MagicReflectionRelationPO reflectionRelation = new MagicReflectionRelationPO();
        reflectionRelation.setVersionId(MagicPrivateUtils.getRentedexRelationVid());
        reflectionRelation.setBusinessId(MagicPrivateUtils.getRentedexRelationBid());
        reflectionRelation.setCalleeBusinessId(entity.getBusinessId());
        reflectionRelation.setCalleeVersionId(entity.getVersionId());
        reflectionRelation.setCreateDate(new Date());
        reflectionRelation.setDynamicInvokeToken("");
        reflectionRelation.setFormId(sourceId);
        reflectionRelation.setInvokeSort(0);
        reflectionRelation.setCallingType(entity.getServiceType());
        // The id is assigned before the mapping is serialized; setIdIfNew leaves an id that is
        // already set.
        reflectionRelation.setIdIfNew();
        //设置映射
        List<MethodMappingConfig> mmcs = new ArrayList<MethodMappingConfig>();
        // The single mapping is wrapped in a list so the stored JSON has the same list shape as
        // the trigger relations, which may hold two entries.
        mmcs.add(mc);
        reflectionRelation.setMappingConfig(JSONUtils.getJSonString(mmcs));
        reflectionRelation.setCallingPoint(shipBeanId + "_" + selectedField);
        // The identifier is the MD5 of a random UUID, so every call yields a new identifier even
        // for the same relationship.
        reflectionRelation.setIdentifier(PrivateUtils.generateMD5(UUID.randomUUID().toString()));

        // This method only compiles when asked and never saves the relation through the DAO; the
        // returned object is left for the caller.
        if (generate) {
            magicCompilerManager.generateByRelation(reflectionRelation);// 编译生成.
        }

        return reflectionRelation;
    }

    /**
     * 触发器绑定内建服务.
     * 
     * @param serviceSummary
     * @param triggerBean
     * @param actionBean
     * @param entity
     * @param generate
     * @return
     * @throws BusinessException
     */
    @Override
    public MagicReflectionRelationPO bindTrigger(MagicServiceSummary serviceSummary, FormTriggerBean triggerBean,
            FormTriggerActionBean actionBean, MagicInterfaceDefineEntity entity, boolean generate)
            throws BusinessException {
        // A missing define returns null before anything is loaded, built or saved.
        if (entity == null) {
            return null;
        }

        // 接口服务类型判断.
        int serviceType = entity.getServiceType();
        MagicEnums.BusinessMethodType st = MagicEnums.BusinessMethodType.valueOfType(serviceType);
        // A service type with no BusinessMethodType also returns null without side effects.
        if (st == null) {
            return null;
        }
        MethodMappingConfig methodMappingConfig = null;
        List<MethodMappingConfig> mmcs = new ArrayList<MethodMappingConfig>();
        // The source form is loaded once before the switch because the create, update and
        // distribute branches all map fields against it.
        FormBean sourceBean = cap4FormCacheManager.getForm(actionBean.getFormTriggerBean().getSourceFormId());
        
        switch (st) {
            case TRIGGER_CREATE: {// 触发新增.
                // Builds a "triggerCreate" mapping from the action's fill-back list; see
                // setCreateMapping4Interface.
                methodMappingConfig = setCreateMapping4Interface(serviceSummary, entity, sourceBean, actionBean);
                break;
            }
            case TRIGGER_UPDATE: {// 触发更新.
                methodMappingConfig = setUpdateMapping4Interface(entity, sourceBean, actionBean);
                // The companion query define is looked up under the method name "m" followed by
                // the MD5 of the callee's business id, within the same business and version.
                String queryMethodName = "m"
                        + PrivateUtils.generateMD5(entity.getBusinessId());
                MagicInterfaceDefineEntity queryEntity = magicInterfaceDefineDao.loadDefineById(entity.getBusinessId(),
                        entity.getVersionId(), queryMethodName);
                // On first use a query define is built and saved, so later update bindings for the
                // same business and version find it instead of creating another.
                if (queryEntity == null) {// 构建新的配置.
                    queryEntity = MagicPrivateUtils.setQueryInterfaceDefine(entity.getBusinessId(),
                            entity.getVersionId());
                    magicInterfaceDefineDao.saveDefine(queryEntity);
                }
                MethodMappingConfig queryMC = MagicPrivateUtils.setQueryMapping4Interface(entity, queryEntity,
                		actionBean, sourceBean, getCap4FormCacheManager());
                // The query mapping is added here and the update mapping after the switch, so the
                // stored list is [query, update] for this case.
                mmcs.add(queryMC);
                break;
            }
            case TRIGGER_DISTRIBUTE: {// 触发下发.
                methodMappingConfig = setCreateMapping4Interface(serviceSummary, entity, sourceBean, actionBean);

                // Reuses the create mapping tree and only replaces the "triggerCreate" standard
                // name that setCreateMapping4Interface set.
                methodMappingConfig.setStandardMethodName("triggerDistribute");
                // The callback method name is read from the "feedback_id" key of the define's ext1
                // JSON.
                Map<String, Object> ext = JSONUtil.parseJSONString(entity.getExt1(), Map.class);
                String feedBackName = ParamUtil.getString(ext, "feedback_id", "");

                // 获取回调方法.
                MagicInterfaceDefineEntity queryEntity = magicInterfaceDefineDao.loadDefineById(entity.getBusinessId(),
                        entity.getVersionId(), feedBackName);
                // When the callback define exists, setFeedBackM4Interface saves and compiles a
                // separate relation whatever the generate flag is, and its return value is not
                // used here.
                if (queryEntity != null) {
                    setFeedBackM4Interface(queryEntity, sourceBean, actionBean);
                }

                break;
            }
            // Other method types add no mapping, yet a relation with an empty mapping list is
            // still saved below.
            default:
                break;
        }

        if (methodMappingConfig != null) {
            mmcs.add(methodMappingConfig);
        }

        // Records the callee's business id, version id and method name on the action bean as three
        // params.
        actionBean.addParam("businessId", entity.getBusinessId());
        actionBean.addParam("versionId", entity.getVersionId());
        actionBean.addParam("methodName", entity.getMethodName());

        MagicReflectionRelationPO reflectionRelation = new MagicReflectionRelationPO();
        reflectionRelation.setVersionId(MagicPrivateUtils.getRentedexRelationVid());
        reflectionRelation.setBusinessId(MagicPrivateUtils.getRentedexRelationBid());
        reflectionRelation.setCalleeBusinessId(entity.getBusinessId());
        reflectionRelation.setCalleeVersionId(entity.getVersionId());
        // The calling point joins trigger id and action id, so trigger 5 with action 9 gives
        // "5_9"; setFeedBackM4Interface builds the same value for its relation.
        reflectionRelation
                .setCallingPoint(actionBean.getFormTriggerBean().getId() + "_" + actionBean.getId());
        reflectionRelation.setCreateDate(new Date());
        reflectionRelation.setDynamicInvokeToken("");
        // The form id comes from the trigger's source form, the same id used to load sourceBean.
        reflectionRelation.setFormId(actionBean.getFormTriggerBean().getSourceFormId());
        reflectionRelation.setInvokeSort(0);
        reflectionRelation.setIdIfNew();
        reflectionRelation.setMappingConfig(JSONUtils.getJSonString(mmcs));
        reflectionRelation.setCallingType(entity.getServiceType());
        reflectionRelation.setIdentifier(PrivateUtils.generateMD5(UUID.randomUUID().toString()));

        // The relation is saved before compiling, so it is stored even when generate is false.
        magicReflectionRelationDao.save(reflectionRelation);

        if (generate) {
            magicCompilerManager.generateByRelation(reflectionRelation);// 编译生成.
        }

        return reflectionRelation;
    }

    /**
     * 获取外部字段配置.
     * 
     * @param methodName
     * @param rentedexMethodName
     * @param deWeight
     * @param condtionMap
     * @return
     */
    private MethodMappingConfig incisionSysRelation4Mapping(String methodName, String rentedexMethodName,
            Collection<String> deWeight, Map<String, String> condtionMap) {
        // This adds the condition fields to the caller's own set, so they follow the display and
        // relation fields there and are de-duplicated against them.
        deWeight.addAll(condtionMap.values());
        MethodMappingConfig config = incisionUserRelation4Mapping(methodName, rentedexMethodName, deWeight);
        return config;
    }

    /**
     * 外部字段参数配置.
     * 
     * @param fb
     * @param methodName
     * @param rentedexMethodName
     * @param deWeight
     * @param condtionMap
     * @return
     */
    @SuppressWarnings("unused")
	private MethodMappingConfig incisionSysRelation4Mapping(FormBean fb, String methodName, String rentedexMethodName,
            Collection<String> deWeight, Map<String, String> condtionMap) {
        MethodMappingConfig config = incisionUserRelation4Mapping(methodName, rentedexMethodName, deWeight);
        return config;
    }

    /**
     * 绑定回填方法.
     * 
     * @param entity
     * @param sourceFormBean
     * @param triggerBean
     * @return
     * @throws BusinessException
     */
    private MagicReflectionRelationPO setFeedBackM4Interface(MagicInterfaceDefineEntity entity,
            FormBean sourceFormBean, FormTriggerActionBean triggerBean) throws BusinessException {
        // The feed-back mapping takes its data through the return mapping and sends only dataId
        // and dataRight as arguments.
        MethodMappingConfig result = new MethodMappingConfig();
        result.setMethodName(entity.getMethodName());
        result.setStandardMethodName("triggerFeedBack");
        ReturnAttrMappingConfig aReturnMapping = new ReturnAttrMappingConfig();
        result.setReturnMapping(aReturnMapping);

        // Each FeedBack entry's value names a form field as "<table>.<field>"; a null list leaves
        // the return mapping empty.
        List<SimpleObjectBean> feedBackList = (List)triggerBean.getParam(FormTriggerBean.ActionParam.FeedBack.getKey());
        if (feedBackList != null) {
            for (SimpleObjectBean temp : feedBackList) {
                String value = temp.getValue();
                String[] valueArray = value.split("[.]");

                ArgumentMappingConfig subMapping = new ArgumentMappingConfig();
                // 主表或子表.
                boolean isMasterField = value.startsWith(Enums.TableType.MASTER.getTableSufName());
                if (isMasterField) {// 主表.
                    subMapping.setArgumentName("masterData");
                    subMapping.setStandardArgsName("masterData");

                    ArgumentMappingConfig subsM = new ArgumentMappingConfig();
                    // For a master value "M.f1" the tree is masterData → f1, and f1 gets the
                    // sub-attributes from MagicPrivateUtils.getFeedBackSubMapping.
                    subsM.setArgumentName(valueArray[1]);
                    subsM.setStandardArgsName(valueArray[1]);
                    subsM.setSubAttrMapping(MagicPrivateUtils.getFeedBackSubMapping());
                    subMapping.addMapping(subsM);

                } else {// 子表.
                    subMapping.setArgumentName("subTableDataList");
                    subMapping.setStandardArgsName("subTableDataList");

                    ArgumentMappingConfig subsM = new ArgumentMappingConfig();
                    // For a sub-table value "S.f2" the tree is subTableDataList → S → f2, and the
                    // feed-back sub-attributes sit on the field level.
                    subsM.setArgumentName(valueArray[0]);
                    subsM.setStandardArgsName(valueArray[0]);

                    ArgumentMappingConfig fieldMapp = new ArgumentMappingConfig();
                    fieldMapp.setArgumentName(valueArray[1]);
                    fieldMapp.setStandardArgsName(valueArray[1]);
                    fieldMapp.setSubAttrMapping(MagicPrivateUtils.getFeedBackSubMapping());

                    subsM.addMapping(fieldMapp);

                    subMapping.addMapping(subsM);
                }
                aReturnMapping.addMapping(subMapping);
            }
        }

        // 传递的主体数据ID.
        ArgumentMappingConfig recordId = new ArgumentMappingConfig();
        // The record id and the data right are passed as two flat arguments that keep the same
        // name on both sides.
        recordId.setArgumentName("dataId");
        recordId.setStandardArgsName("dataId");
        result.addArgsMapping(recordId);

        // 传递的权限信息.
        ArgumentMappingConfig rightId = new ArgumentMappingConfig();
        rightId.setStandardArgsName("dataRight");
        rightId.setArgumentName("dataRight");
        result.addArgsMapping(rightId);

        // This relation is built apart from the trigger relation but points at the callback define
        // as its callee.
        MagicReflectionRelationPO po = new MagicReflectionRelationPO();
        po.setIdIfNew();
        po.setBusinessId(MagicPrivateUtils.getRentedexRelationBid());
        po.setVersionId(MagicPrivateUtils.getRentedexRelationVid());
        po.setCalleeBusinessId(entity.getBusinessId());
        po.setCalleeVersionId(entity.getVersionId());
        List<MethodMappingConfig> methodMappingList = new ArrayList<MethodMappingConfig>();
        methodMappingList.add(result);
        po.setMappingConfig(JSONUtils.getJSonString(methodMappingList));
        po.setIdentifier(PrivateUtils.generateMD5(UUID.randomUUID().toString()));
        // It shares the calling point "<triggerId>_<actionId>" with the relation that bindTrigger
        // saves for the same action.
        po.setCallingPoint(triggerBean.getFormTriggerBean().getId() + "_" + triggerBean.getId());
        po.setCreateDate(new Date());
        po.setDynamicInvokeToken("");// 动态标识(用不到放置empty).
        po.setFormId(triggerBean.getFormTriggerBean().getSourceFormId());
        po.setCallingType(entity.getServiceType());

        // 持久化.
        magicReflectionRelationDao.save(po);
        // 构建.
        magicCompilerManager.generateByRelation(po);
        return po;
    }

    /**
     * 人工干预的外部关联字段.
     * 
     * @param methodName
     * @param rentedexMethodName
     * @param deWeight
     * @return
     */
    private MethodMappingConfig incisionUserRelation4Mapping(String methodName, String rentedexMethodName,
            Collection<String> deWeight) {
        // Builds a mapping whose argument and standard names are identical at every node, so it
        // maps names one to one.
        MethodMappingConfig mc = new MethodMappingConfig();

        // 编辑,计算公式条件.
        ArgumentMappingConfig condtion = new ArgumentMappingConfig();
        condtion.setArgumentName("condition");
        condtion.setStandardArgsName("condition");

        ArgumentMappingConfig subTalbeName = new ArgumentMappingConfig();
        subTalbeName.setArgumentName("aliasTableName");
        subTalbeName.setStandardArgsName("aliasTableName");
        condtion.addMapping(subTalbeName);

        ArgumentMappingConfig rowOp = new ArgumentMappingConfig();
        rowOp.setArgumentName("rowOperation");
        rowOp.setStandardArgsName("rowOperation");
        condtion.addMapping(rowOp);

        ArgumentMappingConfig fieldName = new ArgumentMappingConfig();
        fieldName.setArgumentName("fieldName");
        fieldName.setStandardArgsName("fieldName");
        condtion.addMapping(fieldName);

        ArgumentMappingConfig rightChar = new ArgumentMappingConfig();
        rightChar.setArgumentName("rightChar");
        rightChar.setStandardArgsName("rightChar");
        condtion.addMapping(rightChar);

        ArgumentMappingConfig leftChar = new ArgumentMappingConfig();
        leftChar.setArgumentName("leftChar");
        leftChar.setStandardArgsName("leftChar");
        condtion.addMapping(leftChar);

        ArgumentMappingConfig operation = new ArgumentMappingConfig();
        operation.setArgumentName("operation");
        operation.setStandardArgsName("operation");
        condtion.addMapping(operation);

        ArgumentMappingConfig fieldValue = new ArgumentMappingConfig();
        fieldValue.setArgumentName("fieldValue");
        fieldValue.setStandardArgsName("fieldValue");
        condtion.addMapping(fieldValue);

        mc.addArgsMapping(condtion);
        
        // 数据ID.
        ArgumentMappingConfig dataIdSubMapping = new ArgumentMappingConfig();
        // The selected master data id, page and pageSize are three flat arguments next to
        // condition.
        dataIdSubMapping.setArgumentName("selectedToMasterDataId");
        dataIdSubMapping.setStandardArgsName("selectedToMasterDataId");
        mc.addArgsMapping(dataIdSubMapping);

        ArgumentMappingConfig amcPage = new ArgumentMappingConfig();
        amcPage.setArgumentName("page");
        amcPage.setStandardArgsName("page");
        mc.addArgsMapping(amcPage);

        ArgumentMappingConfig amcPageSize = new ArgumentMappingConfig();
        amcPageSize.setArgumentName("pageSize");
        amcPageSize.setStandardArgsName("pageSize");
        mc.addArgsMapping(amcPageSize);

        // 返回参数----开始
        ReturnAttrMappingConfig aReturnMapping = new ReturnAttrMappingConfig();
        // The return side has total, targetFormId, targetFormType and data, in that order.
        ArgumentMappingConfig total = new ArgumentMappingConfig();
        total.setArgumentName("total");
        total.setStandardArgsName("total");
        aReturnMapping.addMapping(total);

        ArgumentMappingConfig targetId = new ArgumentMappingConfig();
        targetId.setArgumentName("targetFormId");
        targetId.setStandardArgsName("targetFormId");
        aReturnMapping.addMapping(targetId);

        ArgumentMappingConfig targetType = new ArgumentMappingConfig();
        targetType.setArgumentName("targetFormType");
        targetType.setStandardArgsName("targetFormType");
        aReturnMapping.addMapping(targetType);

        ArgumentMappingConfig datam = new ArgumentMappingConfig();
        datam.setArgumentName("data");
        datam.setStandardArgsName("data");
        // Each field name in deWeight becomes one child of "data" with nine fixed sub-attributes,
        // so three names give 3 children and 27 sub-attributes; the set's iteration order fixes
        // the child order.
        for (String key : deWeight) {
            ArgumentMappingConfig subDatam = new ArgumentMappingConfig();
            subDatam.setArgumentName(key);
            subDatam.setStandardArgsName(key);

            ArgumentMappingConfig subvalue = new ArgumentMappingConfig();
            subvalue.setArgumentName("value");
            subvalue.setStandardArgsName("value");
            subDatam.addMapping(subvalue);

            ArgumentMappingConfig subshowvalue = new ArgumentMappingConfig();
            subshowvalue.setArgumentName("showValue");
            subshowvalue.setStandardArgsName("showValue");
            subDatam.addMapping(subshowvalue);

            ArgumentMappingConfig subshowvalue2 = new ArgumentMappingConfig();
            subshowvalue2.setArgumentName("showValue2");
            subshowvalue2.setStandardArgsName("showValue2");
            subDatam.addMapping(subshowvalue2);

            ArgumentMappingConfig subdisplay = new ArgumentMappingConfig();
            subdisplay.setArgumentName("display");
            subdisplay.setStandardArgsName("display");
            subDatam.addMapping(subdisplay);

            ArgumentMappingConfig subisAttach = new ArgumentMappingConfig();
            subisAttach.setArgumentName("isAttach");
            subisAttach.setStandardArgsName("isAttach");
            subDatam.addMapping(subisAttach);

            ArgumentMappingConfig subenums = new ArgumentMappingConfig();
            subenums.setArgumentName("enums");
            subenums.setStandardArgsName("enums");
            subDatam.addMapping(subenums);

            ArgumentMappingConfig subattachments = new ArgumentMappingConfig();
            subattachments.setArgumentName("attachments");
            subattachments.setStandardArgsName("attachments");
            subDatam.addMapping(subattachments);

            ArgumentMappingConfig ids = new ArgumentMappingConfig();
            ids.setArgumentName("id");
            ids.setStandardArgsName("id");
            subDatam.addMapping(ids);

            ArgumentMappingConfig subIds = new ArgumentMappingConfig();
            subIds.setArgumentName("subDataId");
            subIds.setStandardArgsName("subDataId");
            subDatam.addMapping(subIds);

            datam.addMapping(subDatam);
        }

        // "data" is added after the loop, so with an empty deWeight it is still present but has no
        // children.
        aReturnMapping.addMapping(datam);
        // ----结束
        mc.setReturnMapping(aReturnMapping);
        // The standard method name is the one passed by the caller, which is "getRelationDatas"
        // for every call in bindRelation, while methodName is the define's own method.
        mc.setStandardMethodName(rentedexMethodName);
        mc.setMethodName(methodName);
        return mc;
    }

    /**
     * 回填一致方法参数映射配置.
     * 
     * @param entity
     * @param sourceFormBean
     * @param triggerBean
     * @return
     */
    private MethodMappingConfig setUpdateMapping4Interface(MagicInterfaceDefineEntity entity,
            FormBean sourceFormBean, FormTriggerActionBean triggerBean) {
        // Builds the "triggerUpdate" mapping, which keys every fill-back entry by its target name
        // and never looks at the source form.
        MethodMappingConfig mmc = new MethodMappingConfig();
        String aMethodName = entity.getMethodName();
        // 参数设置.
        ArgumentMappingConfig argsMapping = new ArgumentMappingConfig();
        mmc.addArgsMapping(argsMapping);
        argsMapping.setArgumentName("formData");
        argsMapping.setStandardArgsName("formData");

        // 回填列表.
        List<SimpleObjectBean> fillBackList = (List) triggerBean.getParam(FormTriggerBean.ActionParam.FillBack.getKey());
        // 保留源值的选项.
        List<SimpleObjectBean> withHoldingFields = triggerBean.getWithHoldingFields();
        
        // Fill-back entries are copied to a new list so that the withheld-field copies can be
        // added without changing the action's own list.
        List<SimpleObjectBean> allFillBackList = new LinkedList<SimpleObjectBean>();
        allFillBackList.addAll(fillBackList);
        for(SimpleObjectBean hold : withHoldingFields){
            for(SimpleObjectBean fill : fillBackList){
                // A withheld field pairs with the first fill-back entry whose name equals the
                // withheld field's value: with fill {name "A.x", value "B.y"} and hold {name
                // "A.z", value "A.x"}, a copy {name "A.z", value "B.y"} is added with a new id.
                if(fill.getName().equals(hold.getValue())){
                    SimpleObjectBean s = new SimpleObjectBean();
                    s.setDisplay(fill.getDisplay());
                    s.setIdIfNew();
                    s.setName(hold.getName());
                    s.setPhoneValue(fill.getPhoneValue());
                    s.setType(fill.getType());
                    s.setValue(fill.getValue());
                    allFillBackList.add(s);
                    break;
                }
            }
        }
        

        // 主表及子表字段.
        for (SimpleObjectBean fill : allFillBackList) {
            String name = fill.getName();
            String[] nameArray = name.split("[.]");

            // 主表或子表.
            boolean isMasterField = name.startsWith(Enums.TableType.MASTER.getTableSufName());
            ArgumentMappingConfig subMapping = new ArgumentMappingConfig();
            if (isMasterField) {// 主表.
                // A master target "M.f1" becomes argument f1 with standard name masterData and one
                // child f1.
                subMapping.setArgumentName(nameArray[1]);
                subMapping.setStandardArgsName("masterData");
                ArgumentMappingConfig subsM = new ArgumentMappingConfig();
                subsM.setArgumentName(nameArray[1]);
                subsM.setStandardArgsName(nameArray[1]);
                subMapping.addMapping(subsM);

            } else {// 子表.
                // A sub-table target "S.f2" becomes argument S with standard name
                // subTableDataList, and its child S holds sourceDataId before f2.
                subMapping.setArgumentName(nameArray[0]);
                subMapping.setStandardArgsName("subTableDataList");

                ArgumentMappingConfig subsM = new ArgumentMappingConfig();
                subsM.setArgumentName(nameArray[0]);
                subsM.setStandardArgsName(nameArray[0]);

                ArgumentMappingConfig fieldMapp = new ArgumentMappingConfig();
                fieldMapp.setArgumentName(nameArray[1]);
                fieldMapp.setStandardArgsName(nameArray[1]);

                ArgumentMappingConfig sourceDataIdM = new ArgumentMappingConfig();
                sourceDataIdM.setArgumentName("sourceDataId");
                sourceDataIdM.setStandardArgsName("sourceDataId");// 单独设置.
                subsM.addMapping(sourceDataIdM);

                subsM.addMapping(fieldMapp);
                subMapping.addMapping(subsM);
            }
            argsMapping.addMapping(subMapping);
        }

        // createUserId and sourceDataId are added to formData after all field mappings, so they
        // come last among its children.
        ArgumentMappingConfig createMapping = new ArgumentMappingConfig();
        createMapping.setArgumentName("createUserId");
        createMapping.setStandardArgsName("createUserId");
        argsMapping.addMapping(createMapping);// 增加了一个子元素到formData.

        ArgumentMappingConfig sourceDataIdM = new ArgumentMappingConfig();
        sourceDataIdM.setArgumentName("sourceDataId");
        sourceDataIdM.setStandardArgsName("sourceDataId");
        argsMapping.addMapping(sourceDataIdM);// 增加了一个子元素到formData.

        // 系统参数(新行与提醒人等).
        List<ServiceArgumentConfig> argsList = new ArrayList<ServiceArgumentConfig>();
        // System arguments come from the define's args config JSON; each recognised name is
        // wrapped as "<name>" with standard name configItem around a same-named child.
        JSONUtils.parseJSonListObj_Class(entity.getArgsConfig(), argsList, ServiceArgumentConfig.class);
        for (ServiceArgumentConfig sac : argsList) {
            // formData is already mapped above, and names matched by no branch below are ignored.
            if ("formData".equals(sac.getArgsName())) {// 跳过FormData.
                continue;
            }
            if ("newline".equals(sac.getArgsName())) {// 新行.
                ArgumentMappingConfig newlineMapping = new ArgumentMappingConfig();
                newlineMapping.setArgumentName("newline");
                newlineMapping.setStandardArgsName("configItem");
                ArgumentMappingConfig subNewlineMaping = new ArgumentMappingConfig();
                subNewlineMaping.setArgumentName("newline");
                subNewlineMaping.setStandardArgsName("newline");
                newlineMapping.addMapping(subNewlineMaping);
                mmc.addArgsMapping(newlineMapping);
                continue;
            }
            if ("remindUser".equals(sac.getArgsName())) {// 提醒人.
                ArgumentMappingConfig remindUserMapping = new ArgumentMappingConfig();
                remindUserMapping.setArgumentName("remindUser");
                remindUserMapping.setStandardArgsName("configItem");
                ArgumentMappingConfig remindUserSubMaping = new ArgumentMappingConfig();
                remindUserSubMaping.setArgumentName("remindUser");
                remindUserSubMaping.setStandardArgsName("remindUser");
                remindUserMapping.addMapping(remindUserSubMaping);
                mmc.addArgsMapping(remindUserMapping);
                continue;
            }
            if ("dataRight".equals(sac.getArgsName())) {// 权限ID.
                ArgumentMappingConfig dataRightMapping = new ArgumentMappingConfig();
                dataRightMapping.setArgumentName("dataRight");
                dataRightMapping.setStandardArgsName("configItem");
                ArgumentMappingConfig subMaping = new ArgumentMappingConfig();
                subMaping.setArgumentName("dataRight");
                subMaping.setStandardArgsName("dataRight");
                dataRightMapping.addMapping(subMaping);
                mmc.addArgsMapping(dataRightMapping);
                continue;
            }
            if ("template".equals(sac.getArgsName())) {// 模板ID.
                ArgumentMappingConfig tempalteMapping = new ArgumentMappingConfig();
                tempalteMapping.setArgumentName("template");
                tempalteMapping.setStandardArgsName("configItem");
                ArgumentMappingConfig subMaping = new ArgumentMappingConfig();
                subMaping.setArgumentName("template");
                subMaping.setStandardArgsName("template");
                tempalteMapping.addMapping(subMaping);
                mmc.addArgsMapping(tempalteMapping);
                continue;
            }
            
            if ("fromDataId".equals(sac.getArgsName())) {// 来源数据IDfromDataId
                ArgumentMappingConfig fromDataIdMapping = new ArgumentMappingConfig();
                fromDataIdMapping.setArgumentName("fromDataId");
                fromDataIdMapping.setStandardArgsName("configItem");
                ArgumentMappingConfig fromSubMapping = new ArgumentMappingConfig();
                fromSubMapping.setArgumentName("fromDataId");
                fromSubMapping.setStandardArgsName("fromDataId");
                fromDataIdMapping.addMapping(fromSubMapping);
                mmc.addArgsMapping(fromDataIdMapping);
                continue;
            }
        }

        mmc.setMethodName(aMethodName);
        // The standard method name is fixed as "triggerUpdate", which fixes how this mapping is
        // labelled.
        mmc.setStandardMethodName("triggerUpdate");

        // 回填方法固定的返回参数.
        ReturnAttrMappingConfig aReturnMapping = new ReturnAttrMappingConfig();
        ArgumentMappingConfig returnConfigData = new ArgumentMappingConfig();
        returnConfigData.setArgumentName("dataId");
        returnConfigData.setStandardArgsName("dataId");
        aReturnMapping.addMapping(returnConfigData);// 数据ID.
        ArgumentMappingConfig returnConfigSuccess = new ArgumentMappingConfig();
        returnConfigSuccess.setArgumentName("success");
        returnConfigSuccess.setStandardArgsName("success");
        aReturnMapping.addMapping(returnConfigSuccess);// 是否成功.
        ArgumentMappingConfig returnConfigMsg = new ArgumentMappingConfig();
        returnConfigMsg.setArgumentName("msg");
        returnConfigMsg.setStandardArgsName("msg");
        aReturnMapping.addMapping(returnConfigMsg);// 回填返回消息.

        mmc.setReturnMapping(aReturnMapping);

        return mmc;
    }

    /**
     * 设置新增方法参数映射配置.
     * 
     * @param serviceSummary
     * @param entity
     * @param sourceBean
     * @param triggerActionBean
     * @return
     */
    private MethodMappingConfig setCreateMapping4Interface(MagicServiceSummary serviceSummary,
            MagicInterfaceDefineEntity entity, FormBean sourceBean, FormTriggerActionBean triggerActionBean) {
        // Builds the "triggerCreate" mapping; it pairs each target name from the fill-back list
        // with the field named by its value in the source form.
        MethodMappingConfig mmc = new MethodMappingConfig();
        String aMethodName = entity.getMethodName();
        // 获取参数配置.
        List<ServiceArgumentConfig> argsList = new ArrayList<ServiceArgumentConfig>();
        List<MetadataConfig> objList = new ArrayList<MetadataConfig>();
        String objListStr = serviceSummary.getMetadata();
        JSONUtils.parseJSonListObj_Class(objListStr, objList, MetadataConfig.class);

        // Only the template and dataRight system arguments are mapped here, each wrapped under
        // configItem as in the update mapping.
        JSONUtils.parseJSonListObj_Class(entity.getArgsConfig(), argsList, ServiceArgumentConfig.class);
        // 核心参数配置.
        ArgumentMappingConfig argsMapping = new ArgumentMappingConfig();
        mmc.addArgsMapping(argsMapping);
        argsMapping.setArgumentName("formData");
        argsMapping.setStandardArgsName("formData");

        // 模板和权限.
        for (ServiceArgumentConfig sac : argsList) {
            if ("template".equals(sac.getArgsName())) {// 模板ID.
                ArgumentMappingConfig templateMapping = new ArgumentMappingConfig();
                templateMapping.setArgumentName("template");
                templateMapping.setStandardArgsName("configItem");
                ArgumentMappingConfig subMaping = new ArgumentMappingConfig();
                subMaping.setArgumentName("template");
                subMaping.setStandardArgsName("template");
                templateMapping.addMapping(subMaping);
                mmc.addArgsMapping(templateMapping);
                continue;
            }
            if ("dataRight".equals(sac.getArgsName())) {// 权限ID.
                ArgumentMappingConfig dataRightMapping = new ArgumentMappingConfig();
                dataRightMapping.setArgumentName("dataRight");
                dataRightMapping.setStandardArgsName("configItem");
                ArgumentMappingConfig subMaping = new ArgumentMappingConfig();
                subMaping.setArgumentName("dataRight");
                subMaping.setStandardArgsName("dataRight");
                dataRightMapping.addMapping(subMaping);
                mmc.addArgsMapping(dataRightMapping);
                continue;
            }
        }

        // Each FillBack entry's name is the target "<table>.<field>", and its value names the
        // source field in the same form.
        List<SimpleObjectBean> fillBackList = (List) triggerActionBean.getParam(FormTriggerBean.ActionParam.FillBack
                .getKey());
        for (SimpleObjectBean fill : fillBackList) {
            String name = fill.getName();
            String[] nameArray = name.split("[.]");
            // 右侧Value，所属表单应该由此判定.
            String value = fill.getValue();
            // The source field is looked up by the part of the value after the first dot, so
            // "S.f9" looks up f9 in sourceBean.
            FormFieldBean sourceField = sourceBean.getFieldBeanByName(value.split("[.]")[1]);
            // Entries whose source field is no longer in the form are skipped, so they add no
            // child to formData.
            if(sourceField == null){//此字段已经删除(触发绑定错误)
                continue;
            }
            ArgumentMappingConfig subMapping = new ArgumentMappingConfig();
            // 目标字段是否主表.
            boolean isMasterField = name.startsWith(Enums.TableType.MASTER.getTableSufName());

            // Master to master, for example target "M.f1" from source field f9, gives
            // f1/masterData → f1/f9.
            if (isMasterField && sourceField.isMasterField()) {// 主对主.
                subMapping.setArgumentName(nameArray[1]);
                subMapping.setStandardArgsName("masterData");
                ArgumentMappingConfig subsM = new ArgumentMappingConfig();
                subsM.setArgumentName(nameArray[1]);
                subsM.setStandardArgsName(sourceField.getName());
                subMapping.addMapping(subsM);

            } else if (isMasterField && !sourceField.isMasterField()) {// 主对子
                subMapping.setArgumentName(nameArray[1]);
                subMapping.setStandardArgsName("subTableDataList");

                ArgumentMappingConfig subsM = new ArgumentMappingConfig();
                subsM.setArgumentName(nameArray[1]);
                subsM.setStandardArgsName(sourceField.getOwnerTableName());

                ArgumentMappingConfig fieldMapp = new ArgumentMappingConfig();
                fieldMapp.setArgumentName(nameArray[1]);
                fieldMapp.setStandardArgsName(sourceField.getName());
                ArgumentMappingConfig dataIdM = new ArgumentMappingConfig();
                dataIdM.setArgumentName("sourceDataId");
                dataIdM.setStandardArgsName("sourceDataId");
                subsM.addMapping(dataIdM);
                subsM.addMapping(fieldMapp);
                subMapping.addMapping(subsM);
            } else if (!isMasterField && !sourceField.isMasterField()) {// 子对子.
                subMapping.setArgumentName(nameArray[0]);
                subMapping.setStandardArgsName("subTableDataList");

                ArgumentMappingConfig subsM = new ArgumentMappingConfig();
                subsM.setArgumentName(nameArray[0]);
                subsM.setStandardArgsName(sourceField.getOwnerTableName());

                ArgumentMappingConfig fieldMapp = new ArgumentMappingConfig();
                fieldMapp.setArgumentName(nameArray[1]);
                fieldMapp.setStandardArgsName(sourceField.getName());
                ArgumentMappingConfig dataIdM = new ArgumentMappingConfig();
                dataIdM.setArgumentName("sourceDataId");
                dataIdM.setStandardArgsName("sourceDataId");
                subsM.addMapping(dataIdM);
                subsM.addMapping(fieldMapp);
                subMapping.addMapping(subsM);
            } else {// 子对主.
                subMapping.setArgumentName(nameArray[0]);
                subMapping.setStandardArgsName("masterData");

                ArgumentMappingConfig subsM = new ArgumentMappingConfig();
                subsM.setArgumentName(nameArray[1]);
                subsM.setStandardArgsName(sourceField.getName());
                ArgumentMappingConfig dataIdM = new ArgumentMappingConfig();
                dataIdM.setArgumentName("sourceDataId");
                dataIdM.setStandardArgsName("sourceDataId");
                subMapping.addMapping(dataIdM);
                subMapping.addMapping(subsM);
            }
            argsMapping.addMapping(subMapping);
        }

        // createUserId and sourceDataId are added after all fill-back children, matching the tail
        // of the update mapping's formData.
        ArgumentMappingConfig createMapping = new ArgumentMappingConfig();
        createMapping.setArgumentName("createUserId");
        createMapping.setStandardArgsName("createUserId");
        argsMapping.addMapping(createMapping);// 增加了一个子元素到formData.

        ArgumentMappingConfig sourceDataIdM = new ArgumentMappingConfig();
        sourceDataIdM.setArgumentName("sourceDataId");
        sourceDataIdM.setStandardArgsName("sourceDataId");
        argsMapping.addMapping(sourceDataIdM);// 增加了一个子元素到formData.

        mmc.setMethodName(aMethodName);
        // bindTrigger keeps this name for creates and replaces it with "triggerDistribute" for
        // distributes.
        mmc.setStandardMethodName("triggerCreate");

        // 返回参数.
        ReturnAttrMappingConfig aReturnMapping = new ReturnAttrMappingConfig();
        ArgumentMappingConfig returnConfigData = new ArgumentMappingConfig();
        returnConfigData.setArgumentName("dataId");
        returnConfigData.setStandardArgsName("dataId");
        aReturnMapping.addMapping(returnConfigData);// 数据ID.
        ArgumentMappingConfig returnConfigSuccess = new ArgumentMappingConfig();
        returnConfigSuccess.setArgumentName("success");
        returnConfigSuccess.setStandardArgsName("success");
        aReturnMapping.addMapping(returnConfigSuccess);// 是否成功.
        ArgumentMappingConfig returnConfigMsg = new ArgumentMappingConfig();
        returnConfigMsg.setArgumentName("msg");
        returnConfigMsg.setStandardArgsName("msg");
        aReturnMapping.addMapping(returnConfigMsg);// 回填返回消息.
        mmc.setReturnMapping(aReturnMapping);

        return mmc;
    }

    /**
     * bindTrigger reads the cache manager through this getter when building the update query
     * mapping, so a subclass that overrides it changes that lookup.
     */
    public CAP4FormCacheManager getCap4FormCacheManager() {
		return cap4FormCacheManager;
	}


	/**
	 * The setters are the only place the collaborators are assigned; none are created or checked
	 * in this class.
	 */
	public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
		this.cap4FormCacheManager = cap4FormCacheManager;
	}


	public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
		return magicInterfaceDefineDao;
	}


	public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
		this.magicInterfaceDefineDao = magicInterfaceDefineDao;
	}

	public IMagicCompilerManager getMagicCompilerManager() {
		return magicCompilerManager;
	}


	public void setMagicCompilerManager(IMagicCompilerManager magicCompilerManager) {
		this.magicCompilerManager = magicCompilerManager;
	}


	public IMagicReflectionRelationDao getMagicReflectionRelationDao() {
		return magicReflectionRelationDao;
	}


	public void setMagicReflectionRelationDao(IMagicReflectionRelationDao magicReflectionRelationDao) {
		this.magicReflectionRelationDao = magicReflectionRelationDao;
	}


	public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
		return magicServiceSummaryDao;
	}


	public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
		this.magicServiceSummaryDao = magicServiceSummaryDao;
	}


	
}
