/*
 * Turns a form trigger action or a form relationship into a method-mapping record that links the
 * form engine to a method of an externally defined service. Both bind methods split each
 * configured "arg.field" parameter into a per-argument lookup, walk the service's JSON argument
 * list to build a MethodMappingConfig, then serialize that single config onto a new
 * MagicReflectionRelationPO with a fresh random identifier. bindTrigger maps a fixed return shape
 * plus fill-back fields and saves the record through the relation DAO, while bindRelation takes
 * its condition, paging and return shape from relation4Mapping. When generate is true, each passes
 * the built record to the compiler manager before returning it.
 */
package com.rentedex.cap4.magic.business.bind;

import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.magic.compiler.IMagicCompilerManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.datamagic.engine.domain.mapping.ArgumentMappingConfig;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;
import com.rentedex.datamagic.engine.domain.mapping.ReturnAttrMappingConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;
import com.rentedex.datamagic.engine.utils.PrivateUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.jgroups.util.UUID;

/**
 * Service management for non-rentedex business
 *
 */
public class MagicBindExternalServiceManager implements IMagicBusinessBindService {
    private CAP4FormCacheManager cap4FormCacheManager;
    /**
     * Receives the record built by bindTrigger through save.
     */
    private IMagicReflectionRelationDao magicReflectionRelationDao;
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;

    private static final Log LOGGER = CtpLogFactory.getLog(MagicBindExternalServiceManager.class);
    /**
     * Compiles a built relation when a bind method is called with generate set to true.
     */
    private IMagicCompilerManager magicCompilerManager;

    /**
     * Reports the external-business key from MagicEnums as the bind type this implementation
     * handles.
     */
    @Override
    public String getBindType() {
        return MagicEnums.BusinessType.EXTERNAL_BUSINESS.getKey();
    }

