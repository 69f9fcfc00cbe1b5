/*
 * Declares one paged query for trigger-failure log entries, marked with @AjaxAccess, that takes a
 * FlipInfo page and a map of filter parameters.
 */
package com.rentedex.cap4.monitor.triggerFailLog.manager;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.FlipInfo;
import com.rentedex.ctp.util.annotation.AjaxAccess;

import java.util.Map;

public interface TriggerFailManager {
	@AjaxAccess
	public FlipInfo getTriggerFailLogList(FlipInfo fi, Map<String, Object> params) throws BusinessException;

}
