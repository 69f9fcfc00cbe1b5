/*
 * Loads one form relation record by id when the form cache misses.
 */
package com.rentedex.cap4.form.beanloader;

import com.rentedex.cap4.cache.bean.BeanCacheLoader;
import com.rentedex.cap4.cache.bean.BeanCacheObject;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.engin.relation.FormRelationDAO;
import com.rentedex.ctp.form.po.FormRelation;

import org.apache.commons.logging.Log;

public class FormRelationLoader extends BeanCacheLoader<BeanCacheObject<FormRelation>, FormRelation, CAP4FormCache> {
	private final static Log LOGGER = CtpLogFactory.getLog(FormRelationLoader.class);
	public FormRelationDAO getFormRelationDAO() {
		return (FormRelationDAO) AppContext.getBean("formRelationDAO");
	}
	@Override
	public FormRelation load(String key, CAP4FormCache context) {
		try {
			// Only BusinessException is caught here. A non-numeric key throws
			// NumberFormatException to the caller, whereas CtpFormulaLoader logs it.
			return getFormRelationDAO().selectById(Long.valueOf(key));
		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(),e);
		}
		return null;
	}
}
