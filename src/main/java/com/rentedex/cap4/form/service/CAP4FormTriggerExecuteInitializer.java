/*
 * At startup, removes the scheduled job that clears trigger data, then initializes the task
 * execution manager and starts the singleton trigger execute worker. All three steps run inside
 * one try block. A BusinessException from the task manager is logged and leaves the worker
 * unstarted.
 */
package com.rentedex.cap4.form.service;

import com.rentedex.cap4.task.TaskExecuteManager;
import com.rentedex.ctp.common.AbstractSystemInitializer;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.common.quartz.QuartzHolder;
import com.rentedex.ctp.form.modules.trigger.action.FormTriggerExecuteWorker;

import org.apache.commons.logging.Log;

public class CAP4FormTriggerExecuteInitializer extends AbstractSystemInitializer{
	
	private static final Log LOGGER = CtpLogFactory.getLog(CAP4FormTriggerExecuteInitializer.class);
	
	private TaskExecuteManager taskExecuteManager;
	
	public void setTaskExecuteManager(TaskExecuteManager taskExecuteManager) {
		this.taskExecuteManager = taskExecuteManager;
	}
	
	@Override
	public void initialize() {
		try {
			// 删除清理触发数据的定时任务
			QuartzHolder.deleteQuartzJobByGroupAndJobName("Clear_TriggerData_GroupName","Clear_TriggerData_JobName");


			// The worker start below depends on this call succeeding.
			taskExecuteManager.init();
			// 启动触发器执行worker
			FormTriggerExecuteWorker.getInstance().start();
		} catch (BusinessException e) {
			LOGGER.error("初始化taskExecuteManager失败", e);
		}
	}

}