    /**
     * Builds the mapping from the action's parameters and the service entity, saves the record,
     * and compiles it only when generate is true; the action bean is written to as well as read.
     */
    @Override
    public MagicReflectionRelationPO bindTrigger(MagicServiceSummary serviceSummary, FormTriggerBean triggerBean, FormTriggerActionBean actionBean, MagicInterfaceDefineEntity entity, boolean generate) throws BusinessException {

        MethodMappingConfig mmc = new MethodMappingConfig();
        mmc.setMethodName(entity.getMethodName());
        // The form-side method name is fixed to outTrigger, while the external method name comes
        // from the entity.
        mmc.setStandardMethodName("outTrigger");

        // The loop below iterates this list without a null check, so the action must carry an
        // outServiceParams list of SimpleObjectBean items.
        List<SimpleObjectBean> params = (List<SimpleObjectBean>) actionBean.getParam("outServiceParams");
        // Copies the callee's business id, version id and method name into the action's own
        // params.
        actionBean.addParam("businessId", entity.getBusinessId());
        actionBean.addParam("versionId", entity.getVersionId());
        actionBean.addParam("methodName", entity.getMethodName());

        // 按 "参数名.字段名" 拆分目标参数
        Map<String, Map<String, String>> targetParams = new HashMap<String, Map<String, String>>();
        // Each param's name is the external target path and its value the form-side source: name
        // "order.amount" with value "field0001" gives {order: {field0001: amount}}. A name with no
        // dot, such as "remark", maps to argument remark with key remark, and only the first dot
        // splits, so "a.b.c" gives argument a and key b.c.
        for (SimpleObjectBean s : params) {
            String targetName = s.getName();
            int inexof = targetName.indexOf('.');

            String argsName = targetName;
            String keyName = targetName;
            if (inexof != -1) {
                argsName = targetName.substring(0, inexof);
                keyName = targetName.substring(inexof+1);
            }

            Map<String, String> temp = targetParams.get(argsName);
            if (temp == null) {
                temp = new HashMap<String, String>();
                targetParams.put(argsName, temp);
            }

            // Keyed by the source value, so two params with the same value under one argument keep
            // only the last key name.
            temp.put(s.getValue(), keyName);
        }

        // 通用标准参数 agrs为form
        // 入参
        String argsConfig = entity.getArgsConfig();
        List<ServiceArgumentConfig> argsConfigList = new ArrayList<ServiceArgumentConfig>();
        // Fills argsConfigList in place from the entity's JSON argument definitions.
        JSONUtils.parseJSonListObj_Class(argsConfig, argsConfigList, ServiceArgumentConfig.class);
        for (ServiceArgumentConfig sac: argsConfigList) {
            String argsName = sac.getArgsName();
            ArgumentMappingConfig argsMapping = new ArgumentMappingConfig();
            argsMapping.setArgumentName(argsName);
            argsMapping.setStandardArgsName("formData");
            // Every declared argument gets a formData mapping, even when no parameter targets it.
            mmc.addArgsMapping(argsMapping);
            // 入参的每一个字段
            Map<String, String> mapping = targetParams.get(argsName);
            // An argument with no split params stays as a bare formData mapping with no nested
            // fields.
            if (mapping == null) {
                continue;
            }
            for (Map.Entry<String, String> e : mapping.entrySet()) {
                String sourceName = e.getKey();
                String targetName = e.getValue();
                ArgumentMappingConfig itemMapping = new ArgumentMappingConfig();
                // The nested mapping pairs the external field name, as the argument name, with the
                // form-side source value collected above, as the standard name.
                itemMapping.setArgumentName(targetName);
                itemMapping.setStandardArgsName(sourceName);
                argsMapping.addMapping(itemMapping);
            }
        }
        // 返回值
        ReturnAttrMappingConfig aReturnMapping = new ReturnAttrMappingConfig();
        ArgumentMappingConfig returnConfigData = new ArgumentMappingConfig();
        returnConfigData.setArgumentName("dataId");
        returnConfigData.setStandardArgsName("dataId");
        aReturnMapping.addMapping(returnConfigData);

        ArgumentMappingConfig returnConfigSuccess = new ArgumentMappingConfig();
        returnConfigSuccess.setArgumentName("success");
        returnConfigSuccess.setStandardArgsName("success");
        aReturnMapping.addMapping(returnConfigSuccess);

        // Like outServiceParams, fillbacks is iterated without a null check, so the action must
        // carry it as a list of maps.
        List<Map<String, Object>> fillbacks = (List<Map<String, Object>>) actionBean.getParam("fillbacks");
        ArgumentMappingConfig dataMapping = new ArgumentMappingConfig();
        dataMapping.setStandardArgsName("data");
        dataMapping.setArgumentName("data");

        for (Map<String, Object> item : fillbacks) {
            String sourceName = ParamUtil.getString(item, "sourceName");
            String targetName = ParamUtil.getString(item, "targetName");
            // Entries with a blank source or target are dropped, e.g. {sourceName: "status",
            // targetName: ""} adds nothing to the data node.
            if (Strings.isNotBlank(targetName) && Strings.isNotBlank(sourceName)) {
                ArgumentMappingConfig temp = new ArgumentMappingConfig();
                temp.setStandardArgsName(sourceName);
                temp.setArgumentName(targetName);
                dataMapping.addMapping(temp);
            }
        }
        aReturnMapping.addMapping(dataMapping);
        mmc.setReturnMapping(aReturnMapping);

        MagicReflectionRelationPO reflectionRelation = new MagicReflectionRelationPO();
        // The calling side gets a fixed business id and version "1"; the callee side comes from
        // the entity.
        reflectionRelation.setVersionId("1");
        reflectionRelation.setBusinessId("0000100053d1b8a3ba72a1bd79caa868dd5ad677");

        reflectionRelation.setCalleeBusinessId(entity.getBusinessId());
        reflectionRelation.setCalleeVersionId(entity.getVersionId());
        // The trigger id is read from the action's own trigger bean, not from the triggerBean
        // argument; trigger 12 and action 34 give "12_34".
        reflectionRelation.setCallingPoint(actionBean.getFormTriggerBean().getId() + "_" + actionBean.getId()); // triggerid + the actionid
        reflectionRelation.setCreateDate(new Date());
        reflectionRelation.setDynamicInvokeToken("");
        reflectionRelation.setFormId(actionBean.getFormTriggerBean().getSourceFormId());
        reflectionRelation.setInvokeSort(0);
        reflectionRelation.setIdIfNew();

        List<MethodMappingConfig> mmcs = new ArrayList<MethodMappingConfig>();
        mmcs.add(mmc);
        // The single method config is wrapped in a list before serialization, so mappingConfig
        // holds a one-element list.
        reflectionRelation.setMappingConfig(JSONUtils.getJSonString(mmcs));
        reflectionRelation.setCallingType(entity.getServiceType());
        // MD5 of a random UUID gives each call a new identifier, so binding the same action twice
        // yields two different identifiers.
        reflectionRelation.setIdentifier(PrivateUtils.generateMD5(UUID.randomUUID().toString()));

        // Saved before generation, so generateByRelation only sees a record already handed to the
        // DAO.
        magicReflectionRelationDao.save(reflectionRelation);

        if (generate)
            magicCompilerManager.generateByRelation(reflectionRelation);

        return reflectionRelation;
    }


