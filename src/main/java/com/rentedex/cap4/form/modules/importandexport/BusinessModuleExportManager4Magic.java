/*
 * Moves the form linkage and trigger settings that call magic services, together with those
 * services' definitions, providers and call-point mappings, into and out of a business module
 * package. exportData gathers the qualifying linkages and triggers of every form, turns them into
 * call-point keys, loads the matching mappings and services, and writes everything under the
 * "MagicBusinessRelation" entry of the root map. importData reads that entry back and rebuilds
 * relationship and trigger beans against the new form ids. It leaves a MagicImportResult on the
 * BusinessDataBean, and saveImportData, redirectBusiness and rollBackImportData all work from that
 * result. Between calls, state lives in the static importResultMap and in session entries keyed by
 * current user id and business config id; mergeRedirectData and finalSaveRedirectData read the
 * session lists that redirectBusiness stores.
 */
package com.rentedex.cap4.form.modules.importandexport;

import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.bean.FormFieldComEnum;
import com.rentedex.cap4.form.bean.FormFormulaBean;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormRelationshipMapBean;
import com.rentedex.cap4.form.bean.FormTriggerActionBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.bean.SimpleObjectBean;
import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationDAO;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationManager;
import com.rentedex.cap4.form.modules.engin.relation.FormRelationEnums;
import com.rentedex.cap4.form.modules.engin.trigger.CAP4FormTriggerRecordDAO;
import com.rentedex.cap4.form.modules.engin.trigger.FormTriggerUtil;
import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.cap4.form.util.FormDesignUtil;
import com.rentedex.cap4.magic.business.importandexport.IMagicExportManager;
import com.rentedex.cap4.magic.business.incision.ICAP4MagicIncisionManager;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.initializer.CAP4MagicCacheInitializer;
import com.rentedex.cap4.magic.manager.ICAP4MagicManager;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicImportResult;
import com.rentedex.cap4.magic.vo.MagicServiceDetail;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.engin.formula.FormulaDAO;
import com.rentedex.ctp.form.po.CtpFormula;
import com.rentedex.ctp.form.service.FormCacheManager;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.ctp.util.ZipUtil;
import com.rentedex.ctp.util.json.JSONUtil;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;

/**
 * 数据魔方信息导出
 */
public class BusinessModuleExportManager4Magic extends AbstractBusinessModuleExportManager {
    /**
     * Collaborators are not created here; each is filled through the setters at the end of the
     * class, and the export, import and save methods dereference them directly, so a missing
     * injection surfaces as a NullPointerException on first use.
     */
    private ICAP4MagicIncisionManager cap4MagicIncisionManager;
    private IMagicInterfaceDefineDao magicInterfaceDefineDao;
    private CAP4FormCacheManager cap4FormCacheManager;
    private ICAP4MagicManager cap4MagicManager;
    private IMagicReflectionRelationDao magicReflectionRelationDao;
    private IMagicProviderDao magicProviderDao;
    private CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO;
    private IMagicServiceSummaryDao magicServiceSummaryDao;
    private FormulaDAO formulaDAO;

    private CAP4FormTriggerRecordDAO cap4FormTriggerRecordDAO;
    private CAP4FormBusinessRelationManager cap4FormBusinessRelationManager;
    private static final Log LOGGER = CtpLogFactory.getLog(BusinessModuleExportManager4Magic.class);

    /**
     * Keys inside the "MagicBusinessRelation" map: exportData writes SERVICE_MAPPING,
     * INVOKE_SERVICE and EXPORT_VERSION, and importData reads the same texts back, so renaming one
     * breaks reading packages written with the old value.
     */
    private static final String SERVICE_MAPPING = "serviceMapping";
    private static final String INVOKE_SERVICE = "invokeServices";
    private static final String PROVIDER_SERVICE_IMPL = "providerServiceImpl";
    private static final String PROVIDER_SERVICES = "providerServices";
    private static final String EXPORT_VERSION = "exportVersion";

    /**
     * Both managers share one interface; exportProvider and importProviderService choose between
     * them by the ServiceConfig business type, external configs going to the first and internal
     * ones to the second.
     */
    private IMagicExportManager magicExternalExportManager;
    private IMagicExportManager magicInternalExportManager;

    /**
     * Static, so one map serves every instance; keys are "currentUserId_bizConfigId",
     * saveImportData adds the result, clearBusinessData rolls back and removes it, and
     * finalSaveRedirectData removes it without rolling back.
     */
    private static Map<String, MagicImportResult> importResultMap = new HashMap<String, MagicImportResult>();

    /**
     * Constant sort key reported to the module framework; it does not depend on any input.
     */
    @Override
    public Integer getSort() {
        return 5;
    }

