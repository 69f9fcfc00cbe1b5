/*
 * Fills the form cache with a single formula record, fetched by its numeric id when the cache asks
 * for a missing key. The DAO is looked up from the application context on every call.
 */
package com.rentedex.cap4.form.beanloader;

import com.rentedex.cap4.cache.bean.BeanCacheLoader;
import com.rentedex.cap4.cache.bean.BeanCacheObject;
import com.rentedex.cap4.form.service.CAP4FormCache;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.form.modules.engin.formula.FormulaDAO;
import com.rentedex.ctp.form.po.CtpFormula;

import org.apache.commons.logging.Log;

public class CtpFormulaLoader extends BeanCacheLoader<BeanCacheObject<CtpFormula>, CtpFormula, CAP4FormCache> {
	private final static Log LOGGER = CtpLogFactory.getLog(CtpFormulaLoader.class);
	public FormulaDAO getFormulaDAO() {
		return (FormulaDAO) AppContext.getBean("formulaDAO");
	}
	@Override
	public CtpFormula load(String key, CAP4FormCache context) {
		try {
			// The string key is parsed as a Long. A non-numeric key or a BusinessException from
			// the DAO is logged, and the method then returns null instead of throwing.
			return getFormulaDAO().selectById(Long.valueOf(key));
		} catch (NumberFormatException e) {
			LOGGER.error(e.getMessage(),e);
		} catch (BusinessException e) {
			LOGGER.error(e.getMessage(),e);
		}
		return null;
	}
}
