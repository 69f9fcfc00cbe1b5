/*
 * Reads the same business relation row as FormBusinessRelationLoader but wraps it as a
 * FormTriggerBean. The same id can therefore back two different cached views of one record.
 */
package com.rentedex.cap4.form.beanloader;

import com.rentedex.cap4.cache.bean.BeanCacheLoader;
import com.rentedex.cap4.cache.bean.BeanCacheObject;
import com.rentedex.cap4.form.bean.FormTriggerBean;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationDAO;
import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import org.apache.commons.logging.Log;

public class FormBusinessTriggerLoader extends BeanCacheLoader<BeanCacheObject<FormTriggerBean>, FormTriggerBean, CAP4FormCache> {
	private final static Log LOGGER = CtpLogFactory.getLog(FormBusinessTriggerLoader.class);
	private CAP4FormBusinessRelationDAO getBusinessRelationDAO(){
		return (CAP4FormBusinessRelationDAO) AppContext.getBean("cap4FormBusinessRelationDAO");
	}
	@Override
	public FormTriggerBean load(String key, CAP4FormCache context) {
		try {
			// Parse failures and DAO BusinessExceptions are logged, and the method then returns
			// null.
			CAPFormBusinessRelation relation = getBusinessRelationDAO().selectById(Long.valueOf(key));
			// A null row short-circuits, so FormTriggerBean is never built from null.
			return relation == null ? null : new FormTriggerBean(relation);
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(),e);
		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(),e);
		}
		return null;
	}
}
