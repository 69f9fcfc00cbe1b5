/*
 * A plain mutable bean describing one input-queue entry: its task flow, business configuration
 * name, task count, current task id and related task code. No value is checked, and taskNum stays
 * 0 until set.
 */
package com.rentedex.cap4.monitor.taskQueue.vo;

public class InputQueueTaskView {
    private String taskFlowName;
    private String capBizConfigName;
    private int taskNum;
    private String nowTaskId;
    private String relevantTaskCode;

    public String getTaskFlowName() {
        return taskFlowName;
    }

    public void setTaskFlowName(String taskFlowName) {
        this.taskFlowName = taskFlowName;
    }

    public String getCapBizConfigName() {
        return capBizConfigName;
    }

    public void setCapBizConfigName(String capBizConfigName) {
        this.capBizConfigName = capBizConfigName;
    }

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public String getNowTaskId() {
        return nowTaskId;
    }

    public void setNowTaskId(String nowTaskId) {
        this.nowTaskId = nowTaskId;
    }

    public String getRelevantTaskCode() {
        return relevantTaskCode;
    }

    public void setRelevantTaskCode(String relevantTaskCode) {
        this.relevantTaskCode = relevantTaskCode;
    }
}
