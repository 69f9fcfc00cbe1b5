/*
 * Contract for storing and paging through two kinds of operation log, data logs and config logs.
 * Each can be saved singly or as a batch, and each is queried with a page descriptor plus a map of
 * optional filters.
 */
package com.rentedex.cap4.monitor.dao;

import com.rentedex.cap4.monitor.po.CapConfigLog;
import com.rentedex.cap4.monitor.po.CapDataLog;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

public interface CapLogDao {
    void insertCapDataLog(CapDataLog capDataLog) throws BusinessException;

    void insertCapDataLogs(List<CapDataLog> capDataLogs) throws BusinessException;

    void insertCapConfigLog(CapConfigLog capConfigLog) throws BusinessException;

    void insertCapConfigLogs(List<CapConfigLog> capConfigLogs) throws BusinessException;

    List<CapDataLog> getDataLogs(FlipInfo fi, Map<String, Object> params) throws BusinessException;

    List<CapConfigLog> getConfigLogs(FlipInfo fi, Map<String, Object> params) throws BusinessException;
}
