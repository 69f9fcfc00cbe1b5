/*
 * Fills the caller's FlipInfo with trigger-failure log entries by delegating to the
 * FormSingLogUtil singleton.
 */
package com.rentedex.cap4.monitor.triggerFailLog.manager;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.util.log.FormSingLogUtil;
import com.rentedex.ctp.util.FlipInfo;

import java.util.Map;

public class TriggerFailManagerImpl implements TriggerFailManager{

	@Override
	public FlipInfo getTriggerFailLogList(FlipInfo fi, Map<String, Object> params) throws BusinessException {
        // Any return value of this call is ignored, and the same fi is returned, so results reach
        // the caller only through changes made to fi.
        FormSingLogUtil.getInstance().getFormSingLogEntityList(fi, params);
        return fi;
	}

}
