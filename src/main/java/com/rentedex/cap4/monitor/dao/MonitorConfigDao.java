/*
 * Lookup contract for monitor configuration entries, read one at a time by key or as a paged list
 * filtered by a map.
 */
package com.rentedex.cap4.monitor.dao;

import com.rentedex.cap4.monitor.po.MonitorConfig;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

/**
 * 监控配置接口
 */
public interface MonitorConfigDao {

    MonitorConfig getConfigByKey(String key) throws BusinessException;

    List<MonitorConfig> getConfigs(FlipInfo fi, Map<String, Object> params) throws BusinessException;
}
