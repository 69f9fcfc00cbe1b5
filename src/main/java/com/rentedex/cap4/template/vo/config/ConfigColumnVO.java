/*
 * Represents one column of a template configuration and converts it to and from a plain map,
 * holding an ordered list of element entries. importFromMap reads the known keys, builds a
 * ConfigElementVO for each element map and strips the known keys, so whatever is left becomes
 * extraMap. exportToMap merges extraMap back under the known fields, so unknown keys survive a
 * round trip. ConfigTemplateVO calls both methods when it imports or exports its columns.
 */
package com.rentedex.cap4.template.vo.config;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Title       :配置文件VO,column</p>
 * <p>Description : </p>
 */

public class ConfigColumnVO extends AbstractConfigVO {
    //状态
    private String state;

    private Map<String, Object> component;

    //制表符唯一值
    private String columnId;

    //制表符里包含的元素
    private List<ConfigElementVO> elements;

    //状态
    public static final String STATE = "state";
    //制表符id
    public static final String COLUMN_ID = "columnId";
    //元素
    public static final String ELEMENTS = "elements";
    public static final String COMPONENT = "component";

    @Override
    public Map<String, Object> exportToMap() throws BusinessException {
        Map<String, Object> map = new HashMap<>();
        // extraMap goes in first so that the known fields written after it replace any leftover
        // entry with the same key.
        if (extraMap != null && !extraMap.isEmpty()) {
            map.putAll(extraMap);
        }

        map.put("name", this.name);
        map.put("type", this.type);
        map.put(STATE, this.state);
        map.put(COLUMN_ID, this.columnId);
        // component is written only when set, while state and columnId are written even when null;
        // a null element list leaves the elements key out, and an empty list exports as an empty
        // list.
        if (this.component != null) {
            map.put(COMPONENT, this.component);
        }

        if (this.elements != null) {
            List<Map> elementsMap = new ArrayList<>();
            for (ConfigElementVO configElementVO : elements) {
                elementsMap.add(configElementVO.exportToMap());
            }
            map.put(ELEMENTS, elementsMap);
        }

        return map;
    }

    @Override
    public void importFromMap(Map<String, Object> map) throws BusinessException {
        // Missing or null values become empty strings rather than null; a null map fails with a
        // NullPointerException at this first get.
        this.name = map.get("name") == null ? "" : String.valueOf(map.get("name"));
        this.type = map.get("type") == null ? "" : String.valueOf(map.get("type"));
        this.state = map.get(STATE) == null ? "" : String.valueOf(map.get(STATE));
        this.columnId = map.get(COLUMN_ID) == null ? "" : String.valueOf(map.get(COLUMN_ID));

        // The cast is unchecked apart from the Map type itself, so a value that is not a map
        // raises a ClassCastException here.
        this.component = (map.get(COMPONENT) == null ? null : (Map<String, Object>) map.get(COMPONENT));

        List<Map<String, Object>> elementsMapList = map.get(ELEMENTS) == null ? null : (List<Map<String, Object>>) map.get(ELEMENTS);
        // When the elements key is absent, this.elements keeps whatever it held before, so
        // importing into a reused object does not clear its old elements.
        if (elementsMapList != null) {
            List<ConfigElementVO> elementVOS = new ArrayList<>();
            int sort = 0;
            for (Map<String, Object> elementMap : elementsMapList) {
                ConfigElementVO elementVO = new ConfigElementVO();
                elementVO.importFromMap(elementMap);
                // A blank sort is replaced by the element's position in the list, and the counter
                // advances for every element, so sorts "", "5", "" become "0", "5", "2".
                if (Strings.isBlank(elementVO.getSort())) {
                    elementVO.setSort(String.valueOf(sort));
                }
                elementVOS.add(elementVO);
                sort++;
            }
            this.elements = elementVOS;
        }

        // Removing the known keys changes the caller's map, and that same map object then becomes
        // extraMap.
        map.remove("name");
        map.remove("type");
        map.remove(STATE);
        map.remove(COMPONENT);
        map.remove(COLUMN_ID);
        map.remove(ELEMENTS);

        this.extraMap = map;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getColumnId() {
        return columnId;
    }

    public void setColumnId(String columnId) {
        this.columnId = columnId;
    }

    public List<ConfigElementVO> getElements() {
        return elements;
    }

    public void setElements(List<ConfigElementVO> elements) {
        this.elements = elements;
    }

    public Map<String, Object> getComponent() {
        return component;
    }

    public void setComponent(Map<String, Object> component) {
        this.component = component;
    }

    @Override
    public String toString() {
        return "ConfigColumnVO{" +
                "state='" + state + '\'' +
                ", columnId='" + columnId + '\'' +
                ", elements=" + elements +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", extraMap=" + extraMap +
                '}';
    }
}