    /**
     * Works form by form: each non-null form contributes its exported linkages and triggers plus
     * call-point keys, and after the loop the keys are resolved in one batch to mappings, services
     * and enum ids before the result map is written to rootMap.
     */
    @Override
    public void exportData(BusinessDataBean businessDataBean, Map<String, Object> rootMap) throws BusinessException {

        List<Map<String, Object>> relationMapList = new ArrayList<Map<String, Object>>();//保存联动JSON信息的集合集合
        List<Map<String, Object>> triggerMapList = new ArrayList<Map<String, Object>>();//保存触发JSON信息的集合集合

        // Collects call-point keys of the form "ownerId_suffix", for example relation 101 with
        // selected field "field0003" gives "101_field0003"; being a set, a point reached twice is
        // queried only once in getMappingByPoints.
        Set<String> callPoint = new HashSet<String>();
        for (FormBean formBean : businessDataBean.getFormBeanList()) {
            if (null == formBean) {
                continue;
            }
            //获取联动数据
            Set<FormRelationshipBean> relationList = cap4FormCacheManager.getFormRelationshipBeanListByFormId(formBean.getId());
            for (FormRelationshipBean relation : relationList) {
                // Only linkages whose application type is the inner key and whose relation object
                // is not the current form are exported; all others are left out of both the JSON
                // and the call points.
                if (FormRelationEnums.relationApplicationType.inner.getKey().equals(relation.getApplicationType()) && !FormRelationEnums.RelationObjType.RELATION_CURRENT_FORM.getKey().equals(relation.getRelationObjType())) {
                    Map<String, Object> exportMap = relation.getJsonMap4Export(businessDataBean);

                    // The target form id is dropped from the exported linkage JSON, and the same
                    // is done for triggers below.
                    exportMap.remove("targetFormId");
                    relationMapList.add(exportMap);

                    //获取关联的数据魔方信息
                    Long id = relation.getId();
                    FormBean sourceForm = cap4FormCacheManager.getForm(relation.getSourceFormId());
                    // targetFb may be null; that decides which display-text branch runs for
                    // condition formulas further down.
                    FormBean targetFb = cap4FormCacheManager.getForm(relation.getTargetFormId());
                    List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>();
                    for (FormRelationshipMapBean ship : relation.getRelationMapList()) {
                        // A copy is taken so the service identifiers put into params below land
                        // only in the exported JSON and not in the cached ship's own parameters.
                        Map<String, Object> params = new HashMap(ship.getParams());
                        String bid = ParamUtil.getString(params, "businessId");
                        String versionid = ParamUtil.getString(params, "versionId");
                        String serviceName = ParamUtil.getString(params, "methodName");
                        MagicInterfaceDefineEntity serviceEntry = null;
                        Map<String, Object> shipJSON = ship.toJsonObject(businessDataBean);
                        // When the ship already names business id, version id and method name the
                        // definition is loaded directly; otherwise it is found through the call
                        // point, built the same way as the keys added to callPoint further down.
                        if (!Strings.isBlank(bid) && !Strings.isBlank(versionid) && !Strings.isBlank(serviceName)) {
                            serviceEntry = magicInterfaceDefineDao.loadDefineById(bid, versionid, serviceName);
                        } else {
                            // Relation type 1 looks the entry up by "relationId_selectedField" as
                            // a user method, type 2 by "relationId_conditionFormulaId" as a system
                            // method, and the auto-increase-row type by the relation id plus that
                            // enum constant's name.
                            if (relation.getRelationType() == 1) {
                                serviceEntry = cap4MagicManager.getServiceEntryByCallPoint(relation.getId() + "_" + ship.getSelectedField(), MagicEnums.BusinessMethodType.RELATION_USER);
                            } else if (relation.getRelationType() == 2) {
                                serviceEntry = cap4MagicManager.getServiceEntryByCallPoint(relation.getId() + "_" + ship.getConditionFormulaId(), MagicEnums.BusinessMethodType.RELATION_SYS);
                            } else if (relation.getRelationType() == FormRelationEnums.ViewSelectType.auto_increase_row.getKey()) {
                                serviceEntry = cap4MagicManager.getServiceEntryByCallPoint(relation.getId() + "_" + FormRelationEnums.ViewSelectType.auto_increase_row.name(), MagicEnums.BusinessMethodType.RELATION_USER);
                            }
                            if (serviceEntry != null) {
                                params.put("businessId", serviceEntry.getBusinessId());
                                params.put("versionId", serviceEntry.getVersionId());
                                params.put("methodName", serviceEntry.getMethodName());
                            }
                            // Only on this fallback path is the exported params map replaced, so
                            // the package carries the resolved identifiers even when the stored
                            // ship lacked them; if no entry was found the copied params go out
                            // unchanged.
                            shipJSON.put("params", params);
                        }

                        // Condition formulas are re-exported for relation types 1 and 4 only, and
                        // only when the ship has a condition formula object.
                        if (relation.getRelationType() == 1 || relation.getRelationType() == 4) {
                            CtpFormula formula = cap4FormCacheManager.getFormula(ship.getConditionFormulaId());
                            if (ship.getConditionFormula() != null) {
                                Map<String, Object> conditionFormula = FormDesignUtil.getFormulaJsonMap4Export(sourceForm, formula, ship.getConditionFormula(), businessDataBean);
                                // With a target form, the display text has its field names
                                // rewritten through that form's name mapper; without one, the text
                                // is produced from the service entry's converted detail instead,
                                // and if neither exists the conditionFormula left by toJsonObject
                                // is kept.
                                if (targetFb != null) {
                                    String display = ship.getConditionFormula().getFormulaForDisplay();
                                    Map<String, String> fieldMaps = MagicPrivateUtils.getNewNameMapper(targetFb);
                                    String formulaDisplay = MagicPrivateUtils.replatFieldNames(fieldMaps, display);
                                    conditionFormula.put("expression4Display", formulaDisplay);
                                    shipJSON.put("conditionFormula", conditionFormula);
                                } else if (serviceEntry != null) {
                                    Object display = ship.getConditionFormula().getFormulaForDisplay(MagicPrivateUtils.convert(serviceEntry), 1);
                                    Map<String, String> fieldMaps = MagicPrivateUtils.getNewNameMapper(targetFb);
                                    String formulaDisplay = MagicPrivateUtils.replatFieldNames(fieldMaps, display.toString());
                                    conditionFormula.put("expression4Display", formulaDisplay);
                                    shipJSON.put("conditionFormula", conditionFormula);
                                }
                            }
                        }
                        mapList.add(shipJSON);
                    }
                    exportMap.put("relationMapList", mapList);


                    // A second pass over the same ships records the call points; it depends on the
                    // relation type alone, so it runs whether or not a service entry was found
                    // above.
                    for (FormRelationshipMapBean ship : relation.getRelationMapList()) {
                        if (FormRelationEnums.ViewSelectType.user.getKey() == relation.getRelationType()) {
                            callPoint.add(id + "_" + ship.getSelectedField());
                        } else if (FormRelationEnums.ViewSelectType.system.getKey() == relation.getRelationType()) {
                            callPoint.add(id + "_" + ship.getConditionFormulaId());
                        } else if (FormRelationEnums.ViewSelectType.auto_increase_row.getKey() == relation.getRelationType()) {
                            callPoint.add(id + "_" + FormRelationEnums.ViewSelectType.auto_increase_row.name());
                        }
                    }
                }
            }
            //获取触发数据
            Set<FormTriggerBean> triggerList = cap4FormCacheManager.getFormTriggerBeanListByFormId(formBean.getId());
            for (FormTriggerBean triggerBean : triggerList) {
                // A trigger is taken only when this form is its source and its type is
                // DataInterface or OuterForm; both kinds are written with the DataInterface type,
                // so the importer sees a single type.
                if (triggerBean.getSourceFormId() == formBean.getId().longValue() && (triggerBean.getType().equals(FormTriggerBean.TriggerBusinessType.DataInterface.getKey()) || triggerBean.getType().equals(FormTriggerBean.TriggerBusinessType.OuterForm.getKey()))) {
                    Map<String, Object> exportMap = triggerBean.getJsonMap4Export(businessDataBean);
                    exportMap.remove("targetFormId");
                    exportMap.put("type", FormTriggerBean.TriggerBusinessType.DataInterface.getKey());

                    // For OuterForm triggers, each formula-type fill-back of an Update action gets
                    // its expression4Display in formulaList rebuilt with the target form's field
                    // names, matched by comparing the fill-back value with the formula entry's id
                    // text.
                    if (FormTriggerBean.TriggerBusinessType.OuterForm.getKey().equals(triggerBean.getType())) {
                        List<Map<String, Object>> formulaMapList = (List<Map<String, Object>>) exportMap.get("formulaList");
                        FormBean targetFb = this.getCap4FormCacheManager().getForm(triggerBean.getTargetFormId());
                        Map<String, String> fieldMaps = MagicPrivateUtils.getNewNameMapper(targetFb);

                        for (FormTriggerActionBean action : triggerBean.getActionList()) {
                            if (FormTriggerBean.TriggerType.Update.getKey().equals(action.getParam("triggerType").toString())) {
                                List<SimpleObjectBean> fillBackList = (List<SimpleObjectBean>) action.getParam(FormTriggerBean.ActionParam.FillBack.getKey());
                                for (SimpleObjectBean sob : fillBackList) {
                                    if (FormTriggerBean.FillBackType.formula.getKey().equals(sob.getType())) {
                                        Long formulaId = Long.valueOf(sob.getValue());
                                        // The formula bean is read from the fill-back's extra
                                        // attributes first and loaded from the cache only if
                                        // absent; a failed load leaves it null, so that formula
                                        // keeps the display text getJsonMap4Export produced.
                                        FormFormulaBean ffb = (FormFormulaBean) sob.getExtraAttr(formulaId.toString());
                                        if (ffb == null) {
                                            try {
                                                ffb = this.getCap4FormCacheManager().loadFormFormulaBean(formBean, formulaId);
                                            } catch (BusinessException e) {

                                            }
                                        }
                                        if (ffb != null) {
                                            String formulaDisplay = MagicPrivateUtils.replatFieldNames(fieldMaps, ffb.getFormulaForDisplay());
                                            for (Map<String, Object> formula : formulaMapList) {
                                                if (sob.getValue().equals(ParamUtil.getString(formula, "id"))) {
                                                    formula.put("expression4Display", formulaDisplay);
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }

                    triggerMapList.add(exportMap);
                    //获取关联的数据魔方信息
                    Long id = triggerBean.getId();
                    // Every action of an exported trigger yields one call point
                    // "triggerId_actionId", for example trigger 55 with action 7 gives "55_7".
                    for (FormTriggerActionBean action : triggerBean.getActionList()) {
                        callPoint.add(id + "_" + action.getId());
                    }
                }
            }

        }
        List<String> points = new ArrayList<String>(callPoint);
        // All collected points are resolved in one call, and each returned mapping is exported
        // through its own getExportData form.
        List<MagicReflectionRelationPO> smList = cap4MagicManager.getMappingByPoints(points);
        List<Map<String, Object>> exportRelations = new ArrayList<Map<String, Object>>();
        for (MagicReflectionRelationPO p : smList) {
            exportRelations.add(p.getExportData());
        }


        Map<String, Object> businessRelationMap = new HashMap<String, Object>();
        //获取所有关联的数据魔方服务
        Map<String, List<MagicInterfaceDefineEntity>> relations = cap4MagicManager.getServicesEntryByMapping(smList);
        // Fields whose inputType is one of these four choice components point at an enum, so those
        // enum ids are registered on the BusinessDataBean for export together with the services.
        List<String> enumInputTypes = new ArrayList<String>();
        enumInputTypes.add(FormFieldComEnum.SELECT.getKey());
        enumInputTypes.add(FormFieldComEnum.IMAGE_SELECT.getKey());
        enumInputTypes.add(FormFieldComEnum.RADIO.getKey());
        enumInputTypes.add(FormFieldComEnum.IMAGE_RADIO.getKey());
        for (Map.Entry<String, List<MagicInterfaceDefineEntity>> entry : relations.entrySet()) {
            List<MagicInterfaceDefineEntity> values = entry.getValue();
            for (MagicInterfaceDefineEntity e : values) {
                String ext1 = e.getExt1();
                // A definition without ext1 text, or whose ext1 JSON has no "fieldLimit" object,
                // contributes no enum ids.
                if (Strings.isBlank(ext1)) {
                    continue;
                }
                Map<String, Object> ext = JSONUtil.parseJSONString(ext1, Map.class);
                Map<String, Object> fieldLimits = (Map<String, Object>) ext.get("fieldLimit");
                if (fieldLimits == null) {
                    continue;
                }
                for (Map.Entry<String, Object> limit : fieldLimits.entrySet()) {
                    // Each limit value is turned into text and parsed as JSON; when its inputType
                    // matches, the "value" entry becomes the enum id, for example a value of 123
                    // calls addEnumsId(123), and a missing value gives 0.
                    Map<String, Object> itemLists = JSONUtil.parseJSONString((String) limit.getValue().toString(), Map.class);
                    if (itemLists != null && enumInputTypes.contains(itemLists.get("inputType"))) {
                        Long enumId = ParamUtil.getLong(itemLists, "value", 0l);
                        businessDataBean.addEnumsId(enumId);
                    }
                }
            }

        }
        List<ServiceConfig> invokeServices = cap4MagicManager.convertEntrys(relations);
        businessRelationMap.put("relation", relationMapList);
        businessRelationMap.put("trigger", triggerMapList);
        businessRelationMap.put(SERVICE_MAPPING, exportRelations);
        // Invoke services go into the package as one JSON text rather than a list; importData
        // parses that text back with parseJSonListObj_Class.
        businessRelationMap.put(INVOKE_SERVICE, JSONUtils.getJSonString(invokeServices));
        // Provider services are all services of this business config, not just those reached
        // through call points, and are written through the internal or external export manager
        // rather than into businessRelationMap.
        List<ServiceConfig> providerServices = cap4MagicManager.getAllServicesByBizId(businessDataBean.getBizConfigBean().getId(), Collections.<String, Object>emptyMap());
        this.exportProvider(businessDataBean, providerServices);
        // The latest update version is stored so importData can choose between the current import
        // path and the importMagicService path.
        businessRelationMap.put(EXPORT_VERSION, CAP4MagicCacheInitializer.getLatestUpdateVersion());
        rootMap.put("MagicBusinessRelation", businessRelationMap);
    }

    /**
     * For each service config, loads the provider records stored for its business id and version
     * and adds each record's export JSON; a null or empty provider list adds nothing.
     */
    private List<Map<String, Object>> getProviderServiceImpls(List<ServiceConfig> providerServices) {
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (ServiceConfig mmc : providerServices) {
            List<MagicServiceProviderPO> providerPOList = magicProviderDao.loadProviders(mmc.getBusinessId(), mmc.getVersion());
            if (providerPOList != null && !providerPOList.isEmpty()) {
                for (MagicServiceProviderPO l : providerPOList) {
                    result.add(l.getExportJSON());
                }
            }
        }
        return result;
    }

    /**
     * Rebuilds services, linkages, triggers and mappings from the "MagicBusinessRelation" entry,
     * recording every imported piece on one MagicImportResult that saveImportData and
     * redirectBusiness later read from the BusinessDataBean.
     */
    @Override
    public void importData(BusinessDataBean businessDataBean, Map<String, Object> dataMap) throws BusinessException {
        Map<String, Object> businessRelationMap = (Map<String, Object>) dataMap.get("MagicBusinessRelation");

        // A missing version reads as empty text; it is compared below with the current latest
        // update version turned into text.
        String export_version = ParamUtil.getString(businessRelationMap, EXPORT_VERSION, "");
        String invokeServices = ParamUtil.getString(businessRelationMap, INVOKE_SERVICE);
        String providerServices = ParamUtil.getString(businessRelationMap, PROVIDER_SERVICES);

        List<ServiceConfig> invokeList = new ArrayList<ServiceConfig>();
        // Both service lists start empty and are filled by parsing the JSON texts from the
        // package.
        JSONUtils.parseJSonListObj_Class(invokeServices, invokeList, ServiceConfig.class);
        List<ServiceConfig> providersList = new ArrayList<ServiceConfig>();
        JSONUtils.parseJSonListObj_Class(providerServices, providersList, ServiceConfig.class);

        MagicImportResult importServiceResult = new MagicImportResult();
        importServiceResult.setExportVersion(export_version);

        // When the package version equals the current one, provider services are read from the zip
        // files in the unpacked package folder and invoke services are imported separately;
        // otherwise a single importMagicService call handles both from the JSON texts and the
        // providerEntry maps.
        if (String.valueOf(CAP4MagicCacheInitializer.getLatestUpdateVersion()).equals(export_version)) {

            this.importProviderService(businessDataBean, importServiceResult);
            cap4MagicManager.importInvokeService(invokeList, businessDataBean, importServiceResult);
        } else {
            Map<String, Object> providerEntryFormRelation = (Map<String, Object>) businessRelationMap.get("providerEntryFormRelation");
            if (providerEntryFormRelation == null) {
                // A null providerEntryFormRelation is replaced with an empty immutable map before
                // being passed on.
                providerEntryFormRelation = Collections.<String, Object>emptyMap();
            }
            Map<String, Object> providerEntryLimit = (Map<String, Object>) businessRelationMap.get("providerEntryLimit");
            cap4MagicManager.importMagicService(invokeList, providersList, providerEntryFormRelation, businessDataBean, providerEntryLimit, importServiceResult, invokeServices, providerServices);
            businessDataBean.setMagicImportResultInfo(importServiceResult);
            importServiceResult.setExportVersion(export_version);
        }
        businessDataBean.setMagicImportResultInfo(importServiceResult);

        List<Map<String, Object>> relationMapList = (List<Map<String, Object>>) businessRelationMap.get("relation");
        List<FormRelationshipBean> relationShips = new ArrayList<FormRelationshipBean>();
        // A relation is flagged as conflicting only when ids are kept rather than reset and a
        // relationship with the old id is already cached; the flag is passed to the
        // FormRelationshipBean constructor.
        if (Strings.isNotEmpty(relationMapList)) {
            for (Map<String, Object> jsonMap : relationMapList) {
                boolean conflict = false;
                if (!businessDataBean.isResetId()) {
                    Long oldId = ParamUtil.getLong(jsonMap, "id");
                    if (cap4FormCacheManager.getFormRelationshipBean(oldId) != null) {
                        conflict = true;
                    }
                }
                FormRelationshipBean shipMap = new FormRelationshipBean(businessDataBean, jsonMap, conflict);
                relationShips.add(shipMap);
            }
            businessDataBean.getRelationshipBeanList().addAll(relationShips);
        }
        List<Map<String, Object>> triggerMapList = (List<Map<String, Object>>) businessRelationMap.get("trigger");
        List<FormTriggerBean> triggerList = new ArrayList<FormTriggerBean>();
        // The relationships are set on the import result even when the list is empty, so
        // redirectBusiness and rollback always see a list here.
        importServiceResult.setRelationShips(relationShips);
        if (Strings.isNotEmpty(triggerMapList)) {
            for (Map<String, Object> jsonMap : triggerMapList) {
                boolean conflict = false;
                if (!businessDataBean.isResetId()) {
                    // With ids kept, every trigger entry must have an "id"; a trigger whose old id
                    // is already cached is marked as a conflict.
                    Long oldId = Long.valueOf(jsonMap.get("id").toString());
                    conflict = null != cap4FormCacheManager.getFormTriggerBean(oldId);
                }
                // Maps an old fill-back formula id to the business id, version id and method name
                // of the action that uses it; if two actions share a formula id, the later
                // action's service wins.
                Map<String, String[]> formulaMapService = new HashMap<String, String[]>();
                List<Map<String, Object>> actionMapJsonList = (List<Map<String, Object>>) jsonMap.get("actionList");
                for (Map<String, Object> action : actionMapJsonList) {
                    Map<String, Object> paramJsonMap = (Map<String, Object>) action.get("param");
                    List<Map<String, Object>> fillBackMapList = (List<Map<String, Object>>) paramJsonMap.get(FormTriggerBean.ActionParam.FillBack.getKey());
                    String businessId = ParamUtil.getString(paramJsonMap, "businessId");
                    String versionId = ParamUtil.getString(paramJsonMap, "versionId");
                    String methodName = ParamUtil.getString(paramJsonMap, "methodName");
                    String[] serviceInfo = new String[]{businessId, versionId, methodName};
                    if (fillBackMapList != null) {
                        for (Map<String, Object> map : fillBackMapList) {
                            SimpleObjectBean object = new SimpleObjectBean();
                            object.setType((String) map.get("type"));
                            if (object.getType().equals(FormTriggerBean.FillBackType.formula.getKey())) {
                                String oldFormulaId = (String) map.get("value");
                                formulaMapService.put(oldFormulaId, serviceInfo);
                            }
                        }
                    }
                }
                List<Map<String, Object>> formulaMapList = (List<Map<String, Object>>) jsonMap.get("formulaList");
                if (Strings.isNotEmpty(formulaMapList)) {
                    // The stored source form id is translated to the imported form's new id, so
                    // formulas are parsed against the form created by this import.
                    Long oldSourceFormId = Long.valueOf(jsonMap.get("sourceFormId").toString());
                    Long newSourceFormId = businessDataBean.getNewIdByOldId(oldSourceFormId);
                    FormBean sourceForm = cap4FormCacheManager.getForm(newSourceFormId);
                    for (Map<String, Object> formulaMap : formulaMapList) {
                        // Formulas tied to a service are imported with that service's detail,
                        // built from the entry and summary recorded on the import result; all
                        // others use the plain variant, both with mode 2.
                        String[] serviceInfo = formulaMapService.get(ParamUtil.getString(formulaMap, "id", ""));
                        if (serviceInfo != null) {
                            MagicInterfaceDefineEntity serviceEntry = importServiceResult.getServiceEntry(serviceInfo[0], serviceInfo[1], serviceInfo[2]);
                            MagicServiceSummary serviceSummary = importServiceResult.getServiceSummary(serviceInfo[0], serviceInfo[1]);
                            MagicServiceDetail detail = MagicPrivateUtils.convert(serviceSummary, serviceEntry);
                            FormDesignUtil.getFormulaFromMap4Import(businessDataBean, detail, formulaMap, sourceForm, 2);
                        } else {
                            FormDesignUtil.getFormulaFromMap4Import(businessDataBean, formulaMap, sourceForm, 2, true);
                        }
                    }
                }
                // The trigger bean is built after the formula pass, from the same JSON map and the
                // same BusinessDataBean.
                FormTriggerBean newTriggerBean = new FormTriggerBean(jsonMap, businessDataBean, conflict);
                for (FormTriggerActionBean action : newTriggerBean.getActionList()) {
                    Map<String, Object> params = action.getParam();
                    String bId = ParamUtil.getString(params, "businessId");
                    String versionId = ParamUtil.getString(params, "versionId");
                    String methodName = ParamUtil.getString(params, "methodName");
                    MagicInterfaceDefineEntity entity = importServiceResult.getServiceEntry(bId, versionId, methodName);
                    // Every imported action becomes a DataMagicInterface action, but dataMagicId
                    // is added only when the action's identifiers resolve to an entry on the
                    // import result.
                    action.setType(FormTriggerBean.TriggerType.DataMagicInterface.getKey());
                    if (entity != null) {
                        action.addParam("dataMagicId", entity.getId());
                        String triggerType = ParamUtil.getString(action.getParam(), "triggerType", "");
                        // For a Distribution action whose provider is ON and of the default-form
                        // type, the provider source is parsed as the trigger's target form id;
                        // text that does not parse is logged and the target is left unchanged.
                        if (FormTriggerBean.TriggerType.Distribution.getKey().equals(triggerType)) {
                            MagicServiceProviderPO provider = magicProviderDao.loadProviders(entity.getBusinessId(), entity.getVersionId(), MagicEnums.ProviderStatus.ON);
                            if (provider != null && (MagicEnums.ProviderType.DEFAULT_FORM.getType()).equals(provider.getSourceType())) {
                                try {
                                    Long source = Long.parseLong(provider.getSource());
                                    newTriggerBean.setTargetFormId(source);
                                } catch (Exception e) {
                                    LOGGER.warn("绑定反馈事件失败" + e.getLocalizedMessage());
                                }

                            }
                        }

                    }
                }
                triggerList.add(newTriggerBean);
            }
            businessDataBean.getTriggerBeanList().addAll(triggerList);
        }

        // Mappings are imported last, after relationships and triggers have been added to the
        // BusinessDataBean, and are then recorded on the import result together with the triggers.
        List<Map<String, Object>> serviceMapping = (List<Map<String, Object>>) businessRelationMap.get(SERVICE_MAPPING);
        List<MagicReflectionRelationPO> allRelations = cap4MagicManager.importMagicMappings(serviceMapping, businessDataBean);
        importServiceResult.addRelations(allRelations);
        importServiceResult.setTriggerBeans(triggerList);
    }

    /**
     * Builds the summary shown during redirect: one row per calling trigger action or linkage
     * ship, sorted into invokeSuccess or invokeError by whether its provider's source can be
     * found, plus one row per provider-side service; "total" is the count of error rows as text.
     */
    private Map<String, Object> convert(List<FormBean> newFormBean, CAP4FormCacheManager cap4FormCacheManager, MagicImportResult magicImportResult) {
        // Rows are produced only for triggers and ships whose source form is among the forms of
        // this import.
        Map<Long, FormBean> formBeanMap = new HashMap<Long, FormBean>();
        for (FormBean fb : newFormBean) {
            if (fb != null)
                formBeanMap.put(fb.getId(), fb);
        }
        Map<Long, MagicInterfaceDefineEntity> allServices = new HashMap<Long, MagicInterfaceDefineEntity>();
        allServices.putAll(magicImportResult.getInvokeExistsService());
        allServices.putAll(magicImportResult.getInvokeNotExistsService());
        // Keys every invoke-side service by "businessId_versionId_methodName" so mapping configs,
        // which name the callee business, version and method, can be matched to a service.
        Map<String, MagicInterfaceDefineEntity> tempMap1 = new HashMap<String, MagicInterfaceDefineEntity>();
        for (MagicInterfaceDefineEntity m : allServices.values()) {
            tempMap1.put(m.getBusinessId() + "_" + m.getVersionId() + "_" + m.getMethodName(), m);
        }
        // Maps a call point to its service: for each imported mapping, each method it names is
        // looked up with the callee business and version, and the last match for a point is kept.
        Map<String, MagicInterfaceDefineEntity> allRelationMap = new HashMap<String, MagicInterfaceDefineEntity>();
        for (MagicReflectionRelationPO p : magicImportResult.getAllRelations()) {
            String bid = p.getCalleeBusinessId();
            String vid = p.getVersionId();
            List<MethodMappingConfig> mmcList = new ArrayList<MethodMappingConfig>();
            JSONUtils.parseJSonListObj_Class(p.getMappingConfig(), mmcList, MethodMappingConfig.class);
            for (MethodMappingConfig mc : mmcList) {
                MagicInterfaceDefineEntity tempEntry = (MagicInterfaceDefineEntity) tempMap1.get(bid + "_" + vid + "_" + mc.getMethodName());
                if (tempEntry != null) {
                    allRelationMap.put(p.getCallingPoint(), tempEntry);
                }
            }
        }
        Map<String, Object> result = new HashMap<String, Object>();
        List<Map<String, Object>> invokeSuccessInfo = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> invokeErrorInfo = new ArrayList<Map<String, Object>>();
        List<Map<String, Object>> providerInfo = new ArrayList<Map<String, Object>>();
        Map<String, Object> data = null;
        for (FormTriggerBean trigger : magicImportResult.getTriggers()) {
            FormBean sourceFormBean = (FormBean) formBeanMap.get(trigger.getSourceFormId());
            if (sourceFormBean == null) {
                continue;
            }
            for (FormTriggerActionBean action : trigger.getActionList()) {
                // The service id comes from the dataMagicId that importData adds; an action
                // without it looks up 0, and actions whose id is not among the invoke services are
                // skipped.
                Long serviceId = ParamUtil.getLong(action.getParam(), "dataMagicId", Long.valueOf(0));
                MagicInterfaceDefineEntity invokeService = (MagicInterfaceDefineEntity) allServices.get(serviceId);
                if (invokeService == null) {
                    continue;
                }
                data = new HashMap<String, Object>();
                data.put("formName", sourceFormBean.getFormName());
                String serviceName = invokeService.getName(AppContext.getLocale());
                if (serviceName != null)
                    data.put("dataService", serviceName);
                else
                    data.put("dataService", "");
                // Providers are looked up by the service's "businessId_versionId_methodName" key.
                MagicServiceProviderPO currentProvider = (MagicServiceProviderPO) magicImportResult.getProviders().get(invokeService.getBusinessId() + "_" + invokeService.getVersionId() + "_" + invokeService.getMethodName());
                data.put("shipName", trigger.getName());
                data.put("shipType", "trigger");
                data.put("serviceType", "调用");
                if (currentProvider != null) {
                    try {
                        boolean isExists = false;
                        // A default-form provider must name a form in the CAP4 cache, a CAP3 form
                        // provider a form in the formCacheManager bean, and any other source type
                        // counts as success with "-" as provider; a missing form or non-numeric
                        // source puts the row in invokeError with an empty provider.
                        if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(currentProvider.getSourceType())) {
                            FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(currentProvider.getSource()));
                            if (fb != null) {
                                isExists = true;
                                data.put("dataProvider", fb.getFormName());
                                invokeSuccessInfo.add(data);
                            }
                        } else if (MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(currentProvider.getSourceType())) {
                            FormCacheManager formCacheManager = (FormCacheManager) AppContext.getBean("formCacheManager");
                            com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(Long.parseLong(currentProvider.getSource()));
                            if (fb != null) {
                                data.put("dataProvider", fb.getFormName());
                                invokeSuccessInfo.add(data);
                                isExists = true;
                            }
                        } else {
                            isExists = true;
                            data.put("dataProvider", "-");
                            invokeSuccessInfo.add(data);
                        }
                        if (!isExists) {
                            data.put("dataProvider", "");
                            invokeErrorInfo.add(data);
                        }
                    } catch (NumberFormatException e) {
                        data.put("dataProvider", "");
                        invokeErrorInfo.add(data);
                    }
                } else {
                    data.put("dataProvider", "");
                    invokeErrorInfo.add(data);
                }
            }
        }
        for (FormRelationshipBean ship : magicImportResult.getShips()) {
            FormBean sourceFormBean = (FormBean) formBeanMap.get(ship.getSourceFormId());
            if (sourceFormBean == null) {
                continue;
            }
            for (FormRelationshipMapBean shipMap : ship.getRelationMapList()) {
                // The call point uses the selected field for user-type relations and the condition
                // formula id for every other type, matching the keys built at export for those two
                // types.
                String point = "";
                if (FormRelationEnums.ViewSelectType.user.getKey() == ship.getRelationType()) {
                    point = ship.getId() + "_" + shipMap.getSelectedField();
                } else {
                    point = ship.getId() + "_" + shipMap.getConditionFormulaId();
                }
                MagicInterfaceDefineEntity invokeService = allRelationMap.get(point);
                if (invokeService == null) {
                    continue;
                }
                data = new HashMap<String, Object>();
                data.put("formName", sourceFormBean.getFormName());
                String serviceName = invokeService.getName(AppContext.getLocale());
                if (serviceName != null)
                    data.put("dataService", serviceName);
                else
                    data.put("dataService", "");
                MagicServiceProviderPO currentProvider = (MagicServiceProviderPO) magicImportResult.getProviders().get(invokeService.getBusinessId() + "_" + invokeService.getVersionId() + "_" + invokeService.getMethodName());
                data.put("shipName", ship.getName());
                data.put("shipType", "relation");
                data.put("serviceType", "调用");
                // Here a provider must also have a non-blank source, and a provider whose source
                // type is neither form type gets no success branch, so such a row lands in
                // invokeError.
                if (currentProvider != null && Strings.isNotBlank(currentProvider.getSource())) {
                    try {

                        boolean isExists = false;
                        if (MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(currentProvider.getSourceType())) {
                            FormBean fb = cap4FormCacheManager.getForm(Long.parseLong(currentProvider.getSource()));
                            if (fb != null) {
                                isExists = true;
                                data.put("dataProvider", fb.getFormName());
                                invokeSuccessInfo.add(data);
                            }
                        } else if (MagicEnums.ProviderType.DEFAULT_FORM_CAP3.getType().equals(currentProvider.getSourceType())) {
                            FormCacheManager formCacheManager = (FormCacheManager) AppContext.getBean("formCacheManager");
                            com.rentedex.ctp.form.bean.FormBean fb = formCacheManager.getForm(Long.parseLong(currentProvider.getSource()));
                            if (fb != null) {
                                data.put("dataProvider", fb.getFormName());
                                invokeSuccessInfo.add(data);
                                isExists = true;
                            }
                        }
                        if (!isExists) {
                            data.put("dataProvider", "");
                            invokeErrorInfo.add(data);
                        }
                    } catch (NumberFormatException e) {
                        data.put("dataProvider", "");
                        invokeErrorInfo.add(data);
                    }
                } else {
                    data.put("dataProvider", "");
                    invokeErrorInfo.add(data);
                }

            }

        }
        // The same map is reused for the provider side; these rows take their provider entry by
        // the service id as text, and formName is set only when the service's form is among the
        // imported forms.
        allServices.clear();
        allServices.putAll(magicImportResult.getProviderExistsServices());
        allServices.putAll(magicImportResult.getProviderNewsServices());
        for (Map.Entry<Long, MagicInterfaceDefineEntity> entry : allServices.entrySet()) {
            data = new HashMap<String, Object>();
            MagicInterfaceDefineEntity entity = entry.getValue();
            FormBean sourceFormBean = (FormBean) formBeanMap.get(entity.getFormId());
            if (sourceFormBean != null)
                data.put("formName", sourceFormBean.getFormName());

            data.put("dataService", MagicPrivateUtils.getI18nNames(entity));
            MagicServiceProviderPO currentProvider = (MagicServiceProviderPO) magicImportResult.getProviders().get(String.valueOf(entity.getId()));
            if (currentProvider != null)
                data.put("dataProvider", currentProvider.getSource());
            data.put("serviceType", "被调用");
            providerInfo.add(data);
        }
        // Only failures are counted, so "total" is 0 when every calling row found its provider.
        result.put("total", String.valueOf(invokeErrorInfo.size()));
        result.put("provider", providerInfo);
        result.put("invokeError", invokeErrorInfo);
        result.put("invokeSuccess", invokeSuccessInfo);
        return result;
    }

    /**
     * Runs only when importData left a result: it adds the summary, redirects the cached copy of
     * each imported trigger and relation, and stores their ids in the session for
     * mergeRedirectData and finalSaveRedirectData.
     */
    @Override
    public void redirectBusiness(BusinessRedirectDataBean businessRedirectDataBean, BusinessDataBean businessDataBean) throws BusinessException {
        MagicImportResult magicResult = businessDataBean.getMagicImportResultInfo();
        if (magicResult != null) {
            businessRedirectDataBean.addMagicResultInfo(convert(businessDataBean.getFormBeanList(), cap4FormCacheManager, magicResult));
            List<FormTriggerBean> magicTriggers = magicResult.getTriggers();
            List<Long> triggerIdList = new ArrayList<Long>();
            for (FormTriggerBean triggerBean : magicTriggers) {
                // Imported triggers absent from the cache are skipped and left out of the id list;
                // found ones are redirected and swapped into the BusinessDataBean's trigger list
                // in place of the imported bean.
                FormTriggerBean cacheTriggerBean = cap4FormCacheManager.getFormTriggerBean(triggerBean.getId());
                if (cacheTriggerBean == null) {
                    continue;
                }
                cacheTriggerBean.redirectBusiness(businessRedirectDataBean);
                //更新缓存
                businessDataBean.getTriggerBeanList().remove(triggerBean);
                businessDataBean.getTriggerBeanList().add(cacheTriggerBean);

                triggerIdList.add(triggerBean.getId());
            }
            // Session key "userId_bizConfigId_magic_trigger"; mergeRedirectData and
            // finalSaveRedirectData rebuild this exact key to read the list.
            AppContext.putSessionContext(AppContext.currentUserId() + "_" + businessDataBean.getBizConfigBean().getId() + "_magic_trigger", triggerIdList);
            //关联设置处理
            List<FormRelationshipBean> ships = magicResult.getShips();
            List<Long> relationIdList = new ArrayList<Long>(ships.size());
            // Every imported relationship id goes into the list, and its cached bean is handed to
            // the business relation manager for redirecting.
            for (FormRelationshipBean ship : ships) {
                FormRelationshipBean cacheRelationBean = cap4FormCacheManager.getFormRelationshipBean(ship.getId());
                cap4FormBusinessRelationManager.redirectBusiness(businessRedirectDataBean, cacheRelationBean);
                relationIdList.add(ship.getId());
            }
            AppContext.putSessionContext(AppContext.currentUserId() + "_" + businessDataBean.getBizConfigBean().getId() + "_magic_relation", relationIdList);
        }
    }

    /**
     * Groups the "businessRelation" redirect entries by sourceId, for example sourceIds 7, 7 and 9
     * give {7: two entries, 9: one entry}, then applies each group to the trigger or relation with
     * that id from the session lists redirectBusiness stored.
     */
    @Override
    public void mergeRedirectData(Map<String, List<Map<String, Object>>> redirectData, BizConfigBean bizConfigBean) throws BusinessException {
        List<Map<String, Object>> redirectMapList = redirectData.get("businessRelation");
        // No redirect entries means nothing to merge, and the session lists are not read.
        if (Strings.isEmpty(redirectMapList)) {
            return;
        }
        Map<Long, List<Map<String, Object>>> assortedRedirectMap = new HashMap<Long, List<Map<String, Object>>>();
        for (Map<String, Object> map : redirectMapList) {
            Long sourceId = Long.valueOf(map.get("sourceId").toString());
            List<Map<String, Object>> list = assortedRedirectMap.get(sourceId);
            if (list == null) {
                list = new ArrayList<Map<String, Object>>();
                assortedRedirectMap.put(sourceId, list);
            }
            list.add(map);
        }
        List<Long> triggerIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_magic_trigger");
        if (Strings.isNotEmpty(triggerIdList)) {
            for (Long triggerId : triggerIdList) {
                FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(triggerId);
                List<Map<String, Object>> redirectMap = assortedRedirectMap.get(triggerId);
                // Triggers and relations share the grouped map, so an id is matched against both
                // lists, and an id with no entries leaves its bean untouched.
                if (redirectMap != null && !redirectMap.isEmpty()) {
                    triggerBean.updateRedirectData(redirectMap);
                }
            }
        }
        List<Long> relationIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_magic_relation");
        if (Strings.isNotEmpty(relationIdList)) {
            for (Long relationId : relationIdList) {
                FormRelationshipBean relationBean = cap4FormCacheManager.getFormRelationshipBean(relationId);
                List<Map<String, Object>> redirectMap = assortedRedirectMap.get(relationId);
                if (redirectMap != null && !redirectMap.isEmpty()) {
                    cap4FormBusinessRelationManager.updateRedirectData(redirectMap, relationBean);
                }
            }
        }
    }

    /**
     * Rolls back what saveImportData recorded for this user and business config; a failure is only
     * logged, and the finally block removes the entry in every case, so a second call finds
     * nothing and rolls back nothing.
     */
    @Override
    public void clearBusinessData(BizConfigBean bizConfigBean) {
        String key = "";
        try {
            key = AppContext.currentUserId() + "_" + bizConfigBean.getId();
            MagicImportResult importResultStr = importResultMap.get(key);
            rollBackMagicResult(importResultStr);
        } catch (Exception e) {
            LOGGER.warn(e.getLocalizedMessage());
        } finally {
            importResultMap.remove(key);
        }
    }

    /**
     * Persists the import: service definitions, providers and summaries are replaced, triggers of
     * distribution services are retargeted to their provider form, and the result is recorded in
     * importResultMap so clearBusinessData can undo it.
     */
    @Override
    public void saveImportData(BusinessDataBean businessDataBean, List directSaveList) throws BusinessException {
        MagicImportResult magicImportResult = businessDataBean.getMagicImportResultInfo();
        if (magicImportResult != null) {
            Map<Long, MagicInterfaceDefineEntity> notExistsServices = magicImportResult.getInvokeNotExistsService();
            List<MagicInterfaceDefineEntity> entity = new ArrayList<MagicInterfaceDefineEntity>(notExistsServices.values());
            Map<Long, MagicInterfaceDefineEntity> providerNewServices = magicImportResult.getProviderNewsServices();
            entity.addAll(providerNewServices.values());
            // Definitions of provider services that already existed are deleted and not saved
            // again here; only the new invoke and provider definitions are saved, and
            // rollBackMagicResult saves the existing ones back.
            List<MagicInterfaceDefineEntity> deleted = new ArrayList<MagicInterfaceDefineEntity>(magicImportResult.getProviderExistsServices().values());
            magicInterfaceDefineDao.delete(deleted);
            magicInterfaceDefineDao.saveDefine(entity);

            List<MagicServiceProviderPO> providerPOS = new ArrayList<MagicServiceProviderPO>();
            providerPOS.addAll(magicImportResult.getExistsProviderCache().values());
            // Existing provider records are deleted before the new ones are saved, both read from
            // the caches on the import result.
            magicProviderDao.deleteProvides(providerPOS);
            providerPOS.clear();
            providerPOS.addAll(magicImportResult.getNewProviderCache().values());
            magicProviderDao.saveProviders(providerPOS);

            // 分发类服务的目标表单替换
            Set<String> businessIds = new HashSet<String>();
            Map<String, Long> providersMapper = new HashMap<String, Long>();
            for (MagicInterfaceDefineEntity entry : providerNewServices.values()) {
                if (MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE.getType() == entry.getServiceType()) {
                    businessIds.add(entry.getBusinessId());
                    MagicServiceProviderPO tempProvider = magicProviderDao.loadProviders(entry.getBusinessId(), entry.getVersionId(), MagicEnums.ProviderStatus.ON);
                    if (tempProvider != null && MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(tempProvider.getSourceType()) && MagicPrivateUtils.isNumeric(tempProvider.getSource())) {
                        providersMapper.put(entry.getBusinessId(), Long.parseLong(tempProvider.getSource()));
                    }
                }
            }
            for (MagicInterfaceDefineEntity entry : magicImportResult.getProviderExistsServices().values()) {
                if (MagicEnums.BusinessMethodType.TRIGGER_DISTRIBUTE.getType() == entry.getServiceType()) {
                    businessIds.add(entry.getBusinessId());
                    MagicServiceProviderPO tempProvider = magicProviderDao.loadProviders(entry.getBusinessId(), entry.getVersionId(), MagicEnums.ProviderStatus.ON);
                    if (tempProvider != null && MagicEnums.ProviderType.DEFAULT_FORM.getType().equals(tempProvider.getSourceType()) && MagicPrivateUtils.isNumeric(tempProvider.getSource())) {
                        providersMapper.put(entry.getBusinessId(), Long.parseLong(tempProvider.getSource()));
                    }
                }
            }

            List<MagicReflectionRelationPO> distributeRelations = magicReflectionRelationDao.getReflectionByBids(businessIds);
            List<CAPFormBusinessRelation> relationList = new ArrayList<CAPFormBusinessRelation>();
            for (MagicReflectionRelationPO t : distributeRelations) {
                String callPoint = t.getCallingPoint();
                // The trigger id is the text before the first "_" of the call point, for example
                // "3456_7890" gives 3456; non-numeric leading parts are skipped.
                String triggerId = callPoint.split("[_]")[0];
                if (MagicPrivateUtils.isNumeric(triggerId)) {
                    FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(Long.parseLong(triggerId));
                    Long targetFormId = providersMapper.get(t.getCalleeBusinessId());
                    // A trigger is moved only when its provider form differs from its current
                    // target: it leaves the old target form's trigger set, and its stored business
                    // relation row is deleted and queued to be saved again with the new target.
                    if (triggerBean != null && targetFormId != null && targetFormId.longValue() != triggerBean.getTargetFormId()) {
                        FormBean oldBean = cap4FormCacheManager.getForm(triggerBean.getTargetFormId());
                        if (oldBean != null) {
                            oldBean.removeFormTriggerSet(triggerBean.getId());
                        }
                        triggerBean.setTargetFormId(targetFormId);
                        cap4FormBusinessRelationDAO.deleteById(triggerBean.getId());

                        CAPFormBusinessRelation businessRelation = triggerBean.toCAPFormBusinessRelation();
                        relationList.add(businessRelation);
                    }

                }
            }
            if (!relationList.isEmpty()) {
                cap4FormBusinessRelationDAO.saveList(relationList);
            }
            magicServiceSummaryDao.deleteAll(magicImportResult.getExistsServiceSummaryList());
            magicServiceSummaryDao.saveAll(magicImportResult.getNewServiceSummaryList());
            // Each affected source form is evicted and reloaded after the relation rows are saved,
            // so the cache picks up the new targets.
            for (CAPFormBusinessRelation t : relationList) {
                cap4FormCacheManager.removeFormBean(t.getSourceFormId());
                cap4FormCacheManager.initForm(t.getSourceFormId());
            }

            List<MagicReflectionRelationPO> relations = magicImportResult.getAllRelations();
            magicReflectionRelationDao.saveAll(relations);
            // Recorded under the same "userId_bizConfigId" key that clearBusinessData and
            // finalSaveRedirectData use.
            importResultMap.put(AppContext.currentUserId() + "_" + businessDataBean.getBizConfigBean().getId(), magicImportResult);
        }
    }

    /**
     * Undoes the import recorded on the BusinessDataBean; a null result makes this a no-op.
     */
    @Override
    public void rollBackImportData(BusinessDataBean businessDataBean, List directDeleteList) throws BusinessException {
        MagicImportResult magicImportResult = businessDataBean.getMagicImportResultInfo();
        rollBackMagicResult(magicImportResult);
    }

    /**
     * Mappings are removed first; then every definition touched by the import is deleted and only
     * those that existed before are saved again, and providers and summaries are restored the same
     * way, leaving the records as they were before the import.
     */
    private void rollBackMagicResult(MagicImportResult magicImportResult) throws BusinessException {
        if (magicImportResult != null) {
            List<MagicReflectionRelationPO> relations = magicImportResult.getAllRelations();
            magicReflectionRelationDao.deleteEntrys(relations);
            Map<Long, MagicInterfaceDefineEntity> notExistsServices = magicImportResult.getInvokeNotExistsService();
            List<MagicInterfaceDefineEntity> entity = new ArrayList<MagicInterfaceDefineEntity>(notExistsServices.values());
            entity.addAll(magicImportResult.getProviderNewsServices().values());
            entity.addAll(magicImportResult.getProviderExistsServices().values());
            entity.addAll(magicImportResult.getInvokeExistsService().values());

            magicInterfaceDefineDao.delete(entity);
            entity.clear();
            entity.addAll(magicImportResult.getInvokeExistsService().values());
            entity.addAll(magicImportResult.getProviderExistsServices().values());
            magicInterfaceDefineDao.saveDefine(entity);

            List<MagicServiceProviderPO> providersList = new ArrayList<MagicServiceProviderPO>();
            providersList.addAll(magicImportResult.getExistsProviderCache().values());
            providersList.addAll(magicImportResult.getNewProviderCache().values());
            magicProviderDao.deleteProvides(providersList);
            providersList.clear();
            providersList.addAll(magicImportResult.getExistsProviderCache().values());
            magicProviderDao.saveProviders(providersList);

            magicServiceSummaryDao.deleteAll(magicImportResult.getNewServiceSummaryList());
            magicServiceSummaryDao.saveAll(magicImportResult.getExistsServiceSummaryList());

            // 删除所有联动跟触发数据
            List<CtpFormula> ctpFormulas = new ArrayList<CtpFormula>();
            List<CAPFormBusinessRelation> capFormBusinessRelations = new ArrayList<CAPFormBusinessRelation>();
            // Condition formula id 0 means a ship has no condition formula; non-zero ids are
            // collected when the cache still holds the formula, and each relationship's business
            // relation row is queued for deletion.
            for (FormRelationshipBean formRelationshipBean : magicImportResult.getShips()) {
                List<FormRelationshipMapBean> relationshipMapList = formRelationshipBean.getRelationMapList();
                for (FormRelationshipMapBean relationship : relationshipMapList) {
                    Long formulaId = relationship.getConditionFormulaId();
                    if (formulaId != 0L) {
                        CtpFormula ctpFormula = cap4FormCacheManager.getFormula(formulaId);
                        if (null != ctpFormula) {
                            ctpFormulas.add(ctpFormula);
                        }
                    }
                }
                capFormBusinessRelations.add(formRelationshipBean.toCAPFormBusinessRelation());
            }
            // For each imported trigger its cached formulas and business relation row are queued,
            // and the trigger record table named after its source form is dropped.
            for (FormTriggerBean triggerBean : magicImportResult.getTriggers()) {
                List<FormFormulaBean> formulaList = triggerBean.getFormulaList();
                for (FormFormulaBean formula : formulaList) {
                    CtpFormula ctpFormula = cap4FormCacheManager.getFormula(formula.getFormulaId());
                    if (ctpFormula != null) {
                        ctpFormulas.add(ctpFormula);
                    }
                }
                capFormBusinessRelations.add(triggerBean.toCAPFormBusinessRelation());
                FormBean sourceForm = cap4FormCacheManager.getForm(triggerBean.getSourceFormId());
                cap4FormTriggerRecordDAO.dropRecordTable(FormTriggerUtil.getTriggerRecordName(sourceForm));
            }
            // Formula and relation deletes run only when something was collected, so an import
            // without linkages or triggers issues no delete.
            if (!ctpFormulas.isEmpty()) {
                formulaDAO.deleteList(ctpFormulas);
            }
            if (!capFormBusinessRelations.isEmpty()) {
                cap4FormBusinessRelationDAO.delete(capFormBusinessRelations);
            }
        }
    }

    /**
     * 保存重定向后的联动公式、触发公式及触发关联数据
     */
    @Override
    public void finalSaveRedirectData(BizConfigBean bizConfigBean) throws BusinessException {
        // Persists the redirected state: for user linkages, the old condition formulas are
        // replaced with ones rebuilt from the redirected conditions in mode 2; for triggers,
        // formulas and the business relation row are replaced and the record table is created; the
        // importResultMap entry is then dropped, so a later clearBusinessData rolls back nothing.
        List<Long> relationIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_magic_relation");
        if (Strings.isNotEmpty(relationIdList)) {
            List<CtpFormula> ctpFormulaList = new ArrayList<CtpFormula>();
            List<CtpFormula> newFormulaList = new ArrayList<CtpFormula>();
            for (Long relationId : relationIdList) {
                FormRelationshipBean relationBean = cap4FormCacheManager.getFormRelationshipBean(relationId);
                if (relationBean.isUserRelation()) {
                    FormBean formBean = cap4FormCacheManager.getForm(relationBean.getSourceFormId());
                    for (FormRelationshipMapBean relationshipMapBean : relationBean.getRelationMapList()) {
                        if (relationshipMapBean.getConditionFormulaId() != 0) {
                            ctpFormulaList.add(cap4FormCacheManager.getFormula(relationshipMapBean.getConditionFormulaId()));
                            CtpFormula ctpFormula = formBean.newCTPFormula4Save(relationshipMapBean.getConditionFormula(), 2);
                            newFormulaList.add(ctpFormula);
                        }
                    }
                }
            }
            // Old formulas are deleted and new ones inserted only when some condition formula was
            // found; both lists grow together in the loop above.
            if (Strings.isNotEmpty(ctpFormulaList)) {
                formulaDAO.deleteList(ctpFormulaList);
                formulaDAO.insertList(newFormulaList);
            }
        }
        List<Long> triggerIdList = (List<Long>) AppContext.getSessionContext(AppContext.currentUserId() + "_" + bizConfigBean.getId() + "_magic_trigger");
        if (Strings.isNotEmpty(triggerIdList)) {
            for (Long triggerId : triggerIdList) {
                FormTriggerBean triggerBean = cap4FormCacheManager.getFormTriggerBean(triggerId);
                List<FormFormulaBean> formulaList = triggerBean.getFormulaList();
                List<CtpFormula> ctpFormulas = new ArrayList<CtpFormula>();
                for (FormFormulaBean formula : formulaList) {
                    CtpFormula ctpFormula = cap4FormCacheManager.getFormula(formula.getFormulaId());
                    if (ctpFormula != null) {
                        ctpFormulas.add(ctpFormula);
                    }
                }
                // Trigger formulas are deleted through the cached beans and re-inserted from the
                // trigger's own CtpFormula list, then the business relation row is deleted by
                // trigger id and saved again.
                formulaDAO.deleteList(ctpFormulas);
                formulaDAO.insertList(triggerBean.getCtpFormulaList());
                cap4FormBusinessRelationDAO.deleteById(triggerBean.getId());
                CAPFormBusinessRelation businessRelation = triggerBean.toCAPFormBusinessRelation();
                cap4FormBusinessRelationDAO.save(businessRelation);
                FormBean sourceForm = cap4FormCacheManager.getForm(triggerBean.getSourceFormId());
                cap4FormTriggerRecordDAO.createTriggerRecordTable(FormTriggerUtil.getTriggerRecordName(sourceForm));
            }
        }
        importResultMap.remove(AppContext.currentUserId() + "_" + bizConfigBean.getId());
    }

    /**
     * Splits the configs by business type and exports each group through its own manager; a config
     * with neither type key is skipped, and an empty group makes no call.
     */
    public void exportProvider(BusinessDataBean businessDataBean, List<ServiceConfig> sc)
            throws BusinessException {
        List<ServiceConfig> internalList = new ArrayList<ServiceConfig>();
        List<ServiceConfig> externalList = new ArrayList<ServiceConfig>();
        for (ServiceConfig s : sc) {
            if (MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey().equals(s.getBusinessType())) {
                internalList.add(s);
            }
            if (MagicEnums.BusinessType.EXTERNAL_BUSINESS.getKey().equals(s.getBusinessType())) {
                externalList.add(s);
            }
        }
        if (!internalList.isEmpty()) {
            magicInternalExportManager.exortMagic(businessDataBean, internalList);
        }
        if (!externalList.isEmpty()) {
            magicExternalExportManager.exortMagic(businessDataBean, externalList);
        }
    }

    /**
     * Expects an unpacked package under the "filePath" parameter: the first entry listed in that
     * folder holds an "interface" folder of zip files, each carrying an inner interface.zip with
     * serviceConfig.json.
     */
    public void importProviderService(BusinessDataBean businessDataBean, MagicImportResult importResult)
            throws BusinessException {
        try {

            String filePath = ParamUtil.getString(businessDataBean.getParams(), "filePath");
            File rootFile = new File(filePath);
            File bizFile = rootFile.listFiles()[0];
            File magicFile = new File(bizFile, "interface");
            if (magicFile.exists()) {
                File[] magicZipList = magicFile.listFiles();
                if (magicZipList != null) {
                    for (File f : magicZipList) {
                        // Each zip is unpacked beside itself into a folder named by the text
                        // before its first dot, for example "svc1.zip" into "svc1".
                        File unzipFile = new File(f.getParentFile(), f.getName().split("[.]")[0]);
                        ZipUtil.unzip(f, unzipFile);
                        File interfaceZip = new File(unzipFile, "interface.zip");
                        if (interfaceZip.exists()) {
                            File unzipInterfaceFolder = new File(unzipFile, "interface");
                            ZipUtil.unzip(interfaceZip, unzipInterfaceFolder);
                            String setStr = FileUtils.readFileToString(new File(unzipInterfaceFolder, "serviceConfig.json"), "UTF-8");
                            ServiceConfig sc = JSONUtils.parseJSonStr_Class(setStr, ServiceConfig.class);
                            // The business type in serviceConfig.json picks the manager; a zip
                            // without interface.zip, or with neither type, imports nothing.
                            if (MagicEnums.BusinessType.EXTERNAL_BUSINESS.getKey().equals(sc.getBusinessType())) {
                                magicExternalExportManager.importMagic(f, unzipFile, sc, businessDataBean, importResult);
                            } else if (MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey().equals(sc.getBusinessType())) {
                                magicInternalExportManager.importMagic(f, unzipFile, sc, businessDataBean, importResult);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new BusinessException(e);
        }
    }


    /**
     * @param cap4MagicIncisionManager the cap4MagicIncisionManager to set
     */
    public void setCap4MagicIncisionManager(ICAP4MagicIncisionManager cap4MagicIncisionManager) {
        this.cap4MagicIncisionManager = cap4MagicIncisionManager;
    }

    /**
     * @return the cap4MagicIncisionManager
     */
    public ICAP4MagicIncisionManager getCap4MagicIncisionManager() {
        return cap4MagicIncisionManager;
    }

    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }

    /**
     * exportData reads the form cache through this getter as well as through the field directly.
     */
    public CAP4FormCacheManager getCap4FormCacheManager() {
        return cap4FormCacheManager;
    }

    public void setCap4FormCacheManager(CAP4FormCacheManager cap4FormCacheManager) {
        this.cap4FormCacheManager = cap4FormCacheManager;
    }

    public IMagicReflectionRelationDao getMagicReflectionRelationDao() {
        return magicReflectionRelationDao;
    }

    public void setMagicReflectionRelationDao(IMagicReflectionRelationDao magicReflectionRelationDao) {
        this.magicReflectionRelationDao = magicReflectionRelationDao;
    }

    public IMagicProviderDao getMagicProviderDao() {
        return magicProviderDao;
    }


    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
    }

    public CAP4FormBusinessRelationDAO getCap4FormBusinessRelationDAO() {
        return cap4FormBusinessRelationDAO;
    }

    public void setCap4FormBusinessRelationDAO(CAP4FormBusinessRelationDAO cap4FormBusinessRelationDAO) {
        this.cap4FormBusinessRelationDAO = cap4FormBusinessRelationDAO;
    }

    public FormulaDAO getFormulaDAO() {
        return formulaDAO;
    }

    public void setFormulaDAO(FormulaDAO formulaDAO) {
        this.formulaDAO = formulaDAO;
    }

    public CAP4FormTriggerRecordDAO getCap4FormTriggerRecordDAO() {
        return cap4FormTriggerRecordDAO;
    }

    public void setCap4FormTriggerRecordDAO(CAP4FormTriggerRecordDAO cap4FormTriggerRecordDAO) {
        this.cap4FormTriggerRecordDAO = cap4FormTriggerRecordDAO;
    }

    public ICAP4MagicManager getCap4MagicManager() {
        return cap4MagicManager;
    }

    public void setCap4MagicManager(ICAP4MagicManager cap4MagicManager) {
        this.cap4MagicManager = cap4MagicManager;
    }

    public void setCap4FormBusinessRelationManager(CAP4FormBusinessRelationManager cap4FormBusinessRelationManager) {
        this.cap4FormBusinessRelationManager = cap4FormBusinessRelationManager;
    }

    public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
        return magicServiceSummaryDao;
    }

    public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
        this.magicServiceSummaryDao = magicServiceSummaryDao;
    }

    public IMagicExportManager getMagicExternalExportManager() {
        return magicExternalExportManager;
    }

    public void setMagicExternalExportManager(IMagicExportManager magicExternalExportManager) {
        this.magicExternalExportManager = magicExternalExportManager;
    }

    public IMagicExportManager getMagicInternalExportManager() {
        return magicInternalExportManager;
    }

    public void setMagicInternalExportManager(IMagicExportManager magicInternalExportManager) {
        this.magicInternalExportManager = magicInternalExportManager;
    }
}
