/* Stand-in for the platform's affair (one member's item of work on a flow, table ctp_affair): only the members this module calls. */
package com.rentedex.ctp.common.po.affair;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class CtpAffair extends BasePO {

    private static final long serialVersionUID = 1L;

    private Long memberId;

    private Long senderId;

    private Integer app;

    private Long objectId;

    private Long subObjectId;

    private Long activityId;

    private Long formAppId;

    private String subject;

    private Integer state;

    private String multiViewStr;

    private Date createDate;

    private boolean delete;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public Integer getApp() {
        return app;
    }

    public void setApp(Integer app) {
        this.app = app;
    }

    public Long getObjectId() {
        return objectId;
    }

    public void setObjectId(Long objectId) {
        this.objectId = objectId;
    }

    public Long getSubObjectId() {
        return subObjectId;
    }

    public void setSubObjectId(Long subObjectId) {
        this.subObjectId = subObjectId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getFormAppId() {
        return formAppId;
    }

    public void setFormAppId(Long formAppId) {
        this.formAppId = formAppId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getMultiViewStr() {
        return multiViewStr;
    }

    public void setMultiViewStr(String multiViewStr) {
        this.multiViewStr = multiViewStr;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    public boolean isDelete() {
        return delete;
    }

    public void setDelete(boolean delete) {
        this.delete = delete;
    }
}
