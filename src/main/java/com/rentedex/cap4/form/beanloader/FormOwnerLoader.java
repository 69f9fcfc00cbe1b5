/*
 * Loads the owner record of a form, using the cache key as the form id.
 */
package com.rentedex.cap4.form.beanloader;

import com.rentedex.cap4.cache.bean.BeanCacheLoader;
import com.rentedex.cap4.cache.bean.BeanCacheObject;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.engin.base.formBase.FormOwnerDAO;
import com.rentedex.ctp.form.po.FormOwner;
import com.rentedex.ctp.util.Strings;

import java.util.List;

import org.apache.commons.logging.Log;

public class FormOwnerLoader extends BeanCacheLoader<BeanCacheObject<FormOwner>, FormOwner, CAP4FormCache> {
	private final static Log LOGGER = CtpLogFactory.getLog(FormOwnerLoader.class);
	public FormOwnerDAO getFormOwnerDAO() {
		return (FormOwnerDAO) AppContext.getBean("formOwnerDAO");
	}
	@Override
	public FormOwner load(String key, CAP4FormCache context) {
		try {
			List<FormOwner> formOwnerLists=getFormOwnerDAO().selectByFormId(Long.valueOf(key));
			// If Strings.isNotEmpty rejects the DAO's list, null is cached as the owner.
			if(!Strings.isNotEmpty(formOwnerLists)){
				return null;
			}
			// When there are several owner rows, only the first is used and the rest are ignored.
			return formOwnerLists.get(0);
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(),e);
		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(),e);
		}
		return null;
	}
}
