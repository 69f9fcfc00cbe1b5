/*
 * Persistent object for one form's business (SQL) tracking setting: the form, its owner type, when
 * tracking started, its status and who set it. It adds plain properties to BasePO and has no
 * logic.
 */
package com.rentedex.cap4.track.po;

import com.rentedex.ctp.common.po.BasePO;

import java.util.Date;

/**
 * 表单的业务（SQL）跟踪设置
 */
public class FormBusinessTrackConfig extends BasePO {

    // 表单Id
    private Long formId;

    // 表单归属 MagicEnums.ServiceOwnerType
    private String formType;

    // 开始跟踪的时间
    private Date trackDate;

    // 跟踪状态 TrackEnums.TrackStatus
    private Integer trackStatus;

    // 设置人
    private Long createId;

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getFormType() {
        return formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public Date getTrackDate() {
        return trackDate;
    }

    public void setTrackDate(Date trackDate) {
        this.trackDate = trackDate;
    }

    /**
     * A boxed Integer, so it can be null when no status has been set.
     */
    public Integer getTrackStatus() {
        return trackStatus;
    }

    public void setTrackStatus(Integer trackStatus) {
        this.trackStatus = trackStatus;
    }

    /**
     * The property is named createId here, while FormDataTrackConfig uses createrId for the same
     * kind of value.
     */
    public Long getCreateId() {
        return createId;
    }

    public void setCreateId(Long createId) {
        this.createId = createId;
    }
}
