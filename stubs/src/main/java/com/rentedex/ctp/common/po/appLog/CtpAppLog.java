/* Stand-in for the platform's application log entry (table ctp_app_log): only the members this module calls. */
package com.rentedex.ctp.common.po.appLog;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class CtpAppLog extends BasePO {

    private static final long serialVersionUID = 1L;

    private Long memberId;

    private String memberName;

    private Long accountId;

    private String action;

    private String content;

    private String remoteAddr;

    private Date createDate;

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
    }

    public String getMemberName() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName = memberName;
    }

    public Long getAccountId() {
        return accountId;
    }

    public void setAccountId(Long accountId) {
        this.accountId = accountId;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getRemoteAddr() {
        return remoteAddr;
    }

    public void setRemoteAddr(String remoteAddr) {
        this.remoteAddr = remoteAddr;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
