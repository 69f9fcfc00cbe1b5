package com.rentedex.cap4.monitor.service;

import com.rentedex.cap4.monitor.po.CapConfigLog;
import com.rentedex.cap4.monitor.po.CapDataLog;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 配置日志、数据日志的记录
 */
public interface CapLogService {

    /**
     * 保存配置日志，未填的操作人、单位、IP、时间取当前上下文
     */
    void saveCapConfigLog(CapConfigLog capConfigLog) throws BusinessException;

    /**
     * 保存数据日志，未填的操作人、单位、IP、时间取当前上下文
     */
    void saveCapDataLog(CapDataLog capDataLog) throws BusinessException;
}
