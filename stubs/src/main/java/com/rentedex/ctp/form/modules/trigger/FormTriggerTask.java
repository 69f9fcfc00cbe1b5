/* Stand-in for the platform's FormTriggerTask: only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger;

import java.util.Date;
public class FormTriggerTask {
    private String actionName;
    private String triggerName;
    private Long sourceFormId;
    private String sourceUserName;
    private Integer sourceType;
    private Integer state;
    private Long id;
    private Date createTime;
    private Date modifyTime;

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public String getTriggerName() {
        return triggerName;
    }

    public void setTriggerName(String triggerName) {
        this.triggerName = triggerName;
    }

    public Long getSourceFormId() {
        return sourceFormId;
    }

    public void setSourceFormId(Long sourceFormId) {
        this.sourceFormId = sourceFormId;
    }

    public String getSourceUserName() {
        return sourceUserName;
    }

    public void setSourceUserName(String sourceUserName) {
        this.sourceUserName = sourceUserName;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    // TODO method canParallel() :: if(!task.canParallel()) {
    // TODO method exec(boolean) :: int result = task.exec(true);
    // TODO method preExecTask() :: result = task.preExecTask();
}
