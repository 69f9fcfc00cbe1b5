/*
 * Builds, shows, saves and deletes magic service definitions, each made of one summary record plus
 * its method definitions, keyed by business id and version. Subclasses call createServiceSummary
 * to turn request parameters into a summary. They then call saveService, which either writes the
 * summary and methods through the DAOs or, when saveToDb is false, parks both in two static caches
 * that the public static accessors read and clear by service id. absShowServiceInfo reads stored
 * methods and providers back as nested maps and lists, using convertServiceSummary for the header
 * and convertMethodInfo with its helpers for each method. delete removes methods the caller
 * dropped, but refuses if a reflection relation of the service still maps any of them.
 */
package com.rentedex.cap4.magic.business.create.impl;

import com.rentedex.cap4.form.modules.business.BizConfigBean;
import com.rentedex.cap4.form.modules.business.BusinessManager;
import com.rentedex.cap4.magic.business.IMagicAjaxHandleService;
import com.rentedex.cap4.magic.business.create.utils.MagicCreateServiceUtils;
import com.rentedex.cap4.magic.dao.IMagicInterfaceDefineDao;
import com.rentedex.cap4.magic.dao.IMagicProviderDao;
import com.rentedex.cap4.magic.dao.IMagicReflectionRelationDao;
import com.rentedex.cap4.magic.dao.IMagicServiceSummaryDao;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;
import com.rentedex.cap4.magic.utils.JSONUtils;
import com.rentedex.cap4.magic.utils.MagicPrivateUtils;
import com.rentedex.cap4.magic.vo.MagicEnums;
import com.rentedex.cap4.magic.vo.MagicFormBean;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.ParamUtil;
import com.rentedex.ctp.util.Strings;
import com.rentedex.datamagic.engine.domain.base.MagicDisplay;
import com.rentedex.datamagic.engine.domain.config.ArgsConfigGuide;
import com.rentedex.datamagic.engine.domain.config.EntryAnnotation;
import com.rentedex.datamagic.engine.domain.config.EntryConfigItem;
import com.rentedex.datamagic.engine.domain.config.ResultConfigGuide;
import com.rentedex.datamagic.engine.domain.mapping.MethodMappingConfig;
import com.rentedex.datamagic.engine.domain.metadata.MetadataConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceArgumentConfig;
import com.rentedex.datamagic.engine.domain.service.ServiceMethodConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractMagicHandleService {

    /**
     * The DAO and manager fields below are filled only through their setters. The methods
     * dereference them without null checks, so each collaborator a method uses must be set before
     * that method is called.
     */
    private IMagicServiceSummaryDao magicServiceSummaryDao;

    private IMagicInterfaceDefineDao magicInterfaceDefineDao;

    private IMagicProviderDao magicProviderDao;

    private BusinessManager businessManager4;

    private IMagicReflectionRelationDao magicReflectionRelationDao;

    private IMagicAjaxHandleService magicAjaxHandleService;

    /**
     * Holds summaries kept by saveService when saveToDb is false, keyed by summary id. It is
     * shared by every instance and subclass, and guarded by the class monitor, which is the same
     * lock the static synchronized accessors take.
     */
    private static Map<Long, MagicServiceSummary> cacheServiceSummary = new HashMap<>();

    /**
     * Holds the method definitions cached next to cacheServiceSummary under the same service id.
     * Each value is the new methods followed by those whose names matched stored methods.
     */
    private static Map<Long, List<MagicInterfaceDefineEntity>> cacheMethodList = new HashMap<>();


    /**
     * Returns a map with keys baseInfo, methodInfo and implList. Methods are loaded for the
     * summary's business id and version. Providers come from the provider DAO, and
     * MagicCreateServiceUtils renders each one with the summary's display name.
     */
    protected Map<String, Object> absShowServiceInfo(MagicServiceSummary summary) throws BusinessException {
        Map<String, Object> data = new HashMap<>();
        data.put("baseInfo", convertServiceSummary(summary));

        List<MagicInterfaceDefineEntity> methodList = magicInterfaceDefineDao.loadAllEntitys(summary.getBusinessId(), summary.getBusinessVersion());
        List<Map<String, Object>> showMethodList = new ArrayList<>(methodList.size());
        for (MagicInterfaceDefineEntity e : methodList) {

            // Query and trigger-feedback methods are left out of the listing; every other method
            // type is rendered by convertMethodInfo.
            if (e.getServiceType() == MagicEnums.BusinessMethodType.QUERY.getType() || e.getServiceType() == MagicEnums.BusinessMethodType.TRIGGER_FEEDBACK.getType()) {
                continue;
            }
            Map<String, Object> methodInfo = convertMethodInfo(summary.getBusinessType(), e);
            if (!methodInfo.isEmpty()) {
                showMethodList.add(methodInfo);
            }
        }

        // Every provider stored for this business id and version becomes one implList entry, in
        // the order the DAO returns them.
        List<MagicServiceProviderPO> allProviders = magicProviderDao.loadProviders(summary.getBusinessId(), summary.getBusinessVersion());
        List<Map<String, Object>> implList = new ArrayList<>(allProviders.size());
        for (MagicServiceProviderPO p : allProviders) {
            implList.add(MagicCreateServiceUtils.showServiceImplInfo(summary.getNameDisplay(), p));
        }

        data.put("methodInfo", showMethodList);
        data.put("implList", implList);

        return data;
    }


    /**
     * Deletes the stored methods named in params existMethodList but absent from params
     * methodInfo. Nothing happens for a null summary or when existMethodList is missing or empty.
     * The check is all or nothing: if any candidate is still mapped, a BusinessException lists
     * their display names and no method is deleted.
     */
    protected void delete(MagicServiceSummary summary, Map<String, Object> params) throws BusinessException {
        if (summary != null) {
            List<MagicInterfaceDefineEntity> allMethod = magicInterfaceDefineDao.loadAllEntitys(summary.getBusinessId(), summary.getBusinessVersion());
            Map<String, MagicInterfaceDefineEntity> methodMapper = new HashMap<>();
            List<MagicInterfaceDefineEntity> canDeleteList = new ArrayList<>();
            for (MagicInterfaceDefineEntity e : allMethod) {
                // Indexes the stored methods by method name so that names arriving from params can
                // be resolved to entities; a later duplicate name overwrites an earlier one.
                methodMapper.put(e.getMethodName(), e);
            }
            Map<String, MagicInterfaceDefineEntity> usedList = new HashMap<>();

            // The removals below act on this same list object taken from params. Example:
            // existMethodList [a, b, c] with methodInfo naming a and c leaves [b], so only b is a
            // candidate.
            List<String> existMethod = (List<String>) params.get("existMethodList");
            if (existMethod == null) {
                existMethod = new ArrayList<>();
            }
            if (!existMethod.isEmpty()) {
                List<Map<String, Object>> methodList = (List<Map<String, Object>>) params.get("methodInfo");
                if (methodList != null && !methodList.isEmpty()) {
                    for (Map<String, Object> m : methodList) {
                        String methodName = ParamUtil.getString(m, "methodName", "");
                        existMethod.remove(methodName);
                    }
                }
                // Gathers every method name that any reflection relation for this business id and
                // version refers to; each relation's mappingConfig JSON is parsed as a list of
                // MethodMappingConfig.
                List<MagicReflectionRelationPO> reflectionRelationPOS = magicReflectionRelationDao.getReflectionByCallId(summary.getBusinessId(), summary.getBusinessVersion());
                Map<String, String> usedMethodNameMapper = new HashMap<>();
                for (MagicReflectionRelationPO p : reflectionRelationPOS) {
                    List<MethodMappingConfig> mmcList = new ArrayList<>();
                    JSONUtils.parseJSonListObj_Class(p.getMappingConfig(), mmcList, MethodMappingConfig.class);
                    for (MethodMappingConfig mmc : mmcList) {
                        usedMethodNameMapper.put(mmc.getMethodName(), mmc.getMethodName());
                    }
                }
                // Candidates that are mapped go to usedList and block the deletion; unmapped ones
                // go to canDeleteList. A name with no stored definition is ignored in both
                // branches.
                for (String m : existMethod) {
                    if (usedMethodNameMapper.containsKey(m)) {
                        if (methodMapper.containsKey(m)) {
                            usedList.put(m, methodMapper.get(m));
                        }
                    } else {
                        if (methodMapper.containsKey(m)) {
                            canDeleteList.add(methodMapper.get(m));
                        }
                    }
                }
            }

            if (!usedList.isEmpty()) {
                List<String> error = new ArrayList<>(usedList.size());
                for (MagicInterfaceDefineEntity e : usedList.values()) {
                    error.add(e.getName());
                }

                throw new BusinessException(Strings.join(error, ",") + "已经被其他应用调用，无法被删除!");
            } else {
                if (!canDeleteList.isEmpty()) {
                    // The delete call is skipped when no stored method qualified, for example when
                    // every remaining name was unknown.
                    magicInterfaceDefineDao.delete(canDeleteList);
                }
            }
        }
    }

    /**
     * Builds a new, unsaved summary from request params. businessId, version, creator and
     * createDate come from the arguments, while modifyDate is always the current date. Nothing is
     * written here; saveService persists or caches the result.
     */
    protected MagicServiceSummary createServiceSummary(Long creater, Map<String, Object> params, String businessId, String version, Date createDate) {
        MagicServiceSummary result = new MagicServiceSummary();
        result.setIdIfNew();
        String displayName = ParamUtil.getString(params, "displayName");
        result.setNameDisplay(displayName);
        String des = ParamUtil.getString(params, "des");
        if (Strings.isNotBlank(des)) {
            result.setDescription(des);
        }
        result.setBusinessVersion(version);
        result.setBusinessId(businessId);
        result.setCreateId(creater);
        // authType defaults to 0. Only a value equal to the USERDEFINED key keeps the custom
        // authorization list, stored as JSON when it is non-empty; any other value, including a
        // missing one, makes the service PUBLIC.
        int auth_type = ParamUtil.getInt(params, "authType", 0);
        if (MagicEnums.ServiceAuthType.USERDEFINED.getKey() == auth_type) {
            List<Map<String, Object>> authInfo = (List<Map<String, Object>>) params.get("authInfo");
            if (authInfo != null && !authInfo.isEmpty()) {
                result.setAuthorizationInfo(JSONUtils.getJSonString(authInfo));
            }
            result.setAuthorizationType(MagicEnums.ServiceAuthType.USERDEFINED.getKey());
        } else {
            result.setAuthorizationType(MagicEnums.ServiceAuthType.PUBLIC.getKey());
        }

        // Only an exact match of the public certificate name selects the public key; a missing
        // value or any other string falls back to the private certificate.
        String certificateType = ParamUtil.getString(params, "certificateType", MagicEnums.CertificateType.Private_certificate.getName());
        if (certificateType.equals(MagicEnums.CertificateType.Public_certificate.getName())) {
            result.setCertificateType(MagicEnums.CertificateType.Public_certificate.getKey());
        } else {
            result.setCertificateType(MagicEnums.CertificateType.Private_certificate.getKey());
        }

        // A missing businessType is stored as the internal business key, which later decides how
        // convertServiceSummary and convertMethodArgs render the service.
        String businessType = ParamUtil.getString(params, "businessType", MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey());
        result.setBusinessType(businessType);

        result.setCreateDate(createDate);
        result.setModifyDate(DateUtil.currentDate());
        return result;
    }

    /**
     * Returns the setInfo entries of the first argument named argsName whose needSet is 1,
     * treating a missing needSet as 1. A matching name with another needSet does not stop the
     * scan. An empty list comes back when nothing qualifies or setInfo is null. Example: a first
     * entry named x with needSet 0 and a second named x with needSet 1 yields the second entry's
     * setInfo.
     */
    protected List<Map<String, Object>> getArgsSet(List<Map<String, Object>> args, String argsName) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> argsItem : args) {
            String argsItemName = ParamUtil.getString(argsItem, "name");
            int needSet = ParamUtil.getInt(argsItem, "needSet", 1);
            if (argsName.equals(argsItemName) && 1 == needSet) {
                List<Map<String, Object>> setInfo = (List<Map<String, Object>>) argsItem.get("setInfo");
                if (setInfo != null) {
                    result.addAll(setInfo);
                }
                break;
            }
        }
        return result;
    }

    /**
     * Upserts the summary and its methods, matching methods by method name against those stored
     * for the same business id and version. With saveToDb false, the database is only read, and
     * the results go to the static caches under summary.getId(). The method returns true whenever
     * it does not throw.
     */
    protected boolean saveService(MagicServiceSummary summary, List<ServiceMethodConfig> methodConfigs,
                                  Map<String, MetadataConfig> metadataConfigs, boolean saveToDb) throws BusinessException {
        // The existence check uses business id and version, not the summary id, so it decides
        // between save and update for the summary row.
        MagicServiceSummary checkServiceExists = magicServiceSummaryDao.loadServiceInfo(summary.getBusinessId(), summary.getBusinessVersion());
        if (checkServiceExists == null) {
            if (saveToDb) {
                summary.setMetadata(JSONUtils.getJSonString(metadataConfigs.values()));
                magicServiceSummaryDao.save(summary);
            }
        } else {
            // For an existing service, the stored metadata list is parsed and the new configs are
            // appended after it; entries are concatenated, not merged by key.
            List<MetadataConfig> existsMetadata = new ArrayList<>();
            if (Strings.isNotBlank(checkServiceExists.getMetadata())) {
                JSONUtils.parseJSonListObj_Class(checkServiceExists.getMetadata(), existsMetadata, MetadataConfig.class);
            }
            existsMetadata.addAll(metadataConfigs.values());
            summary.setMetadata(JSONUtils.getJSonString(existsMetadata));
            if (saveToDb) {
                magicServiceSummaryDao.update(summary);
            }
        }
        List<MagicInterfaceDefineEntity> saveMethodLists = new ArrayList<>(methodConfigs.size());
        List<MagicInterfaceDefineEntity> needUpdate = new ArrayList<>(methodConfigs.size());
        List<MagicInterfaceDefineEntity> existsMethod = magicInterfaceDefineDao.loadAllEntitys(summary.getBusinessId(), summary.getBusinessVersion());
        Map<String, MagicInterfaceDefineEntity> existsMapper = new HashMap<>();
        for (MagicInterfaceDefineEntity e : existsMethod) {
            existsMapper.put(e.getMethodName(), e);
        }
        for (ServiceMethodConfig smc : methodConfigs) {
            // Each method config becomes an entity tagged with the summary's owner, business id
            // and version. Its category is set to the summary's certificate type.
            MagicInterfaceDefineEntity mide = MagicCreateServiceUtils.convertMethodToPo(summary.getOwnerType(), summary.getOwner(), summary.getBusinessId(), summary.getBusinessVersion(), smc);
            mide.setCategory(summary.getCertificateType());
            MagicInterfaceDefineEntity existsTempMethod = existsMapper.get(smc.getMethodName());
            // A method whose name is already stored takes over that row's id, so the DAO update
            // overwrites it instead of inserting a second row.
            if (existsTempMethod != null) {
                mide.setId(existsTempMethod.getId());
                needUpdate.add(mide);
            } else {
                saveMethodLists.add(mide);
            }
        }
        // Updates run before inserts. Both DAO calls are made even when their list is empty.
        if (saveToDb) {
            magicInterfaceDefineDao.update(needUpdate);
            magicInterfaceDefineDao.saveDefine(saveMethodLists);
        } else {
            // not persisted: keep summary and all methods in the static cache keyed by service id
            synchronized (AbstractMagicHandleService.class) {
                cacheServiceSummary.put(summary.getId(), summary);
                // needUpdate is appended after the new methods, so the cached list holds an entity
                // for every config passed in.
                saveMethodLists.addAll(needUpdate);
                cacheMethodList.put(summary.getId(), saveMethodLists);
            }
        }
        return true;
    }

    /**
     * Returns null when nothing is cached for the id. A static synchronized method locks the class
     * object, the same monitor saveService holds while writing the cache.
     */
    public static synchronized List<MagicInterfaceDefineEntity> getCacheMethodList(Long serviceId) {
        return cacheMethodList.get(serviceId);
    }

    public static synchronized MagicServiceSummary getCacheServiceSummary(Long serviceId) {
        return cacheServiceSummary.get(serviceId);
    }

    /**
     * Clears both cache maps for one id together. Entries stay until removed here, because no
     * other code in this class evicts them.
     */
    public static synchronized void removeCacheByServiceID(Long serviceId) {
        cacheServiceSummary.remove(serviceId);
        cacheMethodList.remove(serviceId);
    }

    /**
     * Renders one stored method as a map. The id key repeats the method name, and methodType holds
     * the enum name resolved from the numeric service type.
     */
    protected Map<String, Object> convertMethodInfo(String businessType, MagicInterfaceDefineEntity e) {
        Map<String, Object> methodInfo = new HashMap<>();
        methodInfo.put("methodName", e.getMethodName());
        methodInfo.put("displayName", e.getName());
        methodInfo.put("id", e.getMethodName());

        methodInfo.put("methodType", MagicEnums.BusinessMethodType.valueOfType(e.getServiceType()).getName());
        methodInfo.put("des", e.getDescription());
        // resultFields is added only when a result guide is stored; the guide JSON is parsed into
        // a ResultConfigGuide first.
        if (Strings.isNotBlank(e.getResultConfigGuide())) {
            ResultConfigGuide resultConfigGuide = JSONUtils.parseJSonStr_Class(e.getResultConfigGuide(), ResultConfigGuide.class);
            methodInfo.put("resultFields", convertMethodResult(resultConfigGuide));
        }

        MagicEnums.BusinessMethodType methodType = MagicEnums.BusinessMethodType.valueOfType(e.getServiceType());

        // argsConfig is always present. With no stored args guide, convertMethodArgs still runs
        // with an empty guide list, so the fixed argument entries for the method type still
        // appear, just without setInfo.
        if (Strings.isNotBlank(e.getArgsConfigGuide())) {
            List<ArgsConfigGuide> argsConfigGuides = new ArrayList<>();
            JSONUtils.parseJSonListObj_Class(e.getArgsConfigGuide(), argsConfigGuides, ArgsConfigGuide.class);
            List<Map<String, Object>> argss = convertMethodArgs(businessType, methodType, argsConfigGuides, e);
            methodInfo.put("argsConfig", argss);
        } else {
            List<Map<String, Object>> argss = convertMethodArgs(businessType, methodType, Collections.emptyList(), e);
            methodInfo.put("argsConfig", argss);
        }


        return methodInfo;
    }

    /**
     * Builds the argument entries for one method, choosing which fixed entries appear from the
     * business type, the method type and, for external services, the subtype. Stored guides are
     * looked up by argument name. The result order follows the add calls in each branch, and a
     * method type with no case yields an empty list.
     */
    private List<Map<String, Object>> convertMethodArgs(String businessType, MagicEnums.BusinessMethodType methodType, List<ArgsConfigGuide> argsConfigGuides, MagicInterfaceDefineEntity e) {
        List<Map<String, Object>> r = new ArrayList<>();
        Map<String, ArgsConfigGuide> mapper = new HashMap<>();
        for (ArgsConfigGuide a : argsConfigGuides) {
            mapper.put(a.getArgsName(), a);
        }

        // dataRight, condition and formData start as fresh per-call templates. A branch fills
        // their setInfo from the matching guide's config items, each item contributing its
        // otherConfig map.
        Map<String, Object> dataRight = new HashMap<>();
        dataRight.put("name", "dataRight");
        dataRight.put("displayName", "穿透权限");
        dataRight.put("argType", "文本");
        dataRight.put("needSet", "0");
        dataRight.put("setType", "dataRight");

        Map<String, Object> condition = new HashMap<>();
        condition.put("name", "condition");
        condition.put("displayName", "关联条件");
        condition.put("argType", "数组");
        condition.put("needSet", "1");
        condition.put("setType", "formField");

        Map<String, Object> formData = new HashMap<>();
        formData.put("name", "formData");
        formData.put("displayName", "数据写入参数");
        formData.put("argType", "数组");
        formData.put("needSet", "1");
        formData.put("setType", "formField");

        // Entries added per internal method type: relation types get dataRight then condition;
        // TRIGGER_UPDATE gets condition, dataRight and formData; TRIGGER_CREATE gets formData then
        // template or dataRight; TRIGGER_DISTRIBUTE gets formData then dataRight.
        if (MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey().equals(businessType)) {
            switch (methodType) {
                case RELATION_USER:
                case RELATION_SYS:
                case RELATION:
                    ArgsConfigGuide formDataGuide = mapper.get("dataRight");
                    if (formDataGuide != null) {
                        EntryAnnotation ea = JSONUtils.parseJSonStr_Class(formDataGuide.getGuideStr(), EntryAnnotation.class);
                        if (ea.getConfigList() != null) {
                            List<Map<String, Object>> item = new ArrayList<>();
                            for (EntryConfigItem eci : ea.getConfigList()) {
                                item.add(eci.getOtherConfig());
                            }
                            dataRight.put("setInfo", item);
                        }
                        // The dataRight label is replaced only when a dataRight guide is stored;
                        // otherwise the template's label stays. The TRIGGER cases below each set
                        // their own label this way.
                        dataRight.put("displayName", "穿透权限");
                    }
                    r.add(dataRight);
                    ArgsConfigGuide c = mapper.get("condition");
                    if (c != null) {
                        EntryAnnotation ea = JSONUtils.parseJSonStr_Class(c.getGuideStr(), EntryAnnotation.class);
                        if (ea.getConfigList() != null) {
                            List<Map<String, Object>> item = new ArrayList<>();
                            for (EntryConfigItem eci : ea.getConfigList()) {
                                item.add(eci.getOtherConfig());
                            }
                            condition.put("setInfo", item);
                        }
                    }
                    r.add(condition);
                    break;
                // formDataGuide is declared in the relation case above and reused here; a Java
                // switch shares one scope across all its cases.
                case TRIGGER_UPDATE:
                    ArgsConfigGuide cc = mapper.get("condition");
                    if (cc != null) {
                        EntryAnnotation ea = JSONUtils.parseJSonStr_Class(cc.getGuideStr(), EntryAnnotation.class);
                        if (ea.getConfigList() != null) {
                            List<Map<String, Object>> item = new ArrayList<>();
                            for (EntryConfigItem eci : ea.getConfigList()) {
                                item.add(eci.getOtherConfig());
                            }
                            condition.put("setInfo", item);
                        }
                    }
                    r.add(condition);


                    formDataGuide = mapper.get("dataRight");
                    if (formDataGuide != null) {
                        EntryAnnotation ea = JSONUtils.parseJSonStr_Class(formDataGuide.getGuideStr(), EntryAnnotation.class);
                        if (ea.getConfigList() != null) {
                            List<Map<String, Object>> item = new ArrayList<>();
                            for (EntryConfigItem eci : ea.getConfigList()) {
                                item.add(eci.getOtherConfig());
                            }
                            dataRight.put("setInfo", item);
                        }
                        dataRight.put("displayName", "修改权限");
                    }
                    r.add(dataRight);

                    formDataGuide = mapper.get("formData");
                    if (formDataGuide != null) {
                        EntryAnnotation ea = JSONUtils.parseJSonStr_Class(formDataGuide.getGuideStr(), EntryAnnotation.class);
                        if (ea.getConfigList() != null) {
                            List<Map<String, Object>> item = new ArrayList<>();
                            for (EntryConfigItem eci : ea.getConfigList()) {
                                item.add(eci.getOtherConfig());
                            }
                            formData.put("setInfo", item);
                        }
                    }
                    r.add(formData);
                    break;
                case TRIGGER_CREATE:
                    formDataGuide = mapper.get("formData");
                    if (formDataGuide != null) {
                        EntryAnnotation ea = JSONUtils.parseJSonStr_Class(formDataGuide.getGuideStr(), EntryAnnotation.class);
                        if (ea.getConfigList() != null) {
                            List<Map<String, Object>> item = new ArrayList<>();
                            for (EntryConfigItem eci : ea.getConfigList()) {
                                item.add(eci.getOtherConfig());
                            }
                            formData.put("setInfo", item);
                        }
                    }
                    r.add(formData);

                    // With a template guide, TRIGGER_CREATE shows a template entry instead of
                    // dataRight, so the two never appear together for this method type.
                    if (mapper.containsKey("template")) {
                        Map<String, Object> template = new HashMap<>();
                        template.put("name", "template");
                        template.put("displayName", "模版");
                        template.put("argType", "文本");
                        template.put("needSet", "0");
                        template.put("setType", "template");
                        formDataGuide = mapper.get("template");
                        if (formDataGuide != null) {
                            EntryAnnotation ea = JSONUtils.parseJSonStr_Class(formDataGuide.getGuideStr(), EntryAnnotation.class);
                            if (ea.getConfigList() != null) {
                                List<Map<String, Object>> item = new ArrayList<>();
                                for (EntryConfigItem eci : ea.getConfigList()) {
                                    item.add(eci.getOtherConfig());
                                }
                                template.put("setInfo", item);
                            }
                        }
                        r.add(template);
                    } else {
                        formDataGuide = mapper.get("dataRight");
                        if (formDataGuide != null) {
                            EntryAnnotation ea = JSONUtils.parseJSonStr_Class(formDataGuide.getGuideStr(), EntryAnnotation.class);
                            if (ea.getConfigList() != null) {
                                List<Map<String, Object>> item = new ArrayList<>();
                                for (EntryConfigItem eci : ea.getConfigList()) {
                                    item.add(eci.getOtherConfig());
                                }
                                dataRight.put("setInfo", item);
                            }
                            dataRight.put("displayName", "新建权限");
                        }
                        r.add(dataRight);
                    }
                    break;
                case TRIGGER_DISTRIBUTE:
                    formDataGuide = mapper.get("formData");
                    if (formDataGuide != null) {
                        EntryAnnotation ea = JSONUtils.parseJSonStr_Class(formDataGuide.getGuideStr(), EntryAnnotation.class);
                        if (ea.getConfigList() != null) {
                            List<Map<String, Object>> item = new ArrayList<>();
                            for (EntryConfigItem eci : ea.getConfigList()) {
                                item.add(eci.getOtherConfig());
                            }
                            formData.put("setInfo", item);
                        }
                    }
                    r.add(formData);

                    formDataGuide = mapper.get("dataRight");
                    if (formDataGuide != null) {
                        EntryAnnotation ea = JSONUtils.parseJSonStr_Class(formDataGuide.getGuideStr(), EntryAnnotation.class);
                        if (ea.getConfigList() != null) {
                            List<Map<String, Object>> item = new ArrayList<>();
                            for (EntryConfigItem eci : ea.getConfigList()) {
                                item.add(eci.getOtherConfig());
                            }
                            dataRight.put("setInfo", item);
                        }
                        dataRight.put("displayName", "新建/修改权限");
                    }
                    r.add(dataRight);
                    break;
                default:
                    break;
            }
        } else {
            // Services that are neither internal nor of the DEE subtype show condition for
            // relation types and formData for OUTERTRGGER; every other type yields an empty list.
            if (!MagicEnums.ServiceOwnerType.DEFAULT_DEE.getType().equals(e.getSubType())) {
                switch (methodType) {
                    case RELATION_USER:
                    case RELATION_SYS:
                    case RELATION:
                        ArgsConfigGuide c = mapper.get("condition");
                        if (c != null) {
                            EntryAnnotation ea = JSONUtils.parseJSonStr_Class(c.getGuideStr(), EntryAnnotation.class);
                            if (ea.getConfigList() != null) {
                                List<Map<String, Object>> item = new ArrayList<>();
                                for (EntryConfigItem eci : ea.getConfigList()) {
                                    item.add(eci.getOtherConfig());
                                }
                                condition.put("setInfo", item);
                            }
                        }
                        r.add(condition);
                        break;
                    case OUTERTRGGER:
                        ArgsConfigGuide formDataGuide = mapper.get("formData");
                        if (formDataGuide != null) {
                            EntryAnnotation ea = JSONUtils.parseJSonStr_Class(formDataGuide.getGuideStr(), EntryAnnotation.class);
                            if (ea.getConfigList() != null) {
                                List<Map<String, Object>> item = new ArrayList<>();
                                for (EntryConfigItem eci : ea.getConfigList()) {
                                    item.add(eci.getOtherConfig());
                                }
                                formData.put("setInfo", item);
                            }
                        }
                        r.add(formData);
                        break;
                    default:
                        break;
                }
            } else {
                // For the DEE subtype, one aggregate entry is built only when argsConfig is
                // stored. It covers guide arguments that also have a ServiceArgumentConfig; guides
                // with no matching argument are skipped.
                if (Strings.isNotBlank(e.getArgsConfig())) {
                    List<ServiceArgumentConfig> serviceArgumentConfigs = new ArrayList<>();
                    JSONUtils.parseJSonListObj_Class(e.getArgsConfig(), serviceArgumentConfigs, ServiceArgumentConfig.class);
                    Map<String, ServiceArgumentConfig> argumentConfigMap = new HashMap<>();
                    for (ServiceArgumentConfig s : serviceArgumentConfigs) {
                        argumentConfigMap.put(s.getArgsName(), s);
                    }
                    Map<String, Object> setInfo = new HashMap<>();
                    setInfo.put("name", "dee");
                    setInfo.put("displayName", "dee参数设置");
                    setInfo.put("argType", "数组");
                    setInfo.put("needSet", "1");
                    List<Map<String, Object>> item = new ArrayList<>();
                    // mapper is a HashMap, so the order of the collected items follows hash order,
                    // not the stored guide order.
                    for (Map.Entry<String, ArgsConfigGuide> items : mapper.entrySet()) {
                        ServiceArgumentConfig itemArgsConfig = argumentConfigMap.get(items.getKey());
                        if (itemArgsConfig == null) {
                            continue;
                        }
                        ArgsConfigGuide itemArgsGuide = items.getValue();
                        EntryAnnotation ea = JSONUtils.parseJSonStr_Class(itemArgsGuide.getGuideStr(), EntryAnnotation.class);
                        if (ea.getConfigList() != null) {
                            for (EntryConfigItem eci : ea.getConfigList()) {
                                Map<String, Object> otherConfig = eci.getOtherConfig();
                                // Only config items without their own otherConfig produce an entry
                                // here; items that already carry otherConfig add nothing to the
                                // list.
                                if (otherConfig == null) {
                                    otherConfig = new HashMap<>();
                                    if (eci.getDisplayName() != null && eci.getDisplayName().size() > 0) {
                                        otherConfig.put("displayName", ((MagicDisplay) eci.getDisplayName().get(0)).getText());
                                    }
                                    // Each name combines the argument and item names: argument
                                    // order with item amount gives order.amount. The display name
                                    // is the text of the first display entry, when one exists.
                                    otherConfig.put("name", itemArgsConfig.getArgsName() + "." + eci.getName());
                                    item.add(otherConfig);
                                }

                            }
                        }
                    }
                    setInfo.put("setInfo", item);
                    r.add(setInfo);
                }
            }
        }
        return r;
    }

    /**
     * Turns each result config item into a map. An item's own otherConfig is passed through
     * unchanged; otherwise a new map holds the item name and, when present, the first display
     * text.
     */
    private List<Map<String, Object>> convertMethodResult(ResultConfigGuide resultConfigGuide) {
        List<Map<String, Object>> result = new ArrayList<>(resultConfigGuide.getConfigList().size());
        for (EntryConfigItem i : resultConfigGuide.getConfigList()) {
            Map<String, Object> otherConfig = i.getOtherConfig();
            if (otherConfig == null) {
                otherConfig = new HashMap<>();
                if (i.getDisplayName() != null && i.getDisplayName().size() > 0) {
                    otherConfig.put("displayName", ((MagicDisplay) i.getDisplayName().get(0)).getText());
                }
                otherConfig.put("name", i.getName());
            }
            result.add(otherConfig);
        }
        return result;
    }

    /**
     * Builds the baseInfo header. The id is sent as a string, and the certificate type is shown by
     * enum name. Form and business-config details are added only for internal services.
     */
    private Map<String, Object> convertServiceSummary(MagicServiceSummary summary) throws BusinessException {
        Map<String, Object> result = new HashMap<>();
        result.put("id", String.valueOf(summary.getId()));
        result.put("businessId", summary.getBusinessId());
        result.put("businessVersion", summary.getBusinessVersion());
        result.put("certificateType", MagicEnums.CertificateType.getEnumByKey(summary.getCertificateType()).getName());
        result.put("businessType", summary.getBusinessType());
        result.put("displayName", summary.getNameDisplay());
        result.put("des", summary.getDescription());

        if (MagicEnums.BusinessType.INTERNAL_BUSINESS.getKey().equals(summary.getBusinessType())) {
            Map<String, Object> bizConfig = new HashMap<>();
            // Form details need a numeric owner. A non-numeric owner leaves only an empty
            // bizConfig and no formType or exists keys.
            if (MagicPrivateUtils.isNumeric(summary.getOwner())) {
                Long formId = Long.parseLong(summary.getOwner());
                // An unknown owner type falls back to the default form type before the form bean
                // is built.
                MagicEnums.ServiceOwnerType pt = MagicEnums.ServiceOwnerType.getEnumByType(summary.getOwnerType());
                if (pt == null) {
                    pt = MagicEnums.ServiceOwnerType.DEFAULT_FORM;
                }
                MagicFormBean mfb = new MagicFormBean(pt, formId);
                result.put("formType", pt.getType());
                // exists is 1 with the form's id, name and flow flag when the bean finds the form,
                // and 0 otherwise.
                if (!mfb.isNull()) {
                    result.put("formId", summary.getOwner());
                    result.put("formName", mfb.getFormName());
                    result.put("flowForm", mfb.isFlowForm() ? "1" : "0");
                    result.put("exists", "1");
                } else {
                    result.put("exists", "0");
                }
                // The business config is looked up only for default-form owners. When none is
                // found, bizConfig stays an empty map but is still returned.
                if (pt.equals(MagicEnums.ServiceOwnerType.DEFAULT_FORM)) {
                    BizConfigBean biz = businessManager4.findBizConfigByFormId(formId);
                    if (biz != null) {
                        bizConfig.put("name", biz.getName());
                        bizConfig.put("id", String.valueOf(biz.getId()));
                    }
                    result.put("formType", MagicEnums.ServiceOwnerType.DEFAULT_FORM.getType());
                }
            }
            result.put("bizConfig", bizConfig);
        }

        // A missing authorization type is shown as 1. authInfo is parsed back from JSON only for
        // the user-defined type with non-blank stored info.
        result.put("authType", summary.getAuthorizationType() == null ? 1 : summary.getAuthorizationType());
        if (summary.getAuthorizationType() != null && MagicEnums.ServiceAuthType.USERDEFINED.getKey() == summary.getAuthorizationType() && Strings.isNotBlank(summary.getAuthorizationInfo())) {
            result.put("authInfo", JSONUtils.parseJSonStr_Class(summary.getAuthorizationInfo(), List.class));
        }
        return result;
    }

    public IMagicServiceSummaryDao getMagicServiceSummaryDao() {
        return magicServiceSummaryDao;
    }

    public void setMagicServiceSummaryDao(IMagicServiceSummaryDao magicServiceSummaryDao) {
        this.magicServiceSummaryDao = magicServiceSummaryDao;
    }

    public IMagicInterfaceDefineDao getMagicInterfaceDefineDao() {
        return magicInterfaceDefineDao;
    }

    public void setMagicInterfaceDefineDao(IMagicInterfaceDefineDao magicInterfaceDefineDao) {
        this.magicInterfaceDefineDao = magicInterfaceDefineDao;
    }

    /**
     * magicProviderDao is read only by absShowServiceInfo to list the service's providers.
     */
    public IMagicProviderDao getMagicProviderDao() {
        return magicProviderDao;
    }

    /**
     * businessManager4 is read only by convertServiceSummary, for services owned by a default
     * form.
     */
    public BusinessManager getBusinessManager4() {
        return businessManager4;
    }

    public void setBusinessManager4(BusinessManager businessManager4) {
        this.businessManager4 = businessManager4;
    }

    public void setMagicProviderDao(IMagicProviderDao magicProviderDao) {
        this.magicProviderDao = magicProviderDao;
    }

    /**
     * magicReflectionRelationDao is read only by delete, to find method names that reflection
     * relations still map.
     */
    public IMagicReflectionRelationDao getMagicReflectionRelationDao() {
        return magicReflectionRelationDao;
    }

    public void setMagicReflectionRelationDao(IMagicReflectionRelationDao magicReflectionRelationDao) {
        this.magicReflectionRelationDao = magicReflectionRelationDao;
    }

    public IMagicAjaxHandleService getMagicAjaxHandleService() {
        return magicAjaxHandleService;
    }

    public void setMagicAjaxHandleService(IMagicAjaxHandleService magicAjaxHandleService) {
        this.magicAjaxHandleService = magicAjaxHandleService;
    }
}
