/*
 * Initializes one form definition on a worker thread through the shared cache manager. It passes
 * the owner entry looked up by definition id in the manager's ownerMap. Failures are logged with
 * the form id. The latch is counted down in finally, so a waiting thread is released even when
 * initialization throws.
 */
package com.rentedex.cap4.form.service;

import com.rentedex.cap4.form.po.CAPFormDefinition;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;

/**
 * 表单初始化线程
 */
public class DefinitionInitRunner implements Runnable {

	private static final Log LOGGER = CtpLogFactory.getLog(DefinitionInitRunner.class);

	CAPFormDefinition definition;
	CAP4FormCacheManager manager;
	CountDownLatch countDownLatch;

	public DefinitionInitRunner(CAP4FormCacheManager manager, CAPFormDefinition definition,
			CountDownLatch countDownLatch) {
		this.manager = manager;
		this.definition = definition;
		this.countDownLatch = countDownLatch;
	}

	@Override
	public void run() {
		try {
            // ownerMap must be filled before this runner starts, or the lookup yields no owner.
            manager.initFormDefinition(definition, manager.ownerMap.get(definition.getId()));
        } catch (BusinessException e) {
        	LOGGER.error("初始化CAP4表单出错，表单id：" + definition.getId());
            LOGGER.error(e.getMessage(), e);
        } finally {
        	countDownLatch.countDown();
        }
	}
	
}
