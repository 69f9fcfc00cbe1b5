/*
 * Holds a stored form trigger event and lets the task machinery treat it both as a TaskEvent and
 * as a TriggerTaskEvent. getPushTime reports the stored createTime, and isInMemory reports false.
 * exec asks the taskEventManager bean to turn this event into tasks and returns them as a list of
 * FormTriggerTaskObject. exec reads the event through the manager and sets none of its fields
 * itself.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.cap4.form.modules.engin.trigger.TriggerTaskEvent;
import com.rentedex.cap4.task.Task;
import com.rentedex.cap4.task.TaskEvent;
import com.rentedex.cap4.task.TaskEventManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.po.BasePO;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A trigger event stored for later (cap_form_trigger_event): the record of the form that fired, the
 * trigger module and its parameters (extendAttr, JSON). The task event manager turns it into trigger
 * tasks; state 0 is pending, 1 handled.
 */
public class CAPFormTriggerEvent extends BasePO implements TaskEvent, TriggerTaskEvent {

    private static final long serialVersionUID = 119683538476679558L;

    private Long formId;
    private String formName;
    private Long masterId;
    private String title;
    private Long userId;
    private Integer moduleType;
    private Long moduleId;
    private String conditionState;
    private String extendAttr;
    private String sourceType;
    private Integer state;
    private Date createTime;

    public Long getFormId() {
        return formId;
    }

    public void setFormId(Long formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public Long getMasterId() {
        return masterId;
    }

    public void setMasterId(Long masterId) {
        this.masterId = masterId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public Integer getModuleType() {
        return moduleType;
    }

    public void setModuleType(Integer moduleType) {
        this.moduleType = moduleType;
    }

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getConditionState() {
        return conditionState;
    }

    public void setConditionState(String conditionState) {
        this.conditionState = conditionState;
    }

    public String getExtendAttr() {
        return extendAttr;
    }

    public void setExtendAttr(String extendAttr) {
        this.extendAttr = extendAttr;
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

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    /** When the event was stored. */
    @Override
    public Date getPushTime() {
        // This is the same Date object as createTime, not a copy; an event without createTime has
        // a null push time.
        return createTime;
    }

    /** A stored event, not held in memory. */
    @Override
    public boolean isInMemory() {
        return false;
    }

    /** The trigger tasks of the event, as the task event manager makes them. */
    @Override
    public List<FormTriggerTaskObject> exec() throws BusinessException {
        // The manager is looked up from the application context on each call, not kept in a field,
        // so the persisted object holds no reference to it.
        TaskEventManager manager = (TaskEventManager) AppContext.getBean("taskEventManager");
        // A new list is built on every call; it is empty when the manager makes no tasks for this
        // event.
        List<FormTriggerTaskObject> tasks = new ArrayList<FormTriggerTaskObject>();
        // Each Task is added as is, which the compiler accepts only because Task is a
        // FormTriggerTaskObject. Calling exec twice asks the manager twice.
        for (Task task : manager.eventTransferTask(this)) {
            tasks.add(task);
        }
        return tasks;
    }
}
