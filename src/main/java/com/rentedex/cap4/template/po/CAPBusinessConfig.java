/*
 * Persistence object pairing a pathId with configuration kept as unparsed JSON text in dataInfo,
 * plus creation and change audit fields. Nothing here parses or checks the JSON, so malformed text
 * is stored and returned unchanged.
 */
package com.rentedex.cap4.template.po;

import com.rentedex.ctp.common.po.BasePO;

import java.sql.Timestamp;

/**
 * 流程列表等的字段配置
 */
public class CAPBusinessConfig extends BasePO {

    // 所属路径（表单/模板Id）
    private Long pathId;

    // 配置信息（JSON）
    private String dataInfo;

    // 创建时间
    private Timestamp createDate;

    // 创建人
    private Long createMember;

    // 修改时间
    private Timestamp modifyDate;

    // 修改人
    private Long modifyMember;

    /**
     * pathId alone does not say whether it names a form or a template; nothing in this class
     * records which.
     */
    public Long getPathId() {
        return pathId;
    }

    public void setPathId(Long pathId) {
        this.pathId = pathId;
    }

    /**
     * Returned exactly as stored; callers parse it and must cope with null or malformed text.
     */
    public String getDataInfo() {
        return dataInfo;
    }

    public void setDataInfo(String dataInfo) {
        this.dataInfo = dataInfo;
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
