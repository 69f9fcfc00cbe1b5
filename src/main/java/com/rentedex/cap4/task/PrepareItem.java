/*
 * Bundles what queue analysis needs for one task: its own lock key, the locks it must wait for,
 * the locks it holds up, and the item that runs it. It is a plain holder filled through setters.
 */
package com.rentedex.cap4.task;

/**
 * 任务分析的准备数据：锁信息、依赖任务、阻塞任务和执行单元
 */
public class PrepareItem {

    private TaskLockObj lockInfo;
    /**
     * 依赖的任务（要先执行完）
     */
    private TaskLockObj[] dependTasks;
    /**
     * 被此任务阻塞的任务
     */
    private TaskLockObj[] blockTasks;
    private IQueueExecItem execItem;

    public TaskLockObj getLockInfo() {
        return lockInfo;
    }

    public void setLockInfo(TaskLockObj lockInfo) {
        this.lockInfo = lockInfo;
    }

    public TaskLockObj[] getDependTasks() {
        return dependTasks;
    }

    /**
     * Arrays are stored by reference without copying, and a null array is kept as null.
     */
    public void setDependTasks(TaskLockObj[] dependTasks) {
        this.dependTasks = dependTasks;
    }

    public TaskLockObj[] getBlockTasks() {
        return blockTasks;
    }

    public void setBlockTasks(TaskLockObj[] blockTasks) {
        this.blockTasks = blockTasks;
    }

    public IQueueExecItem getExecItem() {
        return execItem;
    }

    public void setExecItem(IQueueExecItem execItem) {
        this.execItem = execItem;
    }
}
