/*
 * Mutable bean describing one attribute of a data service's arguments or return value: its name, a
 * type string, a display name and a map of constraints. Besides the no-argument constructor used
 * by setter-based population, a copy constructor builds an independent instance from another one.
 */
package com.rentedex.cap4.magic.vo;

import java.util.HashMap;
import java.util.Map;

/**
 * 数据服务参数、返回值的一个属性
 */
public class AttributeType {

    // 属性名
    private String name;

    // 数据类型（数据服务引擎中AttributeType.Type的名称）
    private String type;

    // 显示名称
    private String displayName;

    // 约束（字段类型、长度、枚举等）
    private Map<String, Object> limitConfig;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public Map<String, Object> getLimitConfig() {
        return limitConfig;
    }

    public void setLimitConfig(Map<String, Object> limitConfig) {
        this.limitConfig = limitConfig;
    }


    /**
     * Leaves every field null, including the constraint map, so callers must set or null-check
     * limitConfig before reading it.
     */
    public AttributeType() {
    }

    /**
     * 复制名称、显示名称和约束（约束复制为新的Map）
     */
    public AttributeType(AttributeType source) {
        // A null source yields an instance with every field null instead of throwing.
        if (source != null) {
            this.name = source.name;
            // The type string is copied too, not only the name, display name and constraints.
            this.type = source.type;
            this.displayName = source.displayName;
            // The constraint map is a new HashMap, so putting or removing keys on the copy leaves
            // the source's map untouched; the values themselves are shared between both.
            this.limitConfig = source.limitConfig == null ? null : new HashMap<String, Object>(source.limitConfig);
        }
    }

    @Override
    public String toString() {
        return "AttributeType{name=" + name + ", displayName=" + displayName + ", limitConfig=" + limitConfig + "}";
    }
}
