/*
 * Loads the list of custom functions that belong to a form, using the cache key as the form id.
 */
package com.rentedex.cap4.form.beanloader;

import com.rentedex.cap4.cache.bean.BeanCacheObject;
import com.rentedex.cap4.cache.bean.BeanListCacheLoader;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.engin.formula.FormCustomFunctionDAO;
import com.rentedex.ctp.form.po.FormCustomFunction;

import java.util.List;

import org.apache.commons.logging.Log;

public class FormCustomFunctionListLoader extends BeanListCacheLoader<BeanCacheObject<List<FormCustomFunction>>, List<FormCustomFunction>, FormCustomFunction, CAP4FormCache> {
	private final static Log LOGGER = CtpLogFactory.getLog(FormCustomFunctionListLoader.class);
	public FormCustomFunctionDAO getFormCustomFunctionDAO() {
		return (FormCustomFunctionDAO) AppContext.getBean("formCustomFunctionDAO");
	}
	@Override
	public List<FormCustomFunction> load(String key, CAP4FormCache context) {
		try {
			// The DAO's list is returned as it is. A non-numeric key or a BusinessException is
			// logged and gives null.
			return getFormCustomFunctionDAO().selectByFormId(Long.valueOf(key));
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(),e);
		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(),e);
		}
		return null;
	}
}
