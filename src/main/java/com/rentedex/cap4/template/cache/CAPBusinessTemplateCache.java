/*
 * Caches one CAPBusinessTemplateBO per template id in a shared instance of capacity 20, read
 * through the capBusinessTemplateManager bean. Removals clear local entries, then pass the keys
 * and this class's name to CAPBusinessClusterUtil.removeCacheNotifyCluster.
 */
package com.rentedex.cap4.template.cache;

import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.util.CAPBusinessClusterUtil;
import com.rentedex.ctp.common.AppContext;

import java.util.List;

public class CAPBusinessTemplateCache extends LRUCacheManager<Long,CAPBusinessTemplateBO>{
	public static final CAPBusinessTemplateCache instance = new CAPBusinessTemplateCache(20);
	CAPBusinessTemplateManager capBusinessTemplateManager = (CAPBusinessTemplateManager)AppContext.getBean("capBusinessTemplateManager");

	public CAPBusinessTemplateCache(Integer capacity) {
		super(capacity);
	}
	public CAPBusinessTemplateCache() {
		super();
	}
	@Override
	public CAPBusinessTemplateBO load(Long templateId) {
		return capBusinessTemplateManager.getCAPBusinessTemplateBOById(templateId.longValue());
	}
	
	/**
	 * Bulk overload that asks the manager for all ids in one call and puts nothing into the cache.
	 */
	public List<CAPBusinessTemplateBO> load(List<Long> templateIds) {
		return capBusinessTemplateManager.getCAPBusinessTemplateBOsByIds(templateIds);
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
