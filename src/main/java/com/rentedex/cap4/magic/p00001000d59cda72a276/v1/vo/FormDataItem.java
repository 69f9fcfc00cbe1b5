/*
 * Input for creating, updating or distributing records through the form data service. It carries
 * the source record id, the acting user id, master values keyed by field name and detail rows
 * grouped by table name. Unlike FeedBackResultData, values here are raw objects rather than
 * FieldValueData wrappers, so no detail row ids travel with them. No field has a default, so both
 * maps may be null.
 */
package com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 表单数据服务：新建、更新、分发时传入的数据
 */
public class FormDataItem implements Serializable {

    private static final long serialVersionUID = 1L;

    // 来源数据Id
    private Long sourceDataId;

    // 操作人
    private String createUserId;

    // 主表数据：字段名-值
    private Map<String, Object> masterData;

    // 明细表数据：表名-行
    private Map<String, List<Map<String, Object>>> subTableDataList;

    public Long getSourceDataId() {
        return sourceDataId;
    }

    public void setSourceDataId(Long sourceDataId) {
        this.sourceDataId = sourceDataId;
    }

    public String getCreateUserId() {
        return createUserId;
    }

    /**
     * The user id is held as a String, while the source record id is a Long.
     */
    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    public Map<String, Object> getMasterData() {
        return masterData;
    }

    public void setMasterData(Map<String, Object> masterData) {
        this.masterData = masterData;
    }

    public Map<String, List<Map<String, Object>>> getSubTableDataList() {
        return subTableDataList;
    }

    public void setSubTableDataList(Map<String, List<Map<String, Object>>> subTableDataList) {
        this.subTableDataList = subTableDataList;
    }
}
