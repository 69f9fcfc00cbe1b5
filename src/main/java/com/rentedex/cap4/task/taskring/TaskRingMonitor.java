/*
 * Singleton for the whole process. Once init has supplied the thread count, the ring queues and
 * the input queue, it builds point-in-time snapshots of them for monitoring.
 */
package com.rentedex.cap4.task.taskring;

import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;
import com.rentedex.ctp.util.DateUtil;

import java.util.concurrent.BlockingQueue;

/**
 * 
* 用于收集各种数据信息的监控
 */
public class TaskRingMonitor {
    private int threadCount;
    private TaskRingQueues taskRingQueues;
    private BlockingQueue<FormTriggerTaskObject> needAnalysisTaskQueue;

    private static final TaskRingMonitor instance = new TaskRingMonitor();

    private TaskRingMonitor() {
    }

    public static TaskRingMonitor getInstance() {
        return instance;
    }

    /**
     * Must be called before makeSnapshot, which dereferences both queues.
     */
    public final void init(int threadCount, TaskRingQueues taskRingQueues,
                           BlockingQueue<FormTriggerTaskObject> needAnalysisTaskQueue) {
        this.threadCount = threadCount;
        this.taskRingQueues = taskRingQueues;
        this.needAnalysisTaskQueue = needAnalysisTaskQueue;
    }

    /**
     * 生成当前队列状态的快照
     * 
     */
    public final TaskRingSnapshot makeSnapshot() {
        TaskRingSnapshot snapshot = new TaskRingSnapshot();
        // Snapshot time is the current date in epoch milliseconds.
        snapshot.setSnapshotTime(DateUtil.currentDate().getTime());
        // Counts the tasks waiting in the queue handed to init.
        snapshot.setInputQueueCount(this.needAnalysisTaskQueue.size());
        snapshot.setThreadCount(this.threadCount);
        // Each value is read by a separate call with no common lock, so the figures in one
        // snapshot may come from slightly different moments.
        snapshot.setRunningTaskInfo(this.taskRingQueues.getRunningTasks());
        snapshot.setAnalyzedTaskMap(this.taskRingQueues.getRingQueueFormInfo());
        return snapshot;
    }
}
