/*
 * Caches lists of CAPBusinessColumnBO per template id in a shared instance built with capacity 20.
 * Values come from the capBusinessColumnManager bean, and a BusinessException from it is logged
 * and turned into null rather than thrown. Each removal override clears the local entry first,
 * then passes the key or keys with this class's name to
 * CAPBusinessClusterUtil.removeCacheNotifyCluster.
 */
package com.rentedex.cap4.template.cache;

import com.rentedex.cap4.template.bo.CAPBusinessColumnBO;
import com.rentedex.cap4.template.manager.CAPBusinessColumnManager;
import com.rentedex.cap4.template.util.CAPBusinessClusterUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.List;

import org.apache.commons.logging.Log;

public class CAPBusinessColumnCache extends LRUCacheManager<Long,List<CAPBusinessColumnBO>>{
	private static final Log LOGGER = CtpLogFactory.getLog(CAPBusinessColumnCache.class);
	public static final CAPBusinessColumnCache instance = new CAPBusinessColumnCache(20);

	/**
	 * Looked up from AppContext each time an instance is built; for the static instance this
	 * happens during class initialization.
	 */
	CAPBusinessColumnManager capBusinessColumnManager = (CAPBusinessColumnManager)AppContext.getBean("capBusinessColumnManager");

	public CAPBusinessColumnCache(Integer capacity) {
		super(capacity);
	}
	public CAPBusinessColumnCache() {
		super();
	}
	@Override
	public List<CAPBusinessColumnBO> load(Long templateId) {
		List<CAPBusinessColumnBO> bos = null;
		try{
			bos = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateId(templateId);
		}
		catch (BusinessException e) {
			LOGGER.error("load bos is exception",e);
		}

		return bos;
	}

	/**
	 * Overload for many templates at once. It asks the manager directly and returns one combined
	 * list that is stored under no key here. A failure also gives null.
	 */
	public List<CAPBusinessColumnBO> load(List<Long> templateIds) {
		List<CAPBusinessColumnBO> bos = null;
		try{
			bos = capBusinessColumnManager.getCAPBusinessColumnBOsByTemplateIds(templateIds);
		}
		catch (BusinessException e) {
			LOGGER.error("load bos is exception , by templateIds",e);
		}

		return bos;
	}

	@Override
	public void remove(Long k) {
		super.remove(k);
		CAPBusinessClusterUtil.removeCacheNotifyCluster(k, getClass().getName());
	}

	@Override
	public void removes(List<Long> ks) {
		super.removes(ks);
		CAPBusinessClusterUtil.removeCacheNotifyCluster(ks, getClass().getName());
	}

}
