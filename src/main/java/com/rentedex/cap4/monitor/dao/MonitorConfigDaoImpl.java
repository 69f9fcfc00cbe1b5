/*
 * Reads MonitorConfig rows with HQL through DBAgent. The keyed lookup builds a one-entry parameter
 * map and reuses the list query.
 */
package com.rentedex.cap4.monitor.dao;

import com.rentedex.cap4.monitor.po.MonitorConfig;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.DBAgent;
import com.rentedex.ctp.util.FlipInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * 监控配置
 */
public class MonitorConfigDaoImpl implements MonitorConfigDao {
    @Override
    public MonitorConfig getConfigByKey(String key) throws BusinessException {
        Map<String, Object> params = new HashMap<>();
        params.put("key", key);
        // A new FlipInfo is passed as the page; if several rows share the key, the first returned
        // is used, and an empty result gives null.
        List<MonitorConfig> configs = getConfigs(new FlipInfo(), params);
        if (CollectionUtils.isNotEmpty(configs)) {
            return configs.get(0);
        }
        return null;
    }

    @Override
    public List<MonitorConfig> getConfigs(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        StringBuilder hql = new StringBuilder("FROM MonitorConfig mc WHERE 1=1");
        if (params != null && params.size() != 0) {
            // Only "key" is turned into a condition; the map is still passed whole to
            // DBAgent.find.
            if (params.containsKey("key")) {
                hql.append(" AND mc.key = :key");
            }
        }
        return DBAgent.find(hql.toString(), params, fi);
    }
}
