/*
 * Carries one queued form-trigger task. It records which trigger and action fired for which source
 * form record, with display names for the source and target apps and forms, group ids and a
 * parallel flag for scheduling, and a lifecycle state. Ordering between tasks is shared through
 * two mutable TaskLockObj lists, plus a scheduled flag: one list holds the tasks this one waits
 * on, the other the tasks waiting on it. State is stored as the integer key of the nested
 * TriggerTaskState enum and starts at unExecute (0). Of the Task methods, isInMemory, getPushTime
 * and exec return constants.
 */
package com.rentedex.cap4.form.po;

import com.rentedex.cap4.task.Task;
import com.rentedex.cap4.task.TaskLockObj;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTask;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class CAPFormTriggerTask extends FormTriggerTask implements Task{
    
    private static final long serialVersionUID = -4386482810868756833L;
    
    /**
     * These are values for the parallel field. canParallel compares only against PARALLEL_ABLE, so
     * any other value, such as 2, counts as not parallel.
     */
    public static final int PARALLEL_UNABLE = 0;
    public static final int PARALLEL_ABLE = 1;
    
    //任务状态
    private Integer state = TriggerTaskState.unExecute.getKey();
    //触发器事件id
    private Long eventId;
    //触发器事件注册时间
    private Date eventCreateTime;
    //表单插入、更新
    private String sourceType;
    //发起人ID
    private Long sourceUserId;
    //发起人名称
    private String sourceUserName;
    //触发器ID
    private Long triggerId;
    //触发器名称
    private String triggerName;
    //触发器记录信息
    private String triggerJson;
    //触发源表单ID
    private Long sourceFormId;
    //触发源表单名称
    private String sourceFormName;
    //触发源主数据ID
    private Long sourceMasterId;
    //触发源标题
    private String sourceTitle;
    //触发源应用ID
    private Long sourceAppId;
    //触发源应用名称
    private String sourceAppName;
    //目标应用ID
    private Long targetAppId;
    //目标应用名称
    private String targetAppName;
    //表单触发后的目标表单ID
    private Long targetFormId;
    //表单触发后的动作ID
    private Long actionId;
    //动作名称
    private String actionName = "";
    //表单触发后上下文
    private String context;
    //触发任务组ID
    private Long groupId;
    //触发任务逻辑组ID
    private Long referGroupId;
    //是否可以并行执行，0:否；1:是
    private Integer parallel = 0;
    //是否通知触发源：0：不通知；大于0：通知
    private Integer notify = 0;
    //数据库记录创建时间
    private Date createTime;
    //数据库记录更新时间
    private Date modifyTime;
    //任务执行依赖的任务
    private List<TaskLockObj> dependTasks = new LinkedList<TaskLockObj>();
    //依赖当前任务的任务
    private List<TaskLockObj> blockTasks = new LinkedList<TaskLockObj>();
    //是否调度
    private boolean scheduled = false;
    
    public Date getModifyTime() {
        return modifyTime;
    }           
    public void setModifyTime(Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Returns the raw TriggerTaskState key, which is 0 (unExecute) for a new task; map it back
     * with TriggerTaskState.getByKey.
     */
    public Integer getState()
    {
        return state;
    }

    public void setState(Integer state)
    {
        this.state = state;
    }

    public Long getEventId()
    {
        return eventId;
    }

    public void setEventId(Long eventId)
    {
        this.eventId = eventId;
    }

    public Long getTriggerId()
    {
        return triggerId;
    }

    public void setTriggerId(Long triggerId)
    {
        this.triggerId = triggerId;
    }

    public String getTriggerJson()
    {
        return triggerJson;
    }

    public void setTriggerJson(String triggerJson)
    {
        this.triggerJson = triggerJson;
    }

    public Long getSourceFormId()
    {
        return sourceFormId;
    }

    public void setSourceFormId(Long sourceFormId)
    {
        this.sourceFormId = sourceFormId;
    }

    public String getSourceFormName()
    {
        return sourceFormName;
    }

    public void setSourceFormName(String sourceFormName)
    {
        this.sourceFormName = sourceFormName;
    }

    public Long getSourceMasterId()
    {
        return sourceMasterId;
    }

    public void setSourceMasterId(Long sourceMasterId)
    {
        this.sourceMasterId = sourceMasterId;
    }

    public Long getTargetFormId()
    {
        return targetFormId;
    }

    public void setTargetFormId(Long targetFormId)
    {
        this.targetFormId = targetFormId;
    }

    public Long getActionId()
    {
        return actionId;
    }

    public void setActionId(Long actionId)
    {
        this.actionId = actionId;
    }

    public String getContext()
    {
        return context;
    }

    public void setContext(String context)
    {
        this.context = context;
    }   
    
    public void setGroupId(Long groupId)
    {
        this.groupId = groupId;
    }
    
    public void setReferGroupId(Long referGroupId)
    {
        this.referGroupId = referGroupId;
    }

    public Integer getParallel()
    {
        return parallel;
    }

    /**
     * Defaults to 0 (PARALLEL_UNABLE). A null value makes canParallel throw a NullPointerException
     * when it unboxes the Integer for the comparison.
     */
    public void setParallel(Integer parallel)
    {
        this.parallel = parallel;
    }
    
    public Integer getNotify()
    {
        return notify;
    }

    public void setNotify(Integer notify)
    {
        this.notify = notify;
    }

    public Date getCreateTime()
    {
        return createTime;
    }

    public void setCreateTime(Date createTime)
    {
        this.createTime = createTime;
    }       
    
    public Date getEventCreateTime()
    {
        return eventCreateTime;
    }

    public void setEventCreateTime(Date eventCreateTime)
    {
        this.eventCreateTime = eventCreateTime;
    }    

    public String getSourceType()
    {
        return sourceType;
    }

    public void setSourceType(String sourceType)
    {
        this.sourceType = sourceType;
    }

    public Long getSourceUserId()
    {
        return sourceUserId;
    }

    public void setSourceUserId(Long sourceUserId)
    {
        this.sourceUserId = sourceUserId;
    }

    public String getSourceUserName()
    {
        return sourceUserName;
    }

    public void setSourceUserName(String sourceUserName)
    {
        this.sourceUserName = sourceUserName;
    }

    public String getTriggerName()
    {
        return triggerName;
    }

    public void setTriggerName(String triggerName)
    {
        this.triggerName = triggerName;
    }   

    public String getSourceTitle()
    {
        return sourceTitle;
    }

    public void setSourceTitle(String sourceTitle)
    {
        this.sourceTitle = sourceTitle;
    }    

    public Long getSourceAppId()
    {
        return sourceAppId;
    }

    public void setSourceAppId(Long sourceAppId)
    {
        this.sourceAppId = sourceAppId;
    }

    public String getSourceAppName()
    {
        return sourceAppName;
    }

    public void setSourceAppName(String sourceAppName)
    {
        this.sourceAppName = sourceAppName;
    }

    public Long getTargetAppId()
    {
        return targetAppId;
    }

    public void setTargetAppId(Long targetAppId)
    {
        this.targetAppId = targetAppId;
    }

    public String getTargetAppName()
    {
        return targetAppName;
    }

    public void setTargetAppName(String targetAppName)
    {
        this.targetAppName = targetAppName;
    }   
    
    /**
     * Starts as an empty string rather than null, and stays so until it is set.
     */
    public String getActionName()
    {
        return actionName;
    }

    public void setActionName(String actionName)
    {
        this.actionName = actionName;
    }      
    
    /**
     * Returns the live list of tasks this one depends on, not a copy. There is no setter, so
     * callers add and remove entries through this reference.
     */
    public List<TaskLockObj> getDependTasks()
    {
        return dependTasks;
    }
    
    /**
     * Also returns the live list, which holds the tasks that wait on this one.
     */
    public List<TaskLockObj> getBlockTasks()
    {
        return blockTasks;
    }
    
    
    /**
     * False for a new task; only setScheduled changes it.
     */
    public boolean isScheduled() {
        return scheduled;
    }
    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }
    @Override
    public String toString() {
        return "触发任务:" + id + "-" +  sourceFormId + sourceFormName + " 数据:" + sourceMasterId
                + " 动作:" + actionId + " event:" + eventId;
    }
    @Override
    public boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (this == object) {
            return true;
        }
        if (object instanceof CAPFormTriggerTask) {
            CAPFormTriggerTask task = (CAPFormTriggerTask) object;
            return ( task.getSourceFormId().equals(this.sourceFormId) && 
                     task.getSourceMasterId().equals(this.sourceMasterId) &&
                     task.getActionId().equals(this.actionId) ); 
        }
        return false;
    }
    
    public boolean isInMemory() {
        return false;
    }

    /**
     * Returns null for every instance; no push time is kept in this class.
     */
    public Date getPushTime() {
        return null;
    }

    public long getTaskId() {
        return getId();
    }

    /**
     * Returns 1 for either needPre value and does no work in this class.
     */
    public int exec(boolean needPre) {
        return 1;
    }
    public Long getReferGroupId() {
        return referGroupId;
    }
    public Long getGroupId() {
        return groupId;
    }
    public boolean canParallel(){
        return parallel == PARALLEL_ABLE ;
    }
    /**
     * Null or 0 means no notification, and so does any negative value. Any positive value, such as
     * 1 or 5, means notify.
     */
    public boolean canNotify(){
        return notify!=null && notify> 0;
    }
    /**
     * Lifecycle states keyed by the int kept in the state field: 0 waiting, 1 succeeded, 2 failed,
     * 3 deferred to the next round.
     */
    public static enum TriggerTaskState {
        unExecute(0, "待执行"),         
        executeSuccess(1, "执行成功"), 
        executeFail(2, "执行失败"), 
        executeNext(3, "下轮执行");
        private int key;
        private String name;

        private TriggerTaskState(int key, String name) {
            this.key = key;
            this.name = name;
        }

        /**
         * Scans the four constants in order. It returns null for any key outside 0 to 3, so
         * callers must handle null before using the result.
         */
        public static TriggerTaskState getByKey(int key) {
            for (TriggerTaskState enu : TriggerTaskState.values()) {
                if ( enu.key == key ) {
                    return enu;
                }
            }
            return null;
        }

        public int getKey() {
            return this.key;
        }

        public String getName() {
            return this.name;
        }

    }

}
