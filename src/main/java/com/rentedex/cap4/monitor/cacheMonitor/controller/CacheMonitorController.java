/*
 * Serves the three cache-monitor pages by returning Spring views by name. Each handler ignores the
 * request and response and adds nothing to the model.
 */
package com.rentedex.cap4.monitor.cacheMonitor.controller;

import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class CacheMonitorController extends BaseController {

	//缓存运行状态和相关信息
	public ModelAndView index(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		// Each view name is a path under cap4/monitor/cacheMonitor. Renaming a template means
		// changing the matching string here or in one of the two handlers below.
		ModelAndView mav = new ModelAndView("cap4/monitor/cacheMonitor/index");


		return mav;
	}
	
	
	//错误日志信息
	public ModelAndView getErrorLogList(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView mav = new ModelAndView("cap4/monitor/cacheMonitor/errorLogInfo");


		return mav;
	}
	
	//异步数据信息
	public ModelAndView getDataAsyncList(HttpServletRequest request, HttpServletResponse response) throws BusinessException {
		ModelAndView mav = new ModelAndView("cap4/monitor/cacheMonitor/dataAsyncInfo");


		return mav;
	}
	
	
}
