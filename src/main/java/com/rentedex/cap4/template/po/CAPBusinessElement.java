/*
 * Persistence object for one element inside a column, tied to it by columnId, with a sort number
 * for its position, two JSON text fields, dataInfo and extendInfo, kept as unparsed strings, and
 * creation and change audit fields.
 */
package com.rentedex.cap4.template.po;

import com.rentedex.ctp.common.po.BasePO;

import java.sql.Timestamp;

/**
 * 栏目中的元素
 */
public class CAPBusinessElement extends BasePO {

    // 所属栏目Id
    private Long columnId;

    // 元素名称
    private String name;

    // 元素类型
    private Integer elementType;

    // 排序号
    private Integer sort;

    // 数据源配置（JSON）
    private String dataInfo;

    // 扩展信息（JSON）
    private String extendInfo;

    // 创建时间
    private Timestamp createDate;

    // 创建人
    private Long createMember;

    // 修改时间
    private Timestamp modifyDate;

    // 修改人
    private Long modifyMember;

    /**
     * Nothing here rejects a null columnId, which would leave the element tied to no column.
     */
    public Long getColumnId() {
        return columnId;
    }

    public void setColumnId(Long columnId) {
        this.columnId = columnId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getElementType() {
        return elementType;
    }

    public void setElementType(Integer elementType) {
        this.elementType = elementType;
    }

    /**
     * sort is a nullable Integer, so ordering by it must decide where nulls go, and equal values
     * leave those elements' relative order undecided.
     */
    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
    }

    public String getDataInfo() {
        return dataInfo;
    }

    public void setDataInfo(String dataInfo) {
        this.dataInfo = dataInfo;
    }

    /**
     * Kept apart from dataInfo and returned unchanged; either may be null or hold malformed JSON,
     * as nothing here checks them.
     */
    public String getExtendInfo() {
        return extendInfo;
    }

    public void setExtendInfo(String extendInfo) {
        this.extendInfo = extendInfo;
    }

    public Timestamp getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Timestamp createDate) {
        this.createDate = createDate;
    }

    public Long getCreateMember() {
        return createMember;
    }

    public void setCreateMember(Long createMember) {
        this.createMember = createMember;
    }

    public Timestamp getModifyDate() {
        return modifyDate;
    }

    public void setModifyDate(Timestamp modifyDate) {
        this.modifyDate = modifyDate;
    }

    public Long getModifyMember() {
        return modifyMember;
    }

    public void setModifyMember(Long modifyMember) {
        this.modifyMember = modifyMember;
    }
}
