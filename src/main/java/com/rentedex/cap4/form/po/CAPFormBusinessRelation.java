/*
 * Holds one row of the business relation table as plain fields with getters and setters, with the
 * id inherited from BasePO. It has no logic: nothing here checks that the two form ids differ,
 * that type holds a known key, or that the timestamps are in order, so any such rule is left to
 * the code that fills and saves it.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * A business relation between two forms (cap_form_business_relation): a relation or a trigger
 * (type, Enums.FormBusinessRelationType) from the source form to the target form.
 */
public class CAPFormBusinessRelation extends BasePO {

    private static final long serialVersionUID = 971165717815191501L;

    private String name;
    private Long sourceFormId;
    private Long targetFormId;
    /**
     * Held as the raw key string and never checked against the enum here.
     */
    private String type;
    private String appType;
    /**
     * Boxed, so an unset state stays null rather than 0.
     */
    private Integer state;
    /**
     * Kept as unparsed text; this class neither reads nor checks what it holds.
     */
    private String content;
    private Date createTime;
    private Date modifyTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getSourceFormId() {
        return sourceFormId;
    }

    public void setSourceFormId(Long sourceFormId) {
        this.sourceFormId = sourceFormId;
    }

    public Long getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(Long targetFormId) {
        this.targetFormId = targetFormId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAppType() {
        return appType;
    }

    public void setAppType(String appType) {
        this.appType = appType;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreateTime() {
        return createTime;
    }

    /**
     * The given Date object itself is stored, not a copy, so changing it later changes this record
     * too.
     */
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }
}
