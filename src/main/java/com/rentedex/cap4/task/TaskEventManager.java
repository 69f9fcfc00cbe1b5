/*
 * Declares the flow for turning form events into tasks: events are queued and counted, converted
 * into tasks, checked by preExecTask for existing or duplicate running work, and then handled or
 * stored through save2Execute once that check is done. Stored tasks can be counted, listed and
 * looked up by id, and task events can be queried with a parameter map.
 */
package com.rentedex.cap4.task;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTaskObject;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

public interface TaskEventManager {

    /**
     * 添加表单事件
     */
    boolean addEvent(TaskEvent event) throws BusinessException;

    /**
     * 返回表事件队列中的数量
     */
    int getPendingEventCount() throws BusinessException;

    /**
     * 获取表事件队列中的事件
     */
    List<TaskEvent> getPendingEvent() throws BusinessException;

    /**
     * 从事件转换，事件变成具体的可执行的任务
     */
    List<Task> eventTransferTask(TaskEvent event) throws BusinessException;

    /**
     * 检查将要执行的任务，是否已存在，或者已有其他重复任务运行中
     */
    boolean preExecTask(Task task) throws BusinessException;

    /**
     * 处理任务，并返回处理结果
     *
     * @param needPre 是否需要检查处理
     */
    int handleTask(Task task, boolean needPre) throws BusinessException;

    /**
     * 表单数据从表同步使用
     */
    boolean save(FormTriggerTaskObject task) throws BusinessException;

    /**
     * preExecTask 处理完毕后才进行数据入库
     */
    boolean save2Execute(Task task) throws BusinessException;

    /**
     * 获取保存的执行任务数量
     */
    int getExecuteTasksCount() throws BusinessException;

    /**
     * 获取保存的执行任务列表
     */
    List<Task> getExecuteTasks() throws BusinessException;

    /**
     * The FlipInfo argument and the FlipInfo result are both passed through this contract, and
     * TaskEventManagerImpl returns null here.
     */
    FlipInfo getTaskEvents(FlipInfo fi, Map<String, Object> param) throws BusinessException;

    /**
     * 根据taskId查询任务
     */
    Task getTaskById(Long taskId) throws BusinessException;

}
