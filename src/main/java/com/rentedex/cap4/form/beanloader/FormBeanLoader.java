/*
 * Builds the cached form bean on a miss by handing the parsed form id to the cache manager's
 * initForm.
 */
package com.rentedex.cap4.form.beanloader;

import com.rentedex.cap4.cache.bean.BeanCacheLoader;
import com.rentedex.cap4.cache.bean.BeanCacheObject;
import com.rentedex.cap4.form.bean.FormBean;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import org.apache.commons.logging.Log;

public class FormBeanLoader extends BeanCacheLoader<BeanCacheObject<FormBean>, FormBean, CAP4FormCache> {
	private final static Log LOGGER = CtpLogFactory.getLog(FormBeanLoader.class);

	public CAP4FormCacheManager getCap4FormCacheManager() {
		return (CAP4FormCacheManager) AppContext.getBean("cap4FormCacheManager");
	}

	@Override
	public FormBean load(String key, CAP4FormCache context) {
		// The key is parsed outside the try block, so a non-numeric key throws
		// NumberFormatException to the caller rather than being logged. The other loaders here
		// catch and log it.
		Long formId = Long.valueOf(key);
		FormBean fb = null;
		try {
			// A BusinessException from initForm is logged and turns into a null result.
			fb = getCap4FormCacheManager().initForm(formId);
		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
		return fb;
	}
}
