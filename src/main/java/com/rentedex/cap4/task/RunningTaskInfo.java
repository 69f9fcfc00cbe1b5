/*
 * Snapshots a ring at the moment it starts running. The constructor copies the ring's lock key
 * into the inherited TaskLockObj ids and takes the start time. These objects are the entries of
 * the running-task arrays that allowExecute receives. toString renders one as the inner part of a
 * JSON object.
 */
package com.rentedex.cap4.task;

import com.rentedex.cap4.task.taskring.AbsTaskRing;

/**
 * 正在执行的环的信息，锁信息取自环本身，开始时间为出队时间
 */
public class RunningTaskInfo extends TaskLockObj {

    private final ITaskRing taskRing;
    private final long startTime;

    public RunningTaskInfo(ITaskRing taskRing) {
        // A ring without lock info gets 0 for all three ids.
        super(taskRing.getLockInfo() == null ? 0L : taskRing.getLockInfo().getFormId(),
            taskRing.getLockInfo() == null ? 0L : taskRing.getLockInfo().getTaskId(),
            taskRing.getLockInfo() == null ? 0L : taskRing.getLockInfo().getDataId());
        this.taskRing = taskRing;
        this.startTime = System.currentTimeMillis();
    }

    public ITaskRing getTaskRing() {
        return taskRing;
    }

    /**
     * 环的类型：main、shadow、block
     */
    public String getRingType() {
        if (taskRing instanceof AbsTaskRing) {
            return ((AbsTaskRing) taskRing).getShowName();
        }
        return taskRing.getClass().getSimpleName();
    }

    /**
     * 开始执行的时间（毫秒）
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 已执行的时间（秒）
     */
    public long getUseTime() {
        // Integer division truncates, so 2,999 ms elapsed reports 2 seconds.
        return (System.currentTimeMillis() - startTime) / 1000L;
    }

    @Override
    public String toString() {
        // No enclosing braces are emitted, so the caller must wrap the result in braces to form a
        // JSON object.
        return String.format("\"taskid\":%d,\"tasknum\":%d,\"formdefineid\":%d,\"dataid\":%d,\"type\":\"%s\",\"starttime\":%d,\"usetime\":%d",
            getTaskId(), taskRing.getTaskNum(), getFormId(), getDataId(), getRingType(), startTime, getUseTime());
    }
}
