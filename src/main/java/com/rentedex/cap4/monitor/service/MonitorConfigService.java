/*
 * Declares the monitoring settings service: a keyed lookup, a reload from storage, and an init
 * hook whose behaviour lies with the implementation.
 */
package com.rentedex.cap4.monitor.service;

import com.rentedex.cap4.monitor.po.MonitorConfig;
import com.rentedex.ctp.common.exceptions.BusinessException;

/**
 * 监控配置（慢速SQL阀值、触发队列满阀值等）
 */
public interface MonitorConfigService {

    /**
     * 按配置项（ConfigEnum的key）取配置，没有时返回null
     */
    MonitorConfig getMonitorConfig(String key) throws BusinessException;

    /**
     * 从数据库加载配置并使之生效
     */
    void loadConfigs() throws BusinessException;

    void init() throws BusinessException;
}
