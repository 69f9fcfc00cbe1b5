/*
 * Keeps cached objects in an LRU map bounded by the configured size. On a miss, it loads them
 * through a loader named in the configuration. A miss takes a per-key lock from fLockHash, checks
 * the map again and only then calls the loader, so concurrent misses on one key trigger a single
 * load. A count of loads in progress empties the lock table once no load is running. Null results
 * are never stored, so such keys reach the loader again on every read.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.CacheEngine;
import com.rentedex.cap4.cache.ConfigItem;
import com.rentedex.cap4.cache.SynchronizeSignInfo;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;

import org.songjian.utils.LRUMap_ReadWriteLock;
import org.songjian.utils.StringUtils;

/**
 * 本地cache
 * @param <T>
 * @param <C>
 */
public class LocalCacheManager<T extends ICacheObj, C> extends
		AbsCacheManager<T, C> {

	/**
	 * This capacity applies only before init, which replaces the map with one sized from the local
	 * cache configuration.
	 */
	private LRUMap_ReadWriteLock<String, T> fCacheMap = new LRUMap_ReadWriteLock<String, T>( 100000);
	private ConcurrentHashMap<String, Object> fLockHash = new ConcurrentHashMap<String, Object>();
	private AtomicInteger fCallCount = new AtomicInteger();

	/**
	 * Inserts under the map's write lock only when the key is absent, and otherwise returns the
	 * existing value. This keeps an object placed by put2Cache during a load from being
	 * overwritten by the loaded one.
	 */
	private T LRUMap_putIfAbsent(String aKey, T aData) {

		Lock fLock = fCacheMap.getWriteLock();
		fLock.lock();
		try {
			if (fCacheMap.containsKey(aKey)) {
				return (T) fCacheMap.get(aKey);
			} else {
				fCacheMap.put(aKey, aData);
				return null;
			}
		} finally {
			fLock.unlock();
		}
	}

	@Override
	public T getFromCache(String aKey, C aContext) {
		// Clears the debug state so that the setDebugStateIfNull calls below record where this
		// read was served from.
		CacheEngine.setDebugState(null);
		T result = fCacheMap.get(aKey);
		if (result != null) {
			CacheEngine.setDebugStateIfNull("from local cache");
			return result;
		}
		return loadObject(aKey, aContext);
	}

	/**
	 * 加载数据
	 * 同样的key,只加载一次,其他的都加载完成后，清空
	 * @param aKey
	 * @return
	 */
	private T loadObject(String aKey, C aContext) {

		if (fObjectLoader == null) {
			return null;
		}

		// Callers with equal keys lock on whichever key instance was stored first; the first
		// caller locks on its own key.
		Object fLockObj = fLockHash.putIfAbsent(aKey, aKey);
		if (fLockObj == null) {
			fLockObj = aKey;
		}
		fCallCount.incrementAndGet();
		try {
			synchronized (fLockObj) {
				// This second check inside the lock lets a caller that waited while another thread
				// loaded the key find it here and skip the loader.
				T result = fCacheMap.get(aKey);
				if (result != null) {
					CacheEngine.setDebugStateIfNull("from local cache on loaded");
					return result;
				}
				result = (T) fObjectLoader.loadObject(aKey, aContext);
				CacheEngine.setDebugStateIfNull("local loaded");
				if (result != null) {
					LRUMap_putIfAbsent(aKey, result);
				}
				return result;
			}
		} finally {
			// Once the count of loads in progress reaches zero, the lock table is emptied, which
			// limits it to the keys of overlapping loads.
			if (fCallCount.decrementAndGet() == 0) {
				fLockHash.clear();
			}
		}
	}

	@Override
	public void put2Cache(String aKey, T aDataObject) {
		if (aDataObject == null) {
			return;
		}
		fCacheMap.put(aKey, aDataObject);
	}

	@Override
	public void remove(String key) {
		fCacheMap.remove(key);

	}

	@Override
	public boolean containsKey(String key) {
		return fCacheMap.containsKey( key);
	}

	@Override
	public boolean containsValue(Object value) {
		return ( (LRUMap_ReadWriteLock<?,?>) fCacheMap).containsValue(value);
	}


	@Override
	public void synchronizeSigns(List<SynchronizeSignInfo> aList) {
		// The write lock keeps reads and writes out while CacheManagerUtils applies the sign list
		// to the map.
		fCacheMap.getWriteLock().lock();
		try {
			CacheManagerUtils.synchronizeSigns( aList,   fCacheMap);
		} finally {
			fCacheMap.getWriteLock().unlock();
		}
	}

	@Override
	public void init(ConfigItem aConfigItem) throws Exception {
		fCacheMap = new LRUMap_ReadWriteLock<String, T>(
				aConfigItem.getLocalCacheInfo().getMaxSize());
		fLockHash = new ConcurrentHashMap<String, Object>();
		fCallCount = new AtomicInteger();
		
		// 设置加载器
		String fLoaderClassName = aConfigItem.getLocalCacheInfo()
				.getObjectLoaderName();
		// Without a loader class name, the loader stays null and every miss returns null.
		fObjectLoader = null;
		if (StringUtils.isNoBlank(fLoaderClassName)) {
			fObjectLoader = (ICacheObjectLoader<T, C>) CacheManagerUtils
					.<ICacheObjectLoader> newClassNameObj(fLoaderClassName,
							ICacheObjectLoader.class);
		}
	}

	public LocalCacheManager() {
		fObjectLoader = null;
	}

	@Override
	public void unInit() throws Exception {
		this.fCacheMap.clear();
		this.fLockHash.clear();
		this.fCallCount.set(0);
	}

}
