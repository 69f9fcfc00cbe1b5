/*
 * String-to-String cache kept in the CAP_TEMPLATE_EDITABLE_COLUMN_REPLACEDIDS SQLite table, with
 * at most 300 keys in memory and no expiry.
 */
package com.rentedex.cap4.template.cache;

import com.google.common.cache.CacheBuilder;

public class CAPTemplateEditableColumnReplacedIdsCache extends GuavaCacheManager<String, String>{
	public static final CAPTemplateEditableColumnReplacedIdsCache instance = new CAPTemplateEditableColumnReplacedIdsCache();

	public CAPTemplateEditableColumnReplacedIdsCache() {
	}
	
	/**
	 * The order matters: clear drops the table named by BUSINESS_CACHE, so the name must be set
	 * before it.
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
		BUSINESS_CACHE = "CAP_TEMPLATE_EDITABLE_COLUMN_REPLACEDIDS";		
	}

}
