/*
 * Holds the list-field configuration for one path as strings plus a free-form dataInfo map, and
 * converts it between a JSON-style map and the CAPBusinessConfig PO. In the PO, dataInfo is a JSON
 * string: importFromPO parses it with fastjson and exportToPO serialises it back. A value that is
 * not a JSON object therefore becomes null on import. getConfigedFields reads the configured field
 * list out of dataInfo without changing dataInfo.
 */
package com.rentedex.cap4.template.bo;

import com.rentedex.cap4.template.po.CAPBusinessConfig;
import com.rentedex.cap4.template.util.CAPParamUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.text.ParseException;

/**
 * 流程列表字段配置BO
 */
public class CAPBusinessConfigBO {

    /**
     * dataInfo中已配置字段的key
     */
    public static final String CONFIGED_FIELDS = "configedFields";

    private String id;

    // 所属路径（表单/模板Id）
    private String pathId;

    // 配置信息，configedFields为已配置的字段
    private Map<String, Object> dataInfo;

    // 创建时间 yyyy-MM-dd HH:mm:ss
    private String createDate;

    // 创建人
    private String createMemberId;

    // 修改时间
    private String modifyDate;

    // 修改人
    private String modifyMemberId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPathId() {
        return pathId;
    }

    public void setPathId(String pathId) {
        this.pathId = pathId;
    }

    public Map<String, Object> getDataInfo() {
        return dataInfo;
    }

    public void setDataInfo(Map<String, Object> dataInfo) {
        this.dataInfo = dataInfo;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getCreateMemberId() {
        return createMemberId;
    }

    public void setCreateMemberId(String createMemberId) {
        this.createMemberId = createMemberId;
    }

    public String getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(String modifyDate) {
        this.modifyDate = modifyDate;
    }

    public String getModifyMemberId() {
        return modifyMemberId;
    }

    public void setModifyMemberId(String modifyMemberId) {
        this.modifyMemberId = modifyMemberId;
    }


    /**
     * 已配置的字段（dataInfo中的configedFields），没有时为空列表
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getConfigedFields() {
        // Returns a fresh empty list when there is no data, so adding to it does not change
        // dataInfo.
        if (dataInfo == null) {
            return new ArrayList<Map<String, Object>>();
        }
        Object fields = dataInfo.get(CONFIGED_FIELDS);
        // A stored List is returned as is, so edits to the result change dataInfo directly. Its
        // entries are not checked to be maps.
        if (fields instanceof List) {
            return (List<Map<String, Object>>) fields;
        }
        // Any other value goes through CAPParamUtil, and a null result is replaced by an empty
        // list, so this method never returns null.
        List<Map<String, Object>> list = CAPParamUtil.getParamsListByKey(dataInfo, CONFIGED_FIELDS);
        return list == null ? new ArrayList<Map<String, Object>>() : list;
    }

    public Map<String, Object> exportToJSon() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("pathId", pathId);
        map.put("createDate", createDate);
        map.put("createMemberId", createMemberId);
        map.put("modifyDate", modifyDate);
        map.put("modifyMemberId", modifyMemberId);
        // dataInfo is put by reference, not copied, so changes to the exported map's dataInfo
        // reach this BO.
        map.put("dataInfo", dataInfo);
        return map;
    }

    public void importFromJSon(Map<String, Object> map) {
        if (map == null) {
            return;
        }
        this.id = CAPParamUtil.getString(map, "id");
        this.pathId = CAPParamUtil.getString(map, "pathId");
        this.createDate = CAPParamUtil.getString(map, "createDate");
        this.createMemberId = CAPParamUtil.getString(map, "createMemberId");
        this.modifyDate = CAPParamUtil.getString(map, "modifyDate");
        this.modifyMemberId = CAPParamUtil.getString(map, "modifyMemberId");
        // Read with getParamsMapByKey rather than getString because dataInfo is a nested map.
        this.dataInfo = CAPParamUtil.getParamsMapByKey(map, "dataInfo");
    }

    public void importFromPO(CAPBusinessConfig po) {
        if (po == null) {
            return;
        }
        this.id = CAPBusinessBOUtil.toStr(po.getId());
        this.pathId = CAPBusinessBOUtil.toStr(po.getPathId());
        // Blank JSON, or JSON that is not an object, leaves dataInfo null.
        this.dataInfo = CAPBusinessBOUtil.parseMap(po.getDataInfo());
        this.createDate = CAPBusinessBOUtil.formatDate(po.getCreateDate());
        this.createMemberId = CAPBusinessBOUtil.toStr(po.getCreateMember());
        this.modifyDate = CAPBusinessBOUtil.formatDate(po.getModifyDate());
        this.modifyMemberId = CAPBusinessBOUtil.toStr(po.getModifyMember());
    }

    /**
     * 转为PO，日期为空时取当前时间，Id为空时生成新Id
     */
    public CAPBusinessConfig exportToPO() throws ParseException {
        CAPBusinessConfig po = new CAPBusinessConfig();
        po.setId(CAPBusinessBOUtil.toLong(id));
        po.setIdIfNew();
        po.setPathId(CAPBusinessBOUtil.toLong(pathId));
        // A null dataInfo stays null rather than becoming the text "null".
        po.setDataInfo(CAPBusinessBOUtil.toJSON(dataInfo));
        // Blank dates become the current time, and unparseable ones throw ParseException out of
        // this method.
        po.setCreateDate(CAPBusinessBOUtil.toTimestampOrNow(createDate));
        po.setCreateMember(CAPBusinessBOUtil.toLong(createMemberId));
        po.setModifyDate(CAPBusinessBOUtil.toTimestampOrNow(modifyDate));
        po.setModifyMember(CAPBusinessBOUtil.toLong(modifyMemberId));
        return po;
    }

    @Override
    public String toString() {
        return "CAPBusinessConfigBO" + exportToJSon();
    }
}
