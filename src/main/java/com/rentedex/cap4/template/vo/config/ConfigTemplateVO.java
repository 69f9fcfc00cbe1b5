/*
 * Top-level template configuration that can be built from a configuration file path or from a map,
 * holding a list of columns that each hold elements. importFromMap rejects a null or empty map,
 * reads the known keys into string fields with defaults, imports every column through
 * ConfigColumnVO and keeps the leftover keys as extraMap. exportToMap reverses this, rebuilding
 * nested maps for the columns and their elements. The map passed to importFromMap is modified in
 * place.
 */
package com.rentedex.cap4.template.vo.config;

import com.rentedex.cap4.template.constant.CAPBusinessEnum;
import com.rentedex.cap4.template.util.CAPBusinessUtil;
import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>Title       :配置信息VO</p>
 * <p>Description : 根据配置信息包抽象出来</p>
 */

public class ConfigTemplateVO extends AbstractConfigVO {
    //模板文件夹
    @Deprecated
    private String templateFolder;

    //模板ID
    private String templateId;

    //状态
    private String state;

    //模板框架
    //需要框架->需要，不需要框架->不需要
    private String frameType;

    //制表符：column
    private List<ConfigColumnVO> columns;

    //模板文件夹
    public static final String TEMPLATE_FOLDER = "templateFolder";
    //模板ID
    public static final String TEMPLATE_ID = "templateId";
    //制表符
    public static final String COLUMNS = "columns";
    //状态
    public static final String STATE = "state";
    //模板框架
    public static final String FRAME_TYPE = "frameType";

    public ConfigTemplateVO() {

    }

    /**
     * Reads the file through CAPBusinessUtil.readConfigJSON and hands the resulting map straight
     * to importFromMap, so a null or empty result ends in the BusinessException thrown there.
     */
    public ConfigTemplateVO(String configPath) throws BusinessException {
        Map<String, Object> map = CAPBusinessUtil.readConfigJSON(configPath);
        this.importFromMap(map);
    }

    @Override
    public Map<String, Object> exportToMap() throws BusinessException {
        Map<String, Object> map = new HashMap<>();
        if (extraMap != null && !extraMap.isEmpty()) {
            map.putAll(extraMap);
        }

        map.put("name", this.name);
        map.put("type", this.type);
        map.put(STATE, this.state);
        // templateFolder is still exported even though its field is deprecated, so configurations
        // keep that key on a round trip.
        map.put(TEMPLATE_FOLDER, this.templateFolder);
        map.put(TEMPLATE_ID, this.templateId);
        map.put(FRAME_TYPE, this.frameType);

        // Each column exports its own elements, which gives a nested list of maps; when columns is
        // null the key is left out.
        if (this.columns != null) {
            List<Map> columnsMap = new ArrayList<>();
            for (ConfigColumnVO configColumnVO : columns) {
                columnsMap.add(configColumnVO.exportToMap());
            }
            map.put(COLUMNS, columnsMap);
        }


        return map;
    }

    @Override
    public void importFromMap(Map<String, Object> map) throws BusinessException {
        // Unlike the column and element classes, this import refuses a null or empty map with a
        // BusinessException before it reads anything.
        if (map == null || map.isEmpty()) {
            throw new BusinessException("importFromMap map is null");
        }
        this.name = map.get("name") == null ? "" : String.valueOf(map.get("name"));
        this.type = map.get("type") == null ? "" : String.valueOf(map.get("type"));
        this.state = map.get(STATE) == null ? "" : String.valueOf(map.get(STATE));
        this.templateId = map.get(TEMPLATE_ID) == null ? "" : String.valueOf(map.get(TEMPLATE_ID));
        this.templateFolder = map.get(TEMPLATE_FOLDER) == null ? "" : String.valueOf(map.get(TEMPLATE_FOLDER));
        // A missing frameType falls back to the NEED_FRAME type converted to a string, unlike the
        // other fields, which default to empty strings.
        this.frameType = map.get(FRAME_TYPE) == null ? String.valueOf(CAPBusinessEnum.TemplateFrameType.NEED_FRAME.getType())
                : String.valueOf(map.get(FRAME_TYPE));
        List<Map<String, Object>> columnsMapList = map.get(COLUMNS) == null ? null : (List<Map<String, Object>>) map.get(COLUMNS);
        if (columnsMapList != null) {
            List<ConfigColumnVO> columnVOS = new ArrayList<>();
            // Columns keep their list order, each column's import fills in blank element sorts,
            // and an exception from any column or element import stops the whole import.
            for (Map<String, Object> cloumnMap : columnsMapList) {
                ConfigColumnVO configColumnVO = new ConfigColumnVO();
                configColumnVO.importFromMap(cloumnMap);
                columnVOS.add(configColumnVO);
            }
            this.columns = columnVOS;
        }

        // Known keys are stripped from the caller's map so that only unknown keys remain, and
        // extraMap holds that same map object.
        map.remove("name");
        map.remove("type");
        map.remove(STATE);
        map.remove(TEMPLATE_ID);
        map.remove(TEMPLATE_FOLDER);
        map.remove(FRAME_TYPE);
        map.remove(COLUMNS);
        this.extraMap = map;
    }

    public String getTemplateFolder() {
        return templateFolder;
    }

    public void setTemplateFolder(String templateFolder) {
        this.templateFolder = templateFolder;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<ConfigColumnVO> getColumns() {
        return columns;
    }

    public void setColumns(List<ConfigColumnVO> columns) {
        this.columns = columns;
    }

    public String getFrameType() {
        return frameType;
    }

    public void setFrameType(String frameType) {
        this.frameType = frameType;
    }

    @Override
    public String toString() {
        return "ConfigTemplateVO{" +
                "templateFolder='" + templateFolder + '\'' +
                ", templateId='" + templateId + '\'' +
                ", state='" + state + '\'' +
                ", frameType='" + frameType + '\'' +
                ", columns=" + columns +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                ", extraMap=" + extraMap +
                '}';
    }

}
