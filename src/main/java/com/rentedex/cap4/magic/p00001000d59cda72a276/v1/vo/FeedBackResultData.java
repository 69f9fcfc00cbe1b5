/*
 * Holds record data read back from the form data service. It carries the record id as a Long,
 * master fields keyed by field name, and detail tables keyed by table name, each holding a list of
 * rows keyed by field name. Values are wrapped in FieldValueData, and because neither map has a
 * default, either one may be null.
 */
package com.rentedex.cap4.magic.p00001000d59cda72a276.v1.vo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 表单数据服务：回写（查询）的数据
 */
public class FeedBackResultData implements Serializable {

    private static final long serialVersionUID = 1L;

    // 数据Id
    private Long dataId;

    // 主表数据：字段名-值
    private Map<String, FieldValueData> masterData;

    // 明细表数据：表名-行
    private Map<String, List<Map<String, FieldValueData>>> subTableDataList;

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public Map<String, FieldValueData> getMasterData() {
        return masterData;
    }

    public void setMasterData(Map<String, FieldValueData> masterData) {
        this.masterData = masterData;
    }

    public Map<String, List<Map<String, FieldValueData>>> getSubTableDataList() {
        return subTableDataList;
    }

    public void setSubTableDataList(Map<String, List<Map<String, FieldValueData>>> subTableDataList) {
        this.subTableDataList = subTableDataList;
    }
}
