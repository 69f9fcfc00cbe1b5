/*
 * Combines a local cache manager and a remote cache manager into one two-level cache. Reads are
 * served only by the local manager. After init, local misses are filled through a bridge loader
 * built over the remote manager, so the remote level sits behind the local one. Writes, removals
 * and sign synchronisation go to both levels, local first, while key and value checks ask only the
 * remote level. Both managers must be set through the setters before init is called.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.ConfigItem;
import com.rentedex.cap4.cache.SynchronizeSignInfo;
import com.rentedex.cap4.cache.inf.ICacheManager;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

import java.util.List;

import org.songjian.utils.ExceptionUtils;

/**
 * 两级cache管理器，集合本地缓存与cache服务器
 * @param <T>
 * @param <C>
 */
public class CompositeCacheManager<T extends ICacheObj, C> implements
		ICacheManager<T, C> {

	private ICacheManager<T, C> fLocalManager = null;
	private ICacheManager<T, C> fRemoteManager = null;
	protected ICacheObjectLoader<T, C> fObjectLoader;
    /**
     * 初始化工作，将2个管理器加起来
     */
	@Override
	public void init(ConfigItem aConfigItem) throws Exception {
		// Fails fast, naming the cache in the message, when either level or the remote loader is
		// missing, before any wiring happens.
		ExceptionUtils.checkNull_Message(fLocalManager,
				"localManager is null!cache name is %s", aConfigItem.getCacheName());
		ExceptionUtils.checkNull_Message(fRemoteManager,
				"RemoteManager is null!cache name is %s", aConfigItem.getCacheName());
		ExceptionUtils.checkNull_Message(fRemoteManager.getObjectLoader(),
				"RemoteManager ObjectLoader() is null,cache name=%s", aConfigItem.getCacheName());

		// The bridge becomes this manager's own loader and is also installed in the local manager,
		// so local misses are loaded by way of the remote manager.
		ObjectLoaerBridgeManager<T, C> fBridgeLoader = new ObjectLoaerBridgeManager<T, C>();
		fBridgeLoader.setManager(fRemoteManager);
		fObjectLoader = fBridgeLoader;
		fLocalManager.setObjectLoader(fBridgeLoader);
	}

	@Override
	public T getFromCache(String aKey, C aContext) {
		return fLocalManager.getFromCache(aKey, aContext);

	}

	@Override
	public void put2Cache(String aKey, T aDataObject) {
		fLocalManager.put2Cache(aKey, aDataObject);
		fRemoteManager.put2Cache(aKey, aDataObject);
	}

	@Override
	public void remove(String key) {
		fLocalManager.remove( key);
		fRemoteManager.remove( key);
	}

	@Override
	public boolean containsKey(String key) {
		// Only the remote level is asked, so a key held only in the local map reports false.
		return fRemoteManager.containsKey( key);
	}

	
	@Override
	public boolean containsValue(Object value) {
		return fRemoteManager.containsValue( value);
	}

	/**
	 * 同步消息同时通知本地cache与服务器cache
	 */
	@Override
	public void synchronizeSigns(List<SynchronizeSignInfo> aList) {
		fLocalManager.synchronizeSigns(aList);
		fRemoteManager.synchronizeSigns(aList);
	}

	@Override
	public ICacheObjectLoader<T, C> getObjectLoader() {
		return fObjectLoader;
	}

	@Override
	public void setObjectLoader(ICacheObjectLoader<T, C> aObjectLoader) {
		// init fixes the loader to the bridge, so replacing it from outside is refused.
		ExceptionUtils.raiseUnsupportedOperationException("setObjectLoader()");

	}

	@Override
	public Class<T> getCacheObjectClass() {
		return fLocalManager.getCacheObjectClass();
	}

	@Override
	public void setCacheObjectClass(Class<T> aClass) {
		fLocalManager.setCacheObjectClass(aClass);
	}

	public ICacheManager<T, C> getLocalManager() {
		return fLocalManager;
	}

	public void setLocalManager(ICacheManager<?, ?> aLocalManager) {
		// The unchecked cast accepts a manager with any type parameters; because of erasure, a
		// mismatch only shows up when cached objects are used.
		fLocalManager = (ICacheManager<T, C>) aLocalManager;
	}

	public ICacheManager<T, C> getRemoteManager() {
		return fRemoteManager;
	}

	public void setRemoteManager(ICacheManager<?, ?> aRemoteManager) {
		fRemoteManager = (ICacheManager<T, C>) aRemoteManager;
	}


	@Override
	public void unInit() throws Exception {
		try{
			// The finally block makes the remote level shut down even when the local shutdown
			// throws.
			if( fLocalManager != null ) fLocalManager.unInit();
		}finally{
			if( fRemoteManager != null ) fRemoteManager.unInit();
		}
		
	}


}
