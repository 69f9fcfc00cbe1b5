/*
 * String-to-String cache kept in the CAP_TEMPLATE_EDITABLE_PRE_DATA_SOURCE SQLite table, with up
 * to 300 keys in memory.
 */
package com.rentedex.cap4.template.cache;

import com.google.common.cache.CacheBuilder;

public class CAPTemplateEditablePreDataSourceCache extends GuavaCacheManager<String, String>{
	public static final CAPTemplateEditablePreDataSourceCache instance = new CAPTemplateEditablePreDataSourceCache();

	public CAPTemplateEditablePreDataSourceCache() {
	}
	
	/**
	 * Empties memory and drops this cache's table. It has to run after setCacheName, because clear
	 * uses BUSINESS_CACHE.
	 */
	public void init(){
		this.setCacheName();
		this.clear();
	}
	
	public void buildCache(){
		cache = CacheBuilder.newBuilder().maximumSize(300).build();
	}

	@Override
	public void setCacheName() {
		BUSINESS_CACHE = "CAP_TEMPLATE_EDITABLE_PRE_DATA_SOURCE";		
	}

}
