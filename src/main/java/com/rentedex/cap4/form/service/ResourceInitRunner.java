/*
 * Initializes a batch of form resources on a worker thread through the shared cache manager. A
 * BusinessException is only logged. The latch is counted down in finally on every outcome, so a
 * thread awaiting the latch is not left blocked by a failed batch.
 */
package com.rentedex.cap4.form.service;

import com.rentedex.cap4.form.po.CAPFormResource;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.logging.Log;

/**
 * 表单资源初始化线程
 */
public class ResourceInitRunner implements Runnable {

	private static final Log LOGGER = CtpLogFactory.getLog(ResourceInitRunner.class);
	
	private CAP4FormCacheManager manager;
	
	private List<CAPFormResource> resources;
	
	private CountDownLatch countDownLatch;
	
	public ResourceInitRunner(CAP4FormCacheManager manager, List<CAPFormResource> resources, CountDownLatch countDownLatch) {
		this.manager = manager;
		this.resources = resources;
		this.countDownLatch = countDownLatch;
	}
	
	@Override
	public void run() {
		try {
			manager.initResources(this.resources);
		} catch (BusinessException e) {
			// The batch is not retried, and resources before the failing one are not rolled back
			// here.
			LOGGER.error(e);
		} finally {
			countDownLatch.countDown();
		}
	}

}
