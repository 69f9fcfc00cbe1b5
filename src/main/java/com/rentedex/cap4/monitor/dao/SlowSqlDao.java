/*
 * Contract for saving slow SQL records singly or in batches and for paging through them either per
 * application or per form, with filters given as a map.
 */
package com.rentedex.cap4.monitor.dao;

import com.rentedex.cap4.monitor.po.SlowSql;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

public interface SlowSqlDao {
    void insertSlowSql(SlowSql slowSql) throws BusinessException;

    void insertSlowSqls(List<SlowSql> slowSqls) throws BusinessException;

    List<SlowSql> getAppSlowSqls(FlipInfo fi, Map<String, Object> params) throws BusinessException;

    List<SlowSql> getFormSlowSqls(FlipInfo fi, Map<String, Object> params) throws BusinessException;
}
