/*
 * A block ring stands in a queue for a task that must wait until its main ring has run. It refuses
 * to execute until MainRing.afterRun calls notifyBlockRingCount. Its own run only logs. It takes
 * its execution item and its single dependency from the main ring.
 */
package com.rentedex.cap4.task.taskring;

import com.rentedex.cap4.task.IQueueExecItem;
import com.rentedex.cap4.task.ITaskRing;
import com.rentedex.cap4.task.RunningTaskInfo;
import com.rentedex.cap4.task.TaskLockObj;

import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 阻塞环，即所依赖的要执行完
 */
public class BlockRing extends AbsTaskRing implements ITaskRing {

    private static final Log log = LogFactory.getLog(BlockRing.class);

    /**
     * 指向父环
     */
    private MainRing mainRing;
    /**
     * 锁信息
     */
    private TaskLockObj lockInfo;

    /**
     * Starts false and is set true once, never reset here; from then on this ring is allowed
     * regardless of which tasks are running.
     */
    private AtomicBoolean execFlag;

    private TaskRingQueues taskRingQueues;

    public BlockRing(TaskRingQueues aTaskRingQueues, MainRing aMainRing, long formDefineId,
                     long taskId, long formDataId) {
        this.mainRing = aMainRing;
        this.taskRingQueues = aTaskRingQueues;
        this.lockInfo = new TaskLockObj(formDefineId, taskId, formDataId);
        execFlag = new AtomicBoolean(false);
    }

    /**
     * 查找是否允许执行
     */
    @Override
    public boolean allowExecute(RunningTaskInfo[] aRunningTasks) {
        // The running-task list is ignored; only the flag set by the main ring decides.
        return execFlag.get();
    }

    /**
     * 准备执行前做的事情
     */
    @Override
    public boolean preExecTask() {
        return true;
    }

    /**
     * 执行
     */
    @Override
    public int run() {
        log.warn("run: " + lockInfo.toString() + ",runningTasks=" + taskRingQueues.runningTaskCount());
        // Returns 1 without executing anything; the real work belongs to the main ring's item.
        return 1;
    }

    /**
     * 执行后
     */
    @Override
    public void afterRun() {

    }

    /**
     * 通知类要执行
     */
    public void notifyBlockRingCount() {
        // Invoked from the main ring's afterRun, possibly on another worker thread, which is why
        // the flag is an AtomicBoolean.
        execFlag.set(true);
    }

    @Override
    public final String getDependsJSonInfo() {
        // Reports the main ring as the only dependency, using 0 for task id and form id when the
        // main ring has no lock info.
        TaskLockObj fInfo = this.mainRing.getLockInfo();
        return String.format(C_sFormat_JSONItem, fInfo == null ? 0 : fInfo.getTaskId(),
            this.mainRing.getTaskNum(), fInfo == null ? 0 : fInfo.getFormId());
    }

    @Override
    public final String getShowName() {
        return "block";
    }

    @Override
    public TaskLockObj getLockInfo() {
        return lockInfo;
    }

    @Override
    public IQueueExecItem getQueueExecItem() {
        // Delegates, so a block ring exposes the same execution item as its main ring.
        return this.mainRing.getQueueExecItem();
    }

}
