/*
 * Defines the contract for storing slow SQL records, paging through them for the whole application
 * or only for forms, and counting this week's records.
 */
package com.rentedex.cap4.monitor.service;

import com.rentedex.cap4.monitor.po.SlowSql;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

public interface SlowSqlService {

    void init() throws BusinessException;

    void insertSlowSql(SlowSql slowSql) throws BusinessException;

    void insertSlowSqls(List<SlowSql> slowSqls) throws BusinessException;

    FlipInfo getAppSlowSqls(FlipInfo fi, Map<String, Object> params) throws BusinessException;

    FlipInfo getFormSlowSqls(FlipInfo fi, Map<String, Object> params) throws BusinessException;

    int getSlowSqlLastWeekNumber() throws BusinessException;
}
