/*
 * Represents one element inside a column and converts it to and from a plain map. importFromMap
 * turns each known key into a string field and keeps the remaining keys as extraMap. exportToMap
 * writes extraMap back with the known fields on top, so unknown keys survive a round trip.
 * ConfigColumnVO creates and calls these objects for each entry in its element list.
 */
package com.rentedex.cap4.template.vo.config;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>Title       :配置文件VO,元素</p>
 * <p>Description : </p>
 */

public class ConfigElementVO extends AbstractConfigVO {

    //元素ID
    private String elementId;
    //是否动态加载
    private String dynamicKey;
    //排序
    private String sort;

    //元素ID
    public static final String ELEMENT_ID = "elementId";
    //是否动态加载
    public static final String DYNAMIC_KEY = "dynamicKey";
    //排序
    public static final String SORT = "sort";

    @Override
    public Map<String, Object> exportToMap() throws BusinessException {
        Map<String, Object> map = new HashMap<>();
        if (extraMap != null && !extraMap.isEmpty()) {
            map.putAll(extraMap);
        }

        // All five known keys are always written, null values included, and they replace any entry
        // with the same name copied from extraMap.
        map.put("name", this.name);
        map.put("type", this.type);
        map.put(SORT, this.sort);
        map.put(ELEMENT_ID, this.elementId);
        map.put(DYNAMIC_KEY, this.dynamicKey);

        return map;
    }

    @Override
    public void importFromMap(Map<String, Object> map) throws BusinessException {
        // Null or missing values become empty strings, so a missing sort yields "" and
        // ConfigColumnVO then fills it with the element's list position.
        this.name = map.get("name") == null ? "" : String.valueOf(map.get("name"));
        this.type = map.get("type") == null ? "" : String.valueOf(map.get("type"));
        this.elementId = map.get(ELEMENT_ID) == null ? "" : String.valueOf(map.get(ELEMENT_ID));
        this.dynamicKey = map.get(DYNAMIC_KEY) == null ? "" : String.valueOf(map.get(DYNAMIC_KEY));
        this.sort = map.get(SORT) == null ? "" : String.valueOf(map.get(SORT));

        // The known keys are removed from the caller's own map, and that same map object is kept
        // as extraMap.
        map.remove("name");
        map.remove("type");
        map.remove(ELEMENT_ID);
        map.remove(DYNAMIC_KEY);
        map.remove(SORT);

        this.extraMap = map;
    }

    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public String getDynamicKey() {
        return dynamicKey;
    }

    public void setDynamicKey(String dynamicKey) {
        this.dynamicKey = dynamicKey;
    }

    public String getSort() {
        return sort;
    }

    public void setSort(String sort) {
        this.sort = sort;
    }

    @Override
    public String toString() {
        return "ConfigElementVO{" +
                "elementId='" + elementId + '\'' +
                ", dynamicKey='" + dynamicKey + '\'' +
                ", sort='" + sort + '\'' +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", extraMap=" + extraMap +
                '}';
    }


}
