/*
 * Implements the log service as a thin pass-through. Each save method hands its entry straight to
 * the injected CapLogDao and adds no checks or defaults of its own.
 */
package com.rentedex.cap4.monitor.service;

import com.rentedex.cap4.monitor.dao.CapLogDao;
import com.rentedex.cap4.monitor.po.CapConfigLog;
import com.rentedex.cap4.monitor.po.CapDataLog;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 配置日志、数据日志的记录：交给日志DAO保存，DAO补齐未填的操作人、单位、IP、时间
 */
public class CapLogServiceImpl implements CapLogService {

    private CapLogDao capLogDao;

    /**
     * Setter injection: capLogDao must be set before either save method is called, otherwise the
     * call fails with a NullPointerException.
     */
    public void setCapLogDao(CapLogDao capLogDao) {
        this.capLogDao = capLogDao;
    }

    @Override
    public void saveCapConfigLog(CapConfigLog capConfigLog) throws BusinessException {
        capLogDao.insertCapConfigLog(capConfigLog);
    }

    @Override
    public void saveCapDataLog(CapDataLog capDataLog) throws BusinessException {
        capLogDao.insertCapDataLog(capDataLog);
    }
}
