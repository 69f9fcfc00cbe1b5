/*
 * Base for the config VOs. It holds the name, type and the config entries a subclass does not
 * recognise. Subclasses convert to and from the config file's map through exportToMap and
 * importFromMap, and are expected to write extraMap back on export.
 */
package com.rentedex.cap4.template.vo.config;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

/**
 * <p>Title       :配置文件VO的基类（模板、栏目、元素）</p>
 * <p>Description : 名称、类型和未识别的其他配置项</p>
 */
public abstract class AbstractConfigVO {
    //名称
    protected String name;

    //类型
    protected String type;

    //配置中未识别的项，导出时原样写回
    protected Map<String, Object> extraMap;

    /**
     * 导出成配置文件中的Map
     */
    public abstract Map<String, Object> exportToMap() throws BusinessException;

    /**
     * 从配置文件中的Map导入
     */
    public abstract void importFromMap(Map<String, Object> map) throws BusinessException;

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

    /**
     * Returns the field itself, null until set, so changes a caller makes to the map change this
     * VO.
     */
    public Map<String, Object> getExtraMap() {
        return extraMap;
    }

    public void setExtraMap(Map<String, Object> extraMap) {
        this.extraMap = extraMap;
    }
}
