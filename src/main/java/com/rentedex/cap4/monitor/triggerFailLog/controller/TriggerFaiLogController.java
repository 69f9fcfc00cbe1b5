/*
 * Returns the view for the trigger-failure log page; the list data is loaded separately through
 * TriggerFailManager.
 */
package com.rentedex.cap4.monitor.triggerFailLog.controller;

import com.rentedex.ctp.common.controller.BaseController;
import com.rentedex.ctp.common.exceptions.BusinessException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;

public class TriggerFaiLogController extends BaseController {
	
	public ModelAndView showTriggerFailLog(HttpServletRequest request,HttpServletResponse response) throws BusinessException {
		// The request and response are not read, so the same view name comes back for every call.
		ModelAndView mav = new ModelAndView("cap4/monitor/FailureLog/index");
		return mav;
	}

}
