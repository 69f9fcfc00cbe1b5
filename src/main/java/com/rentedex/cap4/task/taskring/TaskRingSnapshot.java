/*
 * Plain holder for one statistics snapshot of the task rings: thread count, number of queued
 * tasks, the time it was taken, the running tasks and a per-form analysis map. It carries no
 * logic, and each getter returns exactly what its setter stored.
 */
package com.rentedex.cap4.task.taskring;

import com.rentedex.cap4.task.RunningTaskInfo;

import java.util.Map;

/**
 * 记当统计『快照』:
 * 1: 保存当前队列里各个任务的重要信息 
 * 2: 正在执行任务的重要信息
 */
public class TaskRingSnapshot {
    
    private int threadCount;     //服务器当前线程数
    private int inputQueueCount; //环形队列所有任务数
    private long snapshotTime;   //快照记录时间    
    //当前正在执行任务
    private RunningTaskInfo[] runningTaskInfo;
    
    /**
     * 环形队列队任务分析表 放表单定义跟 任务容器的个数 方便调优展示
     */
    private Map<Long,String> analyzedTaskMap;
    
    public int getThreadCount() {
    	return threadCount;
    } 
    
    public void setThreadCount(int threadCount) {    
    	this.threadCount = threadCount;
    }
    
    public int getInputQueueCount() {    
    	return inputQueueCount;
    }
    
    public void setInputQueueCount(int inputQueueCount) {    
    	this.inputQueueCount = inputQueueCount;
    }
    
    public long getSnapshotTime() {    
    	return snapshotTime;
    }
    
    public void setSnapshotTime(long snapshotTime) {    
    	this.snapshotTime = snapshotTime;
    }
    
    public RunningTaskInfo[] getRunningTaskInfo() {
    	return runningTaskInfo;
    }
    
    /**
     * Stores the array reference as given, without a copy, so later changes to that array show
     * through the getter.
     */
    public void setRunningTaskInfo(RunningTaskInfo[] runningTaskInfo) {    
    	this.runningTaskInfo = runningTaskInfo;
    }
    
    public Map<Long,String> getAnalyzedTaskMap() {    
    	return analyzedTaskMap;
    }
    
    public void setAnalyzedTaskMap(Map<Long,String> analyzedTaskMap) {    
    	this.analyzedTaskMap = analyzedTaskMap;
    }
    
}
