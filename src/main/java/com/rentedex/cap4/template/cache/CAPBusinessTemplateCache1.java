/*
 * Caches the list of CAPBusinessTemplateBO for each biz id, read from the
 * capBusinessTemplateManager bean. The shared instance holds 5 keys instead of the 20 used by the
 * sibling caches. Removals clear locally first, then pass the keys and this class's name to
 * CAPBusinessClusterUtil.removeCacheNotifyCluster.
 */
package com.rentedex.cap4.template.cache;

import com.rentedex.cap4.template.bo.CAPBusinessTemplateBO;
import com.rentedex.cap4.template.manager.CAPBusinessTemplateManager;
import com.rentedex.cap4.template.util.CAPBusinessClusterUtil;
import com.rentedex.ctp.common.AppContext;

import java.util.List;

public class CAPBusinessTemplateCache1 extends LRUCacheManager<Long,List<CAPBusinessTemplateBO>>{
	public static final CAPBusinessTemplateCache1 instance = new CAPBusinessTemplateCache1(5);
	
	CAPBusinessTemplateManager capBusinessTemplateManager = (CAPBusinessTemplateManager)AppContext.getBean("capBusinessTemplateManager");
	
	public CAPBusinessTemplateCache1(Integer capacity) {
		super(capacity);
	}
	public CAPBusinessTemplateCache1() {
		super();
	}
	@Override
	public List<CAPBusinessTemplateBO> load(Long bizId) {
		return capBusinessTemplateManager.getCAPBusinessTemplatesByBizId(bizId);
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
