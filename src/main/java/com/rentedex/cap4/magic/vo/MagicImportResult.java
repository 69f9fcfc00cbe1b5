/*
 * Collects everything the data service step of an application package import finds, sorted into
 * things already present in the system and things to be created. Methods, service summaries,
 * providers and call relations are gathered through add methods, and callers read the live
 * collections back through the getters. A shared providers map indexes enabled providers both by a
 * composite "businessId_versionId_methodName" key and by the id of the matching method, which lets
 * callers find a method's provider by id. Because putEntity and addProvider each look for the
 * other side, the order in which methods and providers are added does not matter. The object is
 * not synchronized.
 */
package com.rentedex.cap4.magic.vo;

import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.magic.po.MagicInterfaceDefineEntity;
import com.rentedex.cap4.magic.po.MagicReflectionRelationPO;
import com.rentedex.cap4.magic.po.MagicServiceProviderPO;
import com.rentedex.cap4.magic.po.MagicServiceSummary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 导入应用包时数据服务部分的结果：已有的和新建的服务、方法、实现、调用关系，
 * 以及包中的关联和触发。方法和实现按Id保存，调用方保存前据此区分新增与覆盖。
 */
public class MagicImportResult {

    /**
     * 包的导出版本
     */
    private String exportVersion;

    /**
     * 被调用的方法：系统中已有的、新建的
     */
    private final Map<Long, MagicInterfaceDefineEntity> invokeExistsService = new LinkedHashMap<Long, MagicInterfaceDefineEntity>();
    /**
     * Linked maps keep methods in insertion order, so callers that iterate process them in the
     * order the import found them.
     */
    private final Map<Long, MagicInterfaceDefineEntity> invokeNotExistsService = new LinkedHashMap<Long, MagicInterfaceDefineEntity>();

    /**
     * 包中提供的方法：系统中已有的、新建的
     */
    private final Map<Long, MagicInterfaceDefineEntity> providerExistsServices = new LinkedHashMap<Long, MagicInterfaceDefineEntity>();
    /**
     * The field name reads providerNews; the getter and the add method use the same spelling.
     */
    private final Map<Long, MagicInterfaceDefineEntity> providerNewsServices = new LinkedHashMap<Long, MagicInterfaceDefineEntity>();

    /**
     * 服务概要：系统中已有的、新建的
     */
    private final List<MagicServiceSummary> existsServiceSummaryList = new ArrayList<MagicServiceSummary>();
    private final List<MagicServiceSummary> newServiceSummaryList = new ArrayList<MagicServiceSummary>();

    /**
     * 实现：系统中已有的、新建的（按实现Id）
     */
    private final Map<Long, MagicServiceProviderPO> existsProviderCache = new LinkedHashMap<Long, MagicServiceProviderPO>();
    /**
     * A provider added twice with the same id replaces the earlier entry but keeps its first
     * position in the iteration order.
     */
    private final Map<Long, MagicServiceProviderPO> newProviderCache = new LinkedHashMap<Long, MagicServiceProviderPO>();

    /**
     * 启用的实现：key为“服务Id_版本_方法名”，以及对应方法的Id
     */
    private final Map<String, Object> providers = new HashMap<String, Object>();

    /**
     * 调用关系
     */
    private final List<MagicReflectionRelationPO> allRelations = new ArrayList<MagicReflectionRelationPO>();

    /**
     * 包中的关联、触发
     */
    private List<FormRelationshipBean> ships = new ArrayList<FormRelationshipBean>();
    private List<FormTriggerBean> triggers = new ArrayList<FormTriggerBean>();

    /**
     * Null parts become the text "null", so ("b1", null, "query") yields "b1_null_query", which
     * only matches another key built from the same null.
     */
    private static String serviceKey(String businessId, String versionId, String methodName) {
        return businessId + "_" + versionId + "_" + methodName;
    }

    public String getExportVersion() {
        return exportVersion;
    }

    public void setExportVersion(String exportVersion) {
        this.exportVersion = exportVersion;
    }

    public void addInvokeExistsServices(MagicInterfaceDefineEntity entity) {
        putEntity(invokeExistsService, entity);
    }

    public Map<Long, MagicInterfaceDefineEntity> getInvokeExistsService() {
        return invokeExistsService;
    }

    public void addInvokeNotExistsService(MagicInterfaceDefineEntity entity) {
        putEntity(invokeNotExistsService, entity);
    }

    public Map<Long, MagicInterfaceDefineEntity> getInvokeNotExistsService() {
        return invokeNotExistsService;
    }

    public void addProviderExists(MagicInterfaceDefineEntity entity) {
        putEntity(providerExistsServices, entity);
    }

    public Map<Long, MagicInterfaceDefineEntity> getProviderExistsServices() {
        return providerExistsServices;
    }

    public void addProviderNew(MagicInterfaceDefineEntity entity) {
        putEntity(providerNewsServices, entity);
    }

    public Map<Long, MagicInterfaceDefineEntity> getProviderNewsServices() {
        return providerNewsServices;
    }

    /**
     * Indexes a method by its id and links it to any provider already registered under the same
     * business id, version and method name.
     */
    private void putEntity(Map<Long, MagicInterfaceDefineEntity> map, MagicInterfaceDefineEntity entity) {
        if (entity == null) {
            return;
        }
        // A method with a null id is still stored, under the null key, and a later method with the
        // same id replaces the earlier one.
        map.put(entity.getId(), entity);
        // Covers the order where addProvider ran first: the provider is registered then under its
        // composite key only, and this copies it under the method id once the method arrives.
        Object provider = providers.get(serviceKey(entity.getBusinessId(), entity.getVersionId(), entity.getMethodName()));
        if (provider != null && entity.getId() != null) {
            providers.put(String.valueOf(entity.getId()), provider);
        }
    }

