/*
 * Declares the cache-monitor operations, and each one carries @AjaxAccess. They cover reading
 * cache status, paging connection logs, listing and deleting async records, and clearing logs.
 */
package com.rentedex.cap4.monitor.cacheMonitor.manager;

import com.rentedex.cap4.monitor.cacheMonitor.vo.DataAsyncVo;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.util.List;
import java.util.Map;

public interface CacheMonitorManager {

	@AjaxAccess
	public Map<String, Object> getCacheMonitorInfo(Map<String, Object> params) throws BusinessException;

	//获取日志信息
	@AjaxAccess
	public FlipInfo getLogInfo(FlipInfo info, Map<String, Object> params) throws BusinessException;

	//获取异步数据
	@AjaxAccess
	public List<DataAsyncVo> getDataAsyncInfo(Map<String, Object> params) throws BusinessException;

	//删除异步数据
	@AjaxAccess
	public boolean deleteDataAsyncInfoById(String id) throws BusinessException;
	
	/**
	 * Returns whether clearing the logs went through.
	 */
	@AjaxAccess
	public boolean deleteAllLog(Map<String, Object> params) throws BusinessException;
}
