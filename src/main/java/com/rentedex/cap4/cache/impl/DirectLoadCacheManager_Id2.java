/*
 * Serves every read straight from the configured object loader and keeps no store of its own, so
 * puts, removals, sign synchronisation and id2 removal do nothing. Reads pass through
 * LoaderBlockedTools, so concurrent requests for the same key share one load and reuse its result
 * for up to 500 ms while the calls overlap.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.ConfigItem;
import com.rentedex.cap4.cache.SynchronizeSignInfo;
import com.rentedex.cap4.cache.inf.ICacheManagerId2;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

import java.util.List;

import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.VarParam;

/**
 * 直接加载器，每次加载都读真实数据源
 * @param <T>
 * @param <C>
 */
public class DirectLoadCacheManager_Id2<T extends ICacheObj, C> extends
		AbsCacheManager<T, C> implements ICacheManagerId2<T, C>{

	private LoaderBlockedTools<T, C> fLoaderBlocked = new LoaderBlockedTools<T, C>();
	
	@Override
	public void init(ConfigItem aConfigItem) throws Exception {
		// If no loader is configured, the helper keeps whatever loader it already had. With no
		// loader at all, every read returns null.
		fObjectLoader = CacheManagerUtils.newLocalObjectLoader(aConfigItem,ICacheObjectLoader.class);
		if( fObjectLoader != null ){
			fLoaderBlocked.setObjectLoader(fObjectLoader);
		}
	}
	
	public DirectLoadCacheManager_Id2(){
		fObjectLoader = null;
	}
	
	@Override
	public void unInit() throws Exception {
	}

	@Override
	public T getFromCache(String aKey, C aContext) {
		VarParam<T> fLoadData = new VarParam<T>();
		// The helper fills fLoadData instead of returning the object. Its return value only tells
		// whether the object came from its short-lived cache.
		fLoaderBlocked.loadObject(aKey, aContext, fLoadData);
		T result = fLoadData.fValue;
		if( result == null ){
			return null;
		}
		return result;
	}

	@Override
	public void put2Cache(String aKey, T aDataObject) {
	}

	@Override
	public void remove(String key) {

	}

	@Override
	public boolean containsKey(String key) {
		ExceptionUtils.newUnsupportedOperationException("containsKey()");
		return false;
	}

	@Override
	public boolean containsValue(Object value) {
		ExceptionUtils.newUnsupportedOperationException("containsValue()");
		return false;
	}

	@Override
	public void synchronizeSigns(List<SynchronizeSignInfo> aList) {
	}


	@Override
	public void removeAllId2Keys(String aId2) {
	}

	@Override
	public final void setObjectLoader(ICacheObjectLoader<T, C> aObjectLoader){
		// The helper and the inherited field are updated together, so getObjectLoader reports the
		// loader that reads actually use.
		fLoaderBlocked.setObjectLoader(aObjectLoader);
		fObjectLoader = aObjectLoader;
	}

	@Override
	public void postDataAsync(Exception aPos) {
	}
}
