/*
 * Coalesces loads of the same key, so that concurrent callers run the loader once and share its
 * result. Each key gets a lock object in fLockHash. Results are kept in fCacheMap with their load
 * time and reused for 500 ms. A counter of calls in progress clears both maps whenever it drops
 * back to zero, so reuse only happens among overlapping calls.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.CacheEngine;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.songjian.utils.ResultTwoValue;
import org.songjian.utils.VarParam;

/**
 * 加载阻塞工具
 */
public class LoaderBlockedTools<T extends ICacheObj, C> {
	/**
	 * @return the fObjectLoader
	 */
	public ICacheObjectLoader<T, C> getObjectLoader() {
		return fObjectLoader;
	}

	/**
	 * @param aObjectLoader
	 *            the fObjectLoader to set
	 */
	public void setObjectLoader(ICacheObjectLoader<T, C> aObjectLoader) {
		this.fObjectLoader = aObjectLoader;
	}

	private ConcurrentHashMap<String, Object> fLockHash = new ConcurrentHashMap<String, Object>();
	private AtomicInteger fCallCount = new AtomicInteger();
	private ConcurrentHashMap<String, ResultTwoValue<T, Long>> fCacheMap = new ConcurrentHashMap<String, ResultTwoValue<T, Long>>();

	private ICacheObjectLoader<T, C> fObjectLoader;

	private final boolean isVaildData(String aKey, ResultTwoValue<T, Long> aItem) {
		if (aItem == null) {
			return false;
		}
		if (aItem.Value1 == null) {
			return false;
		}
		// Expired entries are dropped here and reloaded rather than served. For example, an entry
		// stored at 1000 ms and read at 1600 ms gives 600 > 500, so it is reloaded.
		if (outOfTime(aItem.Value2, System.currentTimeMillis())) {
			fCacheMap.remove(aKey);
			return false;
		}
		return true;
	}
 

	private final boolean outOfTime(long aTime, long aNow) {
		long ftemp = aNow - aTime;
		return (ftemp > 500);
	}


	/**
	 * 返回值：从数据源加载
	 */
	public static final int C_iFrom_Data = 0;
	/**
	 * 返回值：从缓存来
	 */
	public static final int C_iFrom_Cache = 1;



	/**
	 * 加载数据:本质是固定间隔内，只执行一次加载，后面都从缓存读取
	 */
	public final int loadObject(String aKey, C aContext,VarParam<T> aValue) {
		if (fObjectLoader == null) {
			return C_iFrom_Data;
		}
		// putIfAbsent returns the key instance already stored, so callers with equal keys lock on
		// the same object. The first caller gets null and locks on its own key, which is the
		// instance it just stored.
		Object fLockObj = fLockHash.putIfAbsent(aKey, aKey);
		if (fLockObj == null) {
			fLockObj = aKey;
		}
		fCallCount.incrementAndGet();
		try {
			synchronized (fLockObj) {
				ResultTwoValue<T, Long> fItem = fCacheMap.get(aKey);
				if (isVaildData(aKey, fItem)) {
					CacheEngine.setDebugStateIfNull( "from loader cache on loaded");
					aValue.fValue = fItem.Value1;
					return C_iFrom_Cache;
				}
				fItem = new ResultTwoValue<T, Long>();
				fItem.Value1 = (T) fObjectLoader.loadObject(aKey, aContext);
				CacheEngine.setDebugStateIfNull( "from src data loaded");
				// Null results are not remembered, so the next caller retries the loader for that
				// key.
				if (fItem.Value1 != null) {
					fItem.Value2 = System
							.currentTimeMillis();
					fCacheMap.put(aKey, fItem);
				}
				aValue.fValue = fItem.Value1;
			}
			return C_iFrom_Data;
		} finally {
			// When the last call in progress leaves, both maps are emptied, so no lock object or
			// result outlives a burst of overlapping calls.
			if (fCallCount.decrementAndGet() == 0) {
				fLockHash.clear();
				fCacheMap.clear();
			}
		}
	}

}
