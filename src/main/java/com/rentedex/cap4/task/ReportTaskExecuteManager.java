package com.rentedex.cap4.task;

import com.rentedex.ctp.common.exceptions.BusinessException;

import java.util.Map;

/**
 * 报表任务处理器
 *
 */
public interface ReportTaskExecuteManager {

    /**
     * 添加任务，并返回任务执行状态和结果
     */
    Map<String, Object> addReportReq(Map<String, Object> params) throws BusinessException;

    /**
     * 获取任务执行状态和结果
     */
    Map<String, Object> getReport(String reqId) throws BusinessException;

    /**
     * 撤销任务
     */
    boolean cancelReport(String reqId) throws BusinessException;

    /**
     * 初始化任务执行器
     */
    void init();

    /**
     * 获取当前任务之前任务数量
     */
    int getCurentTaskBeforeCount(String reqId) throws BusinessException;


    /**
     * 获取队列任务大小
     */
    int getTaskQueueSize() throws BusinessException;


}
