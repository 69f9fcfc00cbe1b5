/* Stand-in for the platform's workflow process log entry (table ctp_process_log): only the members this module calls. */
package com.rentedex.ctp.common.po.processlog;

import java.util.Date;

import com.rentedex.ctp.common.po.BasePO;

public class CtpProcessLog extends BasePO {

    private static final long serialVersionUID = 1L;

    private Long processId;

    private Long activityId;

    private Long memberId;

    private String action;

    private String content;

    private Date createDate;

    public Long getProcessId() {
        return processId;
    }

    public void setProcessId(Long processId) {
        this.processId = processId;
    }

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getMemberId() {
        return memberId;
    }

    public void setMemberId(Long memberId) {
        this.memberId = memberId;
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

    public Date getCreateDate() {
        return createDate;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
