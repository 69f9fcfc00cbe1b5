/*
 * String-to-String cache kept in the CAP_TEMPLATE_EDITABLE_CONFIG SQLite table, with up to 300
 * keys in memory.
 */
package com.rentedex.cap4.template.cache;

import com.google.common.cache.CacheBuilder;

public class CAPTemplateEditableConfigCache extends GuavaCacheManager<String, String>{
	public static final CAPTemplateEditableConfigCache instance = new CAPTemplateEditableConfigCache();

	public CAPTemplateEditableConfigCache() {
	}
	
	public void init(){
		this.setCacheName();
		this.clear();
	}
	
	public void buildCache(){
		// No removal listener is attached, so a row outlives its evicted memory entry until remove
		// or clear runs.
		cache = CacheBuilder.newBuilder().maximumSize(300).build();
	}

	@Override
	public void setCacheName() {
		BUSINESS_CACHE = "CAP_TEMPLATE_EDITABLE_CONFIG";		
	}

}