    /**
     * 按服务Id、版本、方法名取导入中的方法，找不到时返回null
     */
    public MagicInterfaceDefineEntity getServiceEntry(String businessId, String versionId, String methodName) {
        // Searches in a fixed order, invoked-existing, invoked-new, provided-existing,
        // provided-new, and returns the first match, so a method present in several maps is taken
        // from the earliest.
        List<Map<Long, MagicInterfaceDefineEntity>> all = new ArrayList<Map<Long, MagicInterfaceDefineEntity>>();
        all.add(invokeExistsService);
        all.add(invokeNotExistsService);
        all.add(providerExistsServices);
        all.add(providerNewsServices);
        for (Map<Long, MagicInterfaceDefineEntity> map : all) {
            for (MagicInterfaceDefineEntity entity : map.values()) {
                // The comparison is null-safe, so a null argument matches only a method whose
                // field is also null.
                if (equalsStr(businessId, entity.getBusinessId()) && equalsStr(versionId, entity.getVersionId())
                        && equalsStr(methodName, entity.getMethodName())) {
                    return entity;
                }
            }
        }
        return null;
    }

    public void addExistsServiceSummary(MagicServiceSummary summary) {
        if (summary != null) {
            existsServiceSummaryList.add(summary);
        }
    }

    public List<MagicServiceSummary> getExistsServiceSummaryList() {
        return existsServiceSummaryList;
    }

    public void addNewServiceSummary(MagicServiceSummary summary) {
        if (summary != null) {
            newServiceSummaryList.add(summary);
        }
    }

    public List<MagicServiceSummary> getNewServiceSummaryList() {
        return newServiceSummaryList;
    }

    /**
     * 按服务Id、版本取导入中的服务概要（新建的优先），找不到时返回null
     */
    public MagicServiceSummary getServiceSummary(String businessId, String businessVersion) {
        // New summaries are searched first, so when both lists contain the same business id and
        // version the newly created summary is returned.
        for (MagicServiceSummary summary : newServiceSummaryList) {
            if (equalsStr(businessId, summary.getBusinessId()) && equalsStr(businessVersion, summary.getBusinessVersion())) {
                return summary;
            }
        }
        for (MagicServiceSummary summary : existsServiceSummaryList) {
            if (equalsStr(businessId, summary.getBusinessId()) && equalsStr(businessVersion, summary.getBusinessVersion())) {
                return summary;
            }
        }
        return null;
    }

    public void addExistsProvierCache(MagicServiceProviderPO provider) {
        if (provider != null) {
            // Keyed by provider id; a null id is allowed as a key, and a repeated id overwrites
            // the earlier entry.
            existsProviderCache.put(provider.getId(), provider);
        }
    }

    public Map<Long, MagicServiceProviderPO> getExistsProviderCache() {
        return existsProviderCache;
    }

    public void addNewProvierCache(MagicServiceProviderPO provider) {
        if (provider != null) {
            newProviderCache.put(provider.getId(), provider);
        }
    }

    public Map<Long, MagicServiceProviderPO> getNewProviderCache() {
        return newProviderCache;
    }

    /**
     * 记录启用的实现，也按已导入的对应方法的Id记录
     */
    public void addProvider(MagicServiceProviderPO provider) {
        if (provider == null) {
            return;
        }
        // Registers under the composite key first so that a method added later can find the
        // provider in putEntity.
        providers.put(serviceKey(provider.getBusinessId(), provider.getVersionId(), provider.getMethodName()), provider);
        // Covers the order where the method is already present: the provider is also put under
        // that method's id, which is the key callers use to look up a method's provider.
        MagicInterfaceDefineEntity entity = getServiceEntry(provider.getBusinessId(), provider.getVersionId(), provider.getMethodName());
        if (entity != null && entity.getId() != null) {
            providers.put(String.valueOf(entity.getId()), provider);
        }
    }

    public Map<String, Object> getProviders() {
        return providers;
    }

    public void addRelations(List<MagicReflectionRelationPO> relations) {
        if (relations != null) {
            allRelations.addAll(relations);
        }
    }

    public List<MagicReflectionRelationPO> getAllRelations() {
        return allRelations;
    }

    public List<FormRelationshipBean> getShips() {
        return ships;
    }

    public void setRelationShips(List<FormRelationshipBean> relationShips) {
        // A null list is replaced by an empty one, so getShips never returns null; a non-null list
        // is kept by reference, not copied.
        this.ships = relationShips == null ? new ArrayList<FormRelationshipBean>() : relationShips;
    }

    public List<FormTriggerBean> getTriggers() {
        return triggers;
    }

    public void setTriggerBeans(List<FormTriggerBean> triggerBeans) {
        // As with relationships, null becomes an empty list and a given list is stored by
        // reference.
        this.triggers = triggerBeans == null ? new ArrayList<FormTriggerBean>() : triggerBeans;
    }

    private static boolean equalsStr(String a, String b) {
        // Two nulls count as equal; a null compared with a non-null value does not.
        return a == null ? b == null : a.equals(b);
    }
}
