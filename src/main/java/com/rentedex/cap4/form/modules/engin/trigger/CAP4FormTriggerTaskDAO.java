/*
 * Declares data access for trigger tasks. Writes take the platform FormTriggerTask, while reads
 * return CAPFormTriggerTask entities: all tasks in one state, a filtered page in a FlipInfo, a
 * count per state, or one task by id.
 */
package com.rentedex.cap4.form.modules.engin.trigger;

import com.rentedex.cap4.form.po.CAPFormTriggerTask;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.form.modules.trigger.FormTriggerTask;
import com.rentedex.ctp.util.FlipInfo;

import java.util.List;
import java.util.Map;

public interface CAP4FormTriggerTaskDAO {

	public void save(FormTriggerTask task) throws BusinessException;

	public void update(FormTriggerTask task) throws BusinessException;

	public List<CAPFormTriggerTask> getTasks(int state) throws BusinessException;

	public FlipInfo getTasks(FlipInfo fi, Map<String, Object> params) throws BusinessException;

	public FlipInfo getTaskEvents(FlipInfo fi, Map<String, Object> params) throws BusinessException;

	public int countByState(int state)throws BusinessException;

	public CAPFormTriggerTask getTaskById(Long taskId)throws BusinessException;

}
