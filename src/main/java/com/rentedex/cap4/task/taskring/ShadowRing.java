/*
 * A shadow ring stands in a queue for a dependency of a main ring. It may run only when no running
 * task shares its form definition, and its run only logs. Its afterRun decrements the main ring's
 * shadow counter, so the main ring becomes runnable once all its shadow rings have run. Its
 * execution item comes from the main ring, and it reports no dependencies.
 */
package com.rentedex.cap4.task.taskring;

import com.rentedex.cap4.task.IQueueExecItem;
import com.rentedex.cap4.task.ITaskRing;
import com.rentedex.cap4.task.RunningTaskInfo;
import com.rentedex.cap4.task.TaskLockObj;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
* 阴影环（依赖环）
 */
public class ShadowRing extends AbsTaskRing implements ITaskRing {

    private static final Log log = LogFactory.getLog(ShadowRing.class);

    /**
     * 指向主环
     */
    private MainRing mainRing;
    /**
     * 锁信息
     */
    private TaskLockObj lockInfo;
    private TaskRingQueues taskRingQueues;

    public ShadowRing(TaskRingQueues aTaskRingQueues, MainRing aMainRing, long formDefineId,
                      long taskId, long formDataId) {
        this.mainRing = aMainRing;
        this.taskRingQueues = aTaskRingQueues;
        this.lockInfo = new TaskLockObj(formDefineId, taskId, formDataId);
    }

    @Override
    public boolean allowExecute(RunningTaskInfo[] aRunningTasks) {
        // Running tasks are compared by form id only; data ids are ignored.
        boolean result = this.notAllowSameFormDefine(lockInfo.getFormId(), aRunningTasks);
        return result;
    }

    //同一表单定义的任务正在执行时不允许执行
    private boolean notAllowSameFormDefine(long aFormDefineId, TaskLockObj[] aRunningTasks) {
        // Null entries are skipped and any match refuses; e.g. with running forms 4, null and 9, a
        // ring on form 9 gets false.
        for (TaskLockObj fTaskLockObj : aRunningTasks) {
            if (fTaskLockObj == null) {
                continue;
            }
            if (aFormDefineId == fTaskLockObj.getFormId()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean preExecTask() {
        return true;
    }

    @Override
    public int run() {
        log.warn("run: " + lockInfo.toString() + ",runningTasks=" + taskRingQueues.runningTaskCount());
        // Returns 1 without executing anything.
        return 1;
    }

    @Override
    public void afterRun() {
        // Each call decrements the main ring once; more calls than the main ring has shadow rings
        // make notifyShadowRingCount throw.
        this.mainRing.notifyShadowRingCount();
    }

    @Override
    public TaskLockObj getLockInfo() {
        return this.lockInfo;
    }

    @Override
    public IQueueExecItem getQueueExecItem() {
        return this.mainRing.getQueueExecItem();
    }

    @Override
    public String getDependsJSonInfo() {
        // Empty text gives an empty depends array.
        return "";
    }

    @Override
    public String getShowName() {
        return "shadow";
    }
}
