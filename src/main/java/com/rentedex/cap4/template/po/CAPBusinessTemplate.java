/*
 * Persistence object for one business template (custom page): its name, kind, target client,
 * owning eggId, pathId, frame flag, optional mall item, status, sort number and audit fields.
 * Kind, client, frame flag and status are raw Integer codes matching CAPBusinessEnum's
 * TemplateType, Platform, TemplateFrameType and State, and only TemplateType has a lookup that
 * turns the number back into a constant.
 */
package com.rentedex.cap4.template.po;

import com.rentedex.ctp.common.po.BasePO;

import java.sql.Timestamp;

/**
 * 业务模板（自定义页面）
 */
public class CAPBusinessTemplate extends BasePO {

    // 模板名称
    private String name;

    // 模板类型 CAPBusinessEnum.TemplateType
    private Integer templateType;

    // 终端 CAPBusinessEnum.Platform
    private Integer client;

    // 所属业务Id
    private Long eggId;

    // 所属路径：业务首页为业务Id，其他为表单/模板Id
    private Long pathId;

    // 是否需要外框 CAPBusinessEnum.TemplateFrameType
    private Integer frameType;

    // 商城商品Id
    private Long goodId;

    // 商城商品名称
    private String goodName;

    // 状态 CAPBusinessEnum.State
    private Integer state;

    // 排序号
    private Integer sort;

    // 创建时间
    private Timestamp createDate;

    // 创建人
    private Long createMember;

    // 修改时间
    private Timestamp modifyDate;

    // 修改人
    private Long modifyMember;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * TemplateType.getEnumByType decodes this value; e.g. 6 gives TP_BIZ_MAP, while null or 0 give
     * null, so callers must handle a missing type.
     */
    public Integer getTemplateType() {
        return templateType;
    }

    public void setTemplateType(Integer templateType) {
        this.templateType = templateType;
    }

    /**
     * 1 means PC and 2 mobile; compare with Platform's getType(), since no lookup exists.
     */
    public Integer getClient() {
        return client;
    }

    public void setClient(Integer client) {
        this.client = client;
    }

    public Long getEggId() {
        return eggId;
    }

    public void setEggId(Long eggId) {
        this.eggId = eggId;
    }

    public Long getPathId() {
        return pathId;
    }

    public void setPathId(Long pathId) {
        this.pathId = pathId;
    }

    /**
     * 0 means no outer frame and 1 a frame, per TemplateFrameType.
     */
    public Integer getFrameType() {
        return frameType;
    }

    public void setFrameType(Integer frameType) {
        this.frameType = frameType;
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
     * Same State codes as a column's state: 0, 1 or 2.
     */
    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    /**
     * A nullable Integer, so ordering templates by it must decide where nulls fall.
     */
    public Integer getSort() {
        return sort;
    }

    public void setSort(Integer sort) {
        this.sort = sort;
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
