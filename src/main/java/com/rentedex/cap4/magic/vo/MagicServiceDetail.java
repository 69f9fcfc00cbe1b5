/*
 * Describes one data service method for display and invocation: its identity (method id, business
 * id, version and method name), category, method kind, target, return value configuration, and
 * arguments. Arguments are grouped by argument name into lists of AttributeType, held in a linked
 * map so names keep the order of their first addition. A free-form extAttr map carries any
 * additional values. The argument and extension maps are created up front and exposed only through
 * getters plus the add methods, and callers mutate the returned live maps.
 */
package com.rentedex.cap4.magic.vo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据服务方法的详细信息（参数、返回值）
 */
public class MagicServiceDetail {

    // 方法Id
    private String id;

    // 服务Id
    private String businessId;

    // 服务版本
    private String versionId;

    // 方法名
    private String methodName;

    // 方法名称
    private String name;

    // 证书类型
    private Integer category;

    // 方法类型 MagicEnums.BusinessMethodType
    private Integer serviceType;

    // 目标（表单）Id
    private String targetId;

    // 目标类型 MagicEnums.ServiceOwnerType
    private String targetType;

    // 返回值
    private ResultConfig resultConfig;

    // 参数：参数名-属性
    private Map<String, List<AttributeType>> argsMapper = new LinkedHashMap<String, List<AttributeType>>();

    // 其他信息
    private Map<String, Object> extAttr = new HashMap<String, Object>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getVersionId() {
        return versionId;
    }

    public void setVersionId(String versionId) {
        this.versionId = versionId;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getCategory() {
        return category;
    }

    public void setCategory(Integer category) {
        this.category = category;
    }

    public Integer getServiceType() {
        return serviceType;
    }

    public void setServiceType(Integer serviceType) {
        this.serviceType = serviceType;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetType() {
        return targetType;
    }

    public void setTargetType(String targetType) {
        this.targetType = targetType;
    }

    public ResultConfig getResultConfig() {
        return resultConfig;
    }

    public void setResultConfig(ResultConfig resultConfig) {
        this.resultConfig = resultConfig;
    }

    /**
     * Returns the live map, so changes made by the caller are reflected in this object; there is
     * no setter.
     */
    public Map<String, List<AttributeType>> getArgsMapper() {
        return argsMapper;
    }

    public Map<String, Object> getExtAttr() {
        return extAttr;
    }


    /**
     * Appends one attribute to the named argument's list, creating that list on first use, so
     * repeated calls with the same name collect every attribute in call order.
     */
    public void addArgsAttr(String argsName, AttributeType attr) {
        // Recreates the map if it is null, which keeps later gets and puts safe from a
        // NullPointerException.
        if (argsMapper == null) {
            argsMapper = new LinkedHashMap<String, List<AttributeType>>();
        }
        List<AttributeType> list = argsMapper.get(argsName);
        if (list == null) {
            list = new ArrayList<AttributeType>();
            argsMapper.put(argsName, list);
        }
        // The attribute is added as given, so a null attr becomes a null element in the list.
        list.add(attr);
    }

    /**
     * A null collection is ignored; otherwise each element goes through the single-attribute
     * method in the collection's iteration order.
     */
    public void addArgsAttr(String argsName, Collection<AttributeType> attrs) {
        if (attrs == null) {
            return;
        }
        for (AttributeType attr : attrs) {
            addArgsAttr(argsName, attr);
        }
    }

    /**
     * A repeated key overwrites its previous value, and a null key or value is accepted by the
     * HashMap.
     */
    public void addExtAttr(String key, Object value) {
        if (extAttr == null) {
            extAttr = new HashMap<String, Object>();
        }
        extAttr.put(key, value);
    }
}
