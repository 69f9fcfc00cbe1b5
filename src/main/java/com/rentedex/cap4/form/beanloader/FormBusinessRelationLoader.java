/*
 * Loads one business relation row by id and wraps it in a FormRelationshipBean for the form cache.
 * FormBusinessTriggerLoader reads the same DAO and table but wraps the row differently.
 */
package com.rentedex.cap4.form.beanloader;

import com.rentedex.cap4.cache.bean.BeanCacheLoader;
import com.rentedex.cap4.cache.bean.BeanCacheObject;
import com.rentedex.cap4.form.bean.FormRelationshipBean;
import com.rentedex.cap4.form.modules.engin.businessRelation.CAP4FormBusinessRelationDAO;
import com.rentedex.cap4.form.po.CAPFormBusinessRelation;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import org.apache.commons.logging.Log;

public class FormBusinessRelationLoader extends BeanCacheLoader<BeanCacheObject<FormRelationshipBean>, FormRelationshipBean, CAP4FormCache> {
	private final static Log LOGGER = CtpLogFactory.getLog(FormBusinessRelationLoader.class);
	private CAP4FormBusinessRelationDAO getBusinessRelationDAO(){
		return (CAP4FormBusinessRelationDAO) AppContext.getBean("cap4FormBusinessRelationDAO");
	}
	@Override
	public FormRelationshipBean load(String key, CAP4FormCache context) {
		try {
			// A non-numeric key or a DAO BusinessException is logged, and the method falls through
			// to return null.
			CAPFormBusinessRelation relation = getBusinessRelationDAO().selectById(Long.valueOf(key));
			// A missing row gives null, not an empty wrapper, so the constructor only ever
			// receives a real record.
			return relation == null ? null : new FormRelationshipBean(relation);
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(),e);
		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(),e);
		}
		return null;
	}
}
