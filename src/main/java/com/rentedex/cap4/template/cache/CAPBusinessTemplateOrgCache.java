/*
 * Caches the CAPBusinessOrgBO list of each template id in a shared instance of capacity 20, read
 * from the capBusinessTemplateOrgManager bean, which is resolved when the instance is built.
 * Removal overrides clear the local entries, then pass the keys and this class's name to
 * CAPBusinessClusterUtil.removeCacheNotifyCluster.
 */
package com.rentedex.cap4.template.cache;

import com.rentedex.cap4.template.bo.CAPBusinessOrgBO;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateOrgManager;
import com.rentedex.cap4.template.util.CAPBusinessClusterUtil;
import com.rentedex.ctp.common.AppContext;

import java.util.List;

public class CAPBusinessTemplateOrgCache extends LRUCacheManager<Long,List<CAPBusinessOrgBO>>{
	public static final CAPBusinessTemplateOrgCache instance = new CAPBusinessTemplateOrgCache(20);

	private CAPBusinessTemplateOrgManager capBusinessTemplateOrgManager = (CAPBusinessTemplateOrgManager)AppContext.getBean("capBusinessTemplateOrgManager");
	
	public CAPBusinessTemplateOrgCache(Integer capacity) {
		super(capacity);
	}
	public CAPBusinessTemplateOrgCache() {
		super();
	}
	@Override
	public List<CAPBusinessOrgBO> load(Long templateId) {
		// Unlike the column and element caches, this load does not catch exceptions from the
		// manager.
		return capBusinessTemplateOrgManager.getCAPBusinessOrgBOsByTemplateId(templateId);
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
