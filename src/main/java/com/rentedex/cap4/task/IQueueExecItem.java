package com.rentedex.cap4.task;

import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;

/**
 * 执行单元
 */
public interface IQueueExecItem {

    /**
     * 按正在执行的任务判断此表单（数据）的任务是否允许执行
     */
    boolean allowExecute(long formDefineId, long formDataId, RunningTaskInfo[] runningTasks);

    /**
     * 执行前准备
     */
    boolean preExecTask();

    /**
     * 执行任务，返回任务状态
     */
    int execTask();

    /**
     * 所执行的任务
     */
    FormTriggerTaskObject getTaskObject();
}
