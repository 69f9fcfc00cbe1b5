/*
 * Turns a single Long or a list of Longs into a list of ids and asks the clustered template
 * manager to drop them from the cache called name; null or an empty list sends nothing.
 */
package com.rentedex.cap4.template.util;

import com.rentedex.cap4.template.manager.CAPBusinessTemplateClusterManager;
import com.rentedex.ctp.common.AppContext;

import java.util.ArrayList;
import java.util.List;

public class CAPBusinessClusterUtil {

	public static void removeCacheNotifyCluster(Object ks, String name) {
		List<Long> data = null;
		if (ks instanceof Long) {
			data = new ArrayList<Long>();
			data.add((Long) ks);
		} else {
			data = (List<Long>) ks;
		}
		if (data == null || data.size() == 0) {
			return;
		}
		CAPBusinessTemplateClusterManager capBusinessTemplateClusterManager = (CAPBusinessTemplateClusterManager) AppContext
				.getBean("capBusinessTemplateClusterManager");
		capBusinessTemplateClusterManager.sendRemoveCache(data, name);
	}
}
