/*
 * Persistence object for one column in a business template: it points to its template through
 * templateId, records the column's kind and status as raw Integer codes from CAPBusinessEnum, an
 * optional mall item id and name, and who created and last changed it and when. It holds no logic;
 * ColumnType.getEnumByType decodes the kind.
 */
package com.rentedex.cap4.template.po;

import com.rentedex.ctp.common.po.BasePO;

import java.sql.Timestamp;

/**
 * 模板中的栏目
 */
public class CAPBusinessColumn extends BasePO {

    // 所属模板Id
    private Long templateId;

    // 栏目名称
    private String name;

    // 栏目类型 CAPBusinessEnum.ColumnType
    private Integer columnType;

    // 状态 CAPBusinessEnum.State
    private Integer state;

    // 商城商品Id
    private Long goodId;

    // 商城商品名称
    private String goodName;

    // 创建时间
    private Timestamp createDate;

    // 创建人
    private Long createMember;

    // 修改时间
    private Timestamp modifyDate;

    // 修改人
    private Long modifyMember;

    public Long getTemplateId() {
        return templateId;
    }

    public void setTemplateId(Long templateId) {
        this.templateId = templateId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Kept as the raw number, so an out-of-range code such as 9 is stored as is and only becomes
     * null when passed to ColumnType.getEnumByType.
     */
    public Integer getColumnType() {
        return columnType;
    }

    public void setColumnType(Integer columnType) {
        this.columnType = columnType;
    }

    /**
     * Same State codes as a template's state: 0, 1 or 2, with nothing here checking the range.
     */
    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Long getGoodId() {
        return goodId;
    }

    public void setGoodId(Long goodId) {
        this.goodId = goodId;
    }

    public String getGoodName() {
        return goodName;
    }

    public void setGoodName(String goodName) {
        this.goodName = goodName;
    }

    /**
     * Timestamp is mutable and held by reference, so changing the passed object later also changes
     * this column's value.
     */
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
