/*
 * Collects every CAP4BizMapFormBindApp bean known to AppContext into a static list once, when the
 * class is first loaded, and hands that list to callers such as getItems. The list follows the
 * bean map's iteration order.
 */
package com.rentedex.cap4.form.modules.bizmap;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BizMapUtil {
	private static List<CAP4BizMapFormBindApp> bizMapFormBindAppArrayList = new ArrayList<CAP4BizMapFormBindApp>();

	static {
    	init() ;
    }
	
	 /**
	  * Returns early if the list already has entries, so running it again adds no duplicates;
	  * beans registered after class load are not picked up.
	  */
	 private static void init() {
		if (Strings.isNotEmpty(bizMapFormBindAppArrayList)) {
			return;
		}
		Map<String,CAP4BizMapFormBindApp> sourceTypes = AppContext.getBeansOfType(CAP4BizMapFormBindApp.class);
		for (Map.Entry<String, CAP4BizMapFormBindApp> et : sourceTypes.entrySet()) {
			bizMapFormBindAppArrayList.add(et.getValue());
		}
	 }

	/**
	 * Returns the shared list itself, not a copy.
	 */
	public static List<CAP4BizMapFormBindApp> getBizMapFormBindAppArrayList() {
		return bizMapFormBindAppArrayList;
	}
}
