/*
 * Base for cache managers that stores the object loader and the cache object class through plain
 * getters and setters. It also offers a helper that loads one object without caching it.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.CacheEngine;
import com.rentedex.cap4.cache.inf.ICacheManager;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

import org.songjian.utils.VarParam;

public abstract class AbsCacheManager<T extends ICacheObj, C> implements ICacheManager<T, C> {

	protected ICacheObjectLoader<T, C>	fObjectLoader;
	protected Class<T>					fCacheObjectClass;

	@Override
	public ICacheObjectLoader<T, C> getObjectLoader() {
		return fObjectLoader;
	}

	@Override
	public void setObjectLoader(ICacheObjectLoader<T, C> aObjectLoader) {
		fObjectLoader = aObjectLoader;
	}

	@Override
	public Class<T> getCacheObjectClass() {
		return fCacheObjectClass;
	}

	@Override
	public void setCacheObjectClass(Class<T> aCacheObjectClass) {
		fCacheObjectClass = aCacheObjectClass;
	}

	/**
		 * 直接加载对象，不缓存
		 * 
		 * @param aKey
		 * @param aContext
		 * @return T
		 */
	protected final T dirctloadObject(LoaderBlockedTools<T, C> aLoaderBlocked, String aKey, C aContext) {
		// The blocked loader fills a VarParam holder. The method then sets "from dirct load" as
		// the engine debug state and returns the holder's value, which may be null.
		VarParam<T> fLoadData = new VarParam<T>();
		aLoaderBlocked.loadObject(aKey, aContext, fLoadData);
		CacheEngine.setDebugState("from dirct load");
		T result = fLoadData.fValue;
		if (result == null) {
			return null;
		}
		return result;
	}
}
