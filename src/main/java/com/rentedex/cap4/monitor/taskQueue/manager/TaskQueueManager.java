/*
 * Declares the three queries of the task-ring monitor, each marked @AjaxAccess: one returns a
 * summary of a snapshot as string pairs, and two fill and return the passed FlipInfo with a page
 * of forms waiting in the queue and a list of running tasks.
 */
package com.rentedex.cap4.monitor.taskQueue.manager;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.util.Map;

public interface TaskQueueManager {
    /**
     * 取得任务环快照数据
     */
    @AjaxAccess
    Map<String, String> getTaskRingSnapshot(Map<String, Object> params) throws BusinessException;

    /**
     * 取得任务等待队列
     * @throws BusinessException
     */
    @AjaxAccess
    FlipInfo getInputQueueTaskInfo(FlipInfo info, Map<String, Object> params) throws BusinessException;

    /**
     * 取得运行任务详情列表
     * @throws BusinessException
     */
    @AjaxAccess
    FlipInfo getRunningTaskInfo(FlipInfo info, Map<String, Object> params) throws BusinessException;


}