    /**
     * Builds a relation mapping from the relationship's show and relation fields plus the entity's
     * declared arguments, and compiles it only when generate is true.
     */
    @Override
    public MagicReflectionRelationPO bindRelation(MagicServiceSummary serviceSummary, FormRelationshipBean shipBean, FormRelationshipMapBean shipMapBean, MagicInterfaceDefineEntity entity, boolean generate)
            throws BusinessException {
        // 显示字段与关联字段去重
        Set<String> deWeight = new LinkedHashSet<String>();

        int relationType = shipBean.getRelationType();
        Long sourceId = shipBean.getSourceFormId();
        Long shipBeanId = shipBean.getId();

        // Show field names go in first, then relation-map values; the LinkedHashSet drops repeats
        // but keeps first-seen order, so show [name, code] and relation values [code, dept] give
        // [name, code, dept], the order of the data sub-mappings.
        List<SimpleObjectBean> showFieldList = shipMapBean.getShowFieldList();
        if (showFieldList != null && !showFieldList.isEmpty()) {
            for (SimpleObjectBean temp : showFieldList)
                deWeight.add(temp.getName());
        }

        String selectedField = "";
        Map<String, String> relationFieldMap = shipMapBean.getFormRelationFieldMap();
        // Only the map's values are collected; its keys play no part here.
        for (Map.Entry<String, String> temp : relationFieldMap.entrySet()) {
            String v = temp.getValue();
            deWeight.add(v);
        }

        // For user-select relations the calling point ends with the selected field; any other type
        // uses the condition formula id as text.
        if (relationType == FormRelationEnums.ViewSelectType.user.getKey()) {
            selectedField = shipMapBean.getSelectedField();
        } else {
            selectedField = String.valueOf(shipMapBean.getConditionFormulaId());
        }

        String rentedexMethodName = "outRelation";

        String targetMethodName = entity.getMethodName();

        // Starts from the fixed condition, paging and return shape; the entity's remaining
        // arguments are added to it below.
        MethodMappingConfig mmc = relation4Mapping(targetMethodName, rentedexMethodName, deWeight);

        // Iterated without a null check, so the map bean must carry an outServiceParams list.
        List<SimpleObjectBean> params = (List<SimpleObjectBean>) shipMapBean.getParams("outServiceParams");

        // 按 "参数名.字段名" 拆分目标参数
        Map<String, Map<String, String>> targetParams = new HashMap<String, Map<String, String>>();
        // Same split as bindTrigger: only the first dot separates argument from key, and a
        // repeated value under one argument keeps the last key.
        for (SimpleObjectBean s : params) {
            String targetName = s.getName();
            int inexof = targetName.indexOf('.');

            String argsName = targetName;
            String keyName = targetName;
            if (inexof != -1) {
                argsName = targetName.substring(0, inexof);
                keyName = targetName.substring(inexof+1);
            }

            Map<String, String> temp = targetParams.get(argsName);
            if (temp == null) {
                temp = new HashMap<String, String>();
                targetParams.put(argsName, temp);
            }

            temp.put(s.getValue(), keyName);
        }

        // 通用标准参数 agrs为form
        // 入参
        String argsConfig = entity.getArgsConfig();
        List<ServiceArgumentConfig> argsConfigList = new ArrayList<ServiceArgumentConfig>();
        JSONUtils.parseJSonListObj_Class(argsConfig, argsConfigList, ServiceArgumentConfig.class);
        // These four names already get identity mappings from relation4Mapping, so declared
        // arguments with these names are skipped instead of being mapped again as formData.
        List<String> filterList = new ArrayList<String>();
        filterList.add("condition");
        filterList.add("selectedToMasterDataId");
        filterList.add("page");
        filterList.add("pageSize");
        for (ServiceArgumentConfig sac: argsConfigList) {
            String argsName = sac.getArgsName();
            if (filterList.contains(argsName))
                continue;

            ArgumentMappingConfig argsMapping = new ArgumentMappingConfig();
            argsMapping.setArgumentName(argsName);
            argsMapping.setStandardArgsName("formData");
            // Each remaining declared argument gets a formData mapping, even when no parameter
            // targets it.
            mmc.addArgsMapping(argsMapping);
            // 入参的每一个字段
            Map<String, String> mapping = targetParams.get(argsName);
            if (mapping == null) {
                continue;
            }
            for (Map.Entry<String, String> e : mapping.entrySet()) {
                String sourceName = e.getKey();
                String targetName = e.getValue();
                ArgumentMappingConfig itemMapping = new ArgumentMappingConfig();
                itemMapping.setArgumentName(targetName);
                itemMapping.setStandardArgsName(sourceName);
                argsMapping.addMapping(itemMapping);
            }
        }

        MagicReflectionRelationPO reflectionRelation = new MagicReflectionRelationPO();
        // The version comes from MagicPrivateUtils rather than the "1" used by bindTrigger; the
        // business id is the same fixed value.
        reflectionRelation.setVersionId(MagicPrivateUtils.getRentedexRelationVid());
        reflectionRelation.setBusinessId("0000100053d1b8a3ba72a1bd79caa868dd5ad677");

        reflectionRelation.setCalleeBusinessId(entity.getBusinessId());
        reflectionRelation.setCalleeVersionId(entity.getVersionId());
        reflectionRelation.setCreateDate(new Date());
        reflectionRelation.setDynamicInvokeToken("");
        reflectionRelation.setFormId(sourceId);
        reflectionRelation.setInvokeSort(0);
        reflectionRelation.setCallingType(entity.getServiceType());

        reflectionRelation.setIdIfNew();
        List<MethodMappingConfig> mmcs = new ArrayList<MethodMappingConfig>();
        mmcs.add(mmc);
        reflectionRelation.setMappingConfig(JSONUtils.getJSonString(mmcs));
        // Relation 7 with selected field field0003 gives "7_field0003".
        reflectionRelation.setCallingPoint(shipBeanId + "_" + selectedField); // relation id + selected field
        // A fresh random identifier on every call, as in bindTrigger.
        reflectionRelation.setIdentifier(PrivateUtils.generateMD5(UUID.randomUUID().toString()));

        // With generate false the record is only built and returned.
        if (generate)
            magicCompilerManager.generateByRelation(reflectionRelation);

        return reflectionRelation;
    }


