/* Stand-in for the platform's stored trigger task: only the members this module calls. */
package com.rentedex.ctp.form.modules.trigger;

import java.util.LinkedList;
import java.util.List;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.po.BasePO;
import com.rentedex.ctp.form.service.FormCacheManager;

public class FormTriggerTask extends BasePO implements FormTriggerTaskObject {

    private static final long serialVersionUID = 1L;
    private String actionName;
    private String triggerName;
    private String sourceUserName;
    private String sourceType;
    private Integer state;
    private java.util.Date createTime;
    private java.util.Date modifyTime;
    private transient FormTriggerEventObject event;

    /** Results of exec (the task states they lead to). */
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAIL = 2;

    private Long sourceFormId;
    private Long targetFormId;
    private boolean scheduled;
    private final List<Object> dependTasks = new LinkedList<Object>();
    private final List<Object> blockTasks = new LinkedList<Object>();

    public Long getSourceFormId() {
        return sourceFormId;
    }

    public void setSourceFormId(Long sourceFormId) {
        this.sourceFormId = sourceFormId;
    }

    @Override
    public Long getTargetFormId() {
        return targetFormId;
    }

    public void setTargetFormId(Long targetFormId) {
        this.targetFormId = targetFormId;
    }

    @Override
    public long getTaskId() {
        return getId() == null ? 0L : getId();
    }

    /** A task of the older engine runs alone on its form. */
    @Override
    public boolean canParallel() {
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getDependTasks() {
        return (List<T>) dependTasks;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> List<T> getBlockTasks() {
        return (List<T>) blockTasks;
    }

    @Override
    public boolean isScheduled() {
        return scheduled;
    }

    @Override
    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }

    /** Prepares the task in the older form engine: it can run only when the engine holds its source form. */
    public boolean preExecTask() {
        Object cache = AppContext.getBean("formCacheManager");
        Long formId = getSourceFormId();
        return formId != null && cache instanceof FormCacheManager && ((FormCacheManager) cache).getForm(formId) != null;
    }

    /** Runs the task (after preparing it when asked): RESULT_SUCCESS, or RESULT_FAIL when it cannot run. */
    public int exec(boolean needPre) {
        if (needPre && !preExecTask()) {
            return RESULT_FAIL;
        }
        return RESULT_SUCCESS;
    }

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

    public String getSourceUserName() {
        return sourceUserName;
    }

    public void setSourceUserName(String sourceUserName) {
        this.sourceUserName = sourceUserName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public java.util.Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(java.util.Date createTime) {
        this.createTime = createTime;
    }

    public java.util.Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(java.util.Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    @Override
    public FormTriggerEventObject getEvent() {
        return event;
    }

    public void setEvent(FormTriggerEventObject event) {
        this.event = event;
    }
}
