/*
 * Caches lists of CAPBusinessElementBO per column id in a shared instance of capacity 20, loaded
 * from the capBusinessElementManager bean. Each removal clears the local entries before passing
 * the keys and this class's name to CAPBusinessClusterUtil.removeCacheNotifyCluster.
 */
package com.rentedex.cap4.template.cache;

import com.rentedex.cap4.template.bo.CAPBusinessElementBO;
import com.rentedex.cap4.template.manager.CAPBusinessElementManager;
import com.rentedex.cap4.template.util.CAPBusinessClusterUtil;
import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.List;

import org.apache.commons.logging.Log;

public class CAPBusinessElementCache extends LRUCacheManager<Long,List<CAPBusinessElementBO>>{
	private static final Log LOGGER = CtpLogFactory.getLog(CAPBusinessElementCache.class);
	public static final CAPBusinessElementCache instance = new CAPBusinessElementCache(20);

	/**
	 * Assigned by both constructors, so every instance has the bean whichever constructor is used.
	 */
	CAPBusinessElementManager capBusinessElementManager;
	
	public CAPBusinessElementCache(Integer capacity) {
		super(capacity);
		capBusinessElementManager = (CAPBusinessElementManager)AppContext.getBean("capBusinessElementManager");
	}
	public CAPBusinessElementCache() {
		super();
		capBusinessElementManager = (CAPBusinessElementManager)AppContext.getBean("capBusinessElementManager");
	}
	@Override
	public List<CAPBusinessElementBO> load(Long columnId) {
		List<CAPBusinessElementBO> bos = null;
		try{
			bos = capBusinessElementManager.getCAPBusinessElementBOsByColumnId(columnId);
		}
		catch (BusinessException e) {
			LOGGER.error("load bos is exception",e);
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
