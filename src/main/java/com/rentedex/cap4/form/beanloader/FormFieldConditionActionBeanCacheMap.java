/*
 * Cache map from a field id to that field's condition-action list. It also records each field's
 * owning form id so that its loader can turn a field key into the form to initialize.
 */
package com.rentedex.cap4.form.beanloader;

import com.rentedex.cap4.cache.bean.BeanCacheObject;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;
import com.rentedex.cap4.cache.map.BeanCacheMap;
import com.rentedex.cap4.form.bean.FormConditionActionBean;
import com.rentedex.cap4.form.service.CAP4FormCache;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class FormFieldConditionActionBeanCacheMap  extends BeanCacheMap<Long, List<FormConditionActionBean>>{

	/**
	 * The same map instance is handed to the loader, so every put here is visible to the loader's
	 * field-to-form lookups.
	 */
	private ConcurrentMap<Long,Long> fieldId4FormIdMap=new ConcurrentHashMap<Long,Long>();
	public FormFieldConditionActionBeanCacheMap(ICacheObjectLoader<BeanCacheObject<List<FormConditionActionBean>>, CAP4FormCache> loader,
			CAP4FormCache context) {
		super(loader, context);
		((FormConditionActionBeanListLoader)loader).setFieldId4FormIdMap(fieldId4FormIdMap);
	}
	@Override
	public List<FormConditionActionBean> put(Long key, List<FormConditionActionBean> value) {
		// The owner id is taken from the first element, so value must be a non-empty list. The
		// mapping is recorded before the entry is stored.
		fieldId4FormIdMap.put(key, value.get(0).getOwnerId());
		return super.put(key, value);
	}
	
	
}
