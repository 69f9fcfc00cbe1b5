/* Stand-in for the platform's stored user message (one row a receiver, table ctp_user_message): only the members this module calls. */
package com.rentedex.ctp.common.po.usermessage;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class CtpUserMessage extends BasePO {

    private static final long serialVersionUID = 1L;

    private Long senderId;

    private Long receiverId;

    private Long referenceId;

    private Integer appCategory;

    private String content;

    private String linkType;

    private String linkOpenType;

    private String linkParams;

    private Boolean sendSms;

    private Date createDate;

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }

    public Long getReceiverId() {
        return receiverId;
    }

    public void setReceiverId(Long receiverId) {
        this.receiverId = receiverId;
    }

    public Long getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(Long referenceId) {
        this.referenceId = referenceId;
    }

    public Integer getAppCategory() {
        return appCategory;
    }

    public void setAppCategory(Integer appCategory) {
        this.appCategory = appCategory;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public String getLinkOpenType() {
        return linkOpenType;
    }

    public void setLinkOpenType(String linkOpenType) {
        this.linkOpenType = linkOpenType;
    }

    public String getLinkParams() {
        return linkParams;
    }

    public void setLinkParams(String linkParams) {
        this.linkParams = linkParams;
    }

    public Boolean getSendSms() {
        return sendSms;
    }

    public void setSendSms(Boolean sendSms) {
        this.sendSms = sendSms;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
