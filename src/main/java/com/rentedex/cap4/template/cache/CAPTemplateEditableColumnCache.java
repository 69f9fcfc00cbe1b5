/*
 * String-to-String cache kept in the CAP_TEMPLATE_EDITABLE_COLUMN SQLite table, with at most 300
 * keys held in memory.
 */
package com.rentedex.cap4.template.cache;

import com.google.common.cache.CacheBuilder;

public class CAPTemplateEditableColumnCache extends GuavaCacheManager<String, String>{
	public static final CAPTemplateEditableColumnCache instance = new CAPTemplateEditableColumnCache();

	public CAPTemplateEditableColumnCache() {
	}
	
	public void init(){
		this.setCacheName();
		this.clear();
	}
	
	public void buildCache(){
		// There is no removal listener, so when a key is evicted past 300 its row stays until it
		// is removed or cleared.
		cache = CacheBuilder.newBuilder().maximumSize(300).build();
	}

	@Override
	public void setCacheName() {
		BUSINESS_CACHE = "CAP_TEMPLATE_EDITABLE_COLUMN";		
	}

}
