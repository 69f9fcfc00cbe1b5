/*
 * The main ring wraps one execution item and its lock info. putRings must run before allowExecute
 * or notifyShadowRingCount, because it creates the shadow counter. The ring may run only after
 * every linked shadow ring has run and decremented that counter, and only if the item's own form
 * check passes. Once it has run, afterRun releases each linked block ring, and its depends JSON
 * lists the shadow rings.
 */
package com.rentedex.cap4.task.taskring;

import com.rentedex.cap4.task.IQueueExecItem;
import com.rentedex.cap4.task.ITaskRing;
import com.rentedex.cap4.task.RunningTaskInfo;
import com.rentedex.cap4.task.TaskLockObj;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
* 主环
 */
public class MainRing extends AbsTaskRing implements ITaskRing {

    private static final Log log = LogFactory.getLog(MainRing.class);
    private TaskRingQueues taskRingQueues;
    private IQueueExecItem queueItem;
    private TaskLockObj lockInfo;
    /**
     * Rings released by afterRun; null entries in the array are skipped.
     */
    private BlockRing[] blockRings;
    private ShadowRing[] shadowRings;

    /**
     * Number of linked shadow rings that have not run yet; each ShadowRing.afterRun decrements it
     * once.
     */
    private AtomicInteger shadowRingCount;

    public MainRing(TaskRingQueues aTaskRingQueues, IQueueExecItem aQueueItem, TaskLockObj aLockInfo) {
        this.taskRingQueues = aTaskRingQueues;
        this.queueItem = aQueueItem;
        this.lockInfo = aLockInfo;
    }

    @Override
    public boolean allowExecute(RunningTaskInfo[] aRunningTasks) {
        // With two shadow rings the counter goes 2, 1, 0, and only at 0 is the item's form check
        // consulted.
        boolean result = (shadowRingCount.get() <= 0);
        if (!result)
            return result;
        return this.queueItem.allowExecute(lockInfo.getFormId(), this.lockInfo.getDataId(),
            aRunningTasks);
    }

    @Override
    public boolean preExecTask() {
        boolean result = queueItem.preExecTask();
        if (!result) {
            log.warn("preExec is not true." + queueItem.toString());
        }
        return result;
    }

    @Override
    public int run() {
        // The returned value is whatever state key QueueExecItem.execTask produces.
        log.info("run: " + lockInfo.toString() + ",RunningCount=" + taskRingQueues.runningTaskCount());
        return queueItem.execTask();
    }

    /**
     * 简单做通知就好，别做其他事情，这里是多线程在运行
     */
    @Override
    public void afterRun() {
        // Null when putRings received no block array, so there is nothing to release.
        if (this.blockRings == null) {
            return;
        }
        for (BlockRing item : blockRings) {
            if (item == null) {
                continue;
            }
            item.notifyBlockRingCount();
        }
    }

    /**
     * 放入相关的屏蔽对象（都把有对应关系的）
     * @param shadowRing
     * @param aBlockRings
     */
    public final void putRings(ShadowRing[] shadowRing, BlockRing[] aBlockRings) {
        this.blockRings = aBlockRings;
        // A null shadow array counts as zero, so the ring is then gated only by the item's form
        // check.
        this.shadowRingCount = new AtomicInteger(shadowRing == null ? 0 : shadowRing.length);
        this.shadowRings = shadowRing;
    }

    public void notifyShadowRingCount() {
        // Going below zero means more notifications arrived than shadow rings were registered, and
        // an exception is raised.
        int count = this.shadowRingCount.decrementAndGet();
        if (count < 0) {
            throw new RuntimeException("error on shadowRingCount,count=" + count);
        }
    }

    @Override
    public TaskLockObj getLockInfo() {
        return this.lockInfo;
    }

    @Override
    public IQueueExecItem getQueueExecItem() {
        return this.queueItem;
    }

    @Override
    public final String getDependsJSonInfo() {
        if (this.shadowRings == null) {
            // Returning "" yields an empty depends array in the JSON.
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < shadowRings.length; i++) {
            if (i > 0) {
                result.append(",");
            }
            ShadowRing fShadowRingItem = shadowRings[i];
            TaskLockObj fInfo = fShadowRingItem.getLockInfo();
            // Each item carries the shadow ring's task id and form id, or 0 when it has no lock
            // info.
            result.append(String.format(C_sFormat_JSONItem, fInfo == null ? 0 : fInfo.getTaskId(),
                fShadowRingItem.getTaskNum(), fInfo == null ? 0 : fInfo.getFormId()));
        }
        return result.toString();
    }

    @Override
    public final String getShowName() {
        return "main";
    }
}
