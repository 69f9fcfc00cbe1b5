/*
 * Declares a capacity gate for task events: a maximum count, isCapacityFull overloads that judge
 * fullness from current state, from a given event count, or from a count plus page operations per
 * minute, and capacityLeft for the remaining room. init starts the execution threads, addTaskEvent
 * writes a form event into the task event queue, and the last methods count and query task events.
 */
package com.rentedex.cap4.task;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.modules.trigger.FormTriggerEventObject;
import com.rentedex.ctp.util.FlipInfo;

import java.util.Map;

/**
 * 任务、事件容量管理器
 *
 */
public interface TaskExecuteManager {

    /**
     * 系统容量最大值
     */
    int getTaskEventFullCount() throws BusinessException;

    /**
     * 判断事件容量是否已经满，参考：getTaskEventFullCount()
     *
     * @return true: 已满  false: 未满
     */
    boolean isCapacityFull() throws BusinessException;

    /**
     * 判断事件容量是否已经满，参考：getTaskEventFullCount()
     *
     * @param eventCount 当前事件数量
     */
    boolean isCapacityFull(int eventCount) throws BusinessException;

    /**
     * 判断事件容量是否已经满，参考：getTaskEventFullCount()
     *
     * @param eventCount          准确/或估值 任务的数量
     * @param operationPagePerMin 每分钟 操作页面的数量
     */
    boolean isCapacityFull(int eventCount, long operationPagePerMin) throws BusinessException;

    /**
     * 返回容量剩余数量
     */
    int capacityLeft(int eventCount) throws BusinessException;

    /**
     * Form of capacityLeft that takes no caller-supplied event count.
     */
    int capacityLeft() throws BusinessException;

    /**
     * 初始化任务执行线程
     */
    void init() throws BusinessException;

    /**
     * 将表单事件写入到任务事件队列
     */
    boolean addTaskEvent(FormTriggerEventObject event) throws BusinessException;

    int getTaskEventCount() throws BusinessException;

    FlipInfo getTaskEvents(FlipInfo fi, Map<String, Object> param) throws BusinessException;

}
