/*
 * A mutable bean holding one point-in-time summary of the task ring. It carries the thread and
 * input-queue counts, the analyzed and waiting task counts, and the time the snapshot was taken.
 */
package com.rentedex.cap4.monitor.taskQueue.vo;

public class TaskRingSnapshotView {
    /**
     * Every count is a primitive int, so a field that was never set reads as 0 rather than null.
     */
    private int threadCount;
    private int inputQueueCount;
    /**
     * The time is a preformatted string; the bean does not parse or check it.
     */
    private String snapshotTime;
    private int analyzedTaskNum;
    private int waitRunTaskNum;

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

    public String getSnapshotTime() {
        return snapshotTime;
    }

    public void setSnapshotTime(String snapshotTime) {
        this.snapshotTime = snapshotTime;
    }

    public int getAnalyzedTaskNum() {
        return analyzedTaskNum;
    }

    public void setAnalyzedTaskNum(int analyzedTaskNum) {
        this.analyzedTaskNum = analyzedTaskNum;
    }

    public int getWaitRunTaskNum() {
        return waitRunTaskNum;
    }

    public void setWaitRunTaskNum(int waitRunTaskNum) {
        this.waitRunTaskNum = waitRunTaskNum;
    }
}