    /**
     * Builds a method mapping in which every argument and return name is the same on both sides.
     * The condition argument nests seven sub-fields, followed by selectedToMasterDataId, page and
     * pageSize; the return holds total, targetFormId, targetFormType and a data node shaped by the
     * given field names.
     */
    private MethodMappingConfig relation4Mapping(String methodName, String rentedexMethodName, Collection<String> deWeight) {
        MethodMappingConfig mc = new MethodMappingConfig();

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

        // The condition node is added only after all seven sub-fields are attached to it.
        mc.addArgsMapping(condtion);

        ArgumentMappingConfig dataIdSubMapping = new ArgumentMappingConfig();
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


        ReturnAttrMappingConfig aReturnMapping = new ReturnAttrMappingConfig();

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

        // The data node gets one child per field name, in the collection's iteration order; an
        // empty collection leaves it with no children.
        ArgumentMappingConfig datam = new ArgumentMappingConfig();
        datam.setArgumentName("data");
        datam.setStandardArgsName("data");
        // Each field child carries the same nine attributes, value through subDataId, so [name,
        // code] gives data.name and data.code, each with all nine.
        for (String key : deWeight) {
            // field
            ArgumentMappingConfig subDatam = new ArgumentMappingConfig();
            subDatam.setArgumentName(key);
            subDatam.setStandardArgsName(key);
            //subfield value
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

        aReturnMapping.addMapping(datam);

        mc.setReturnMapping(aReturnMapping);

        // Method names are set last; the standard side is the form-side name passed in, which is
        // outRelation when called from bindRelation.
        mc.setStandardMethodName(rentedexMethodName);
        mc.setMethodName(methodName);

        return mc;
    }


    /**
     * Bean-style accessors for the injected collaborators; the bind methods read the fields
     * directly.
     */
    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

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
}
