/*
 * A local LRU cache whose entries are AtomicReference holders, so each key has its own object to
 * lock while loading. A read fetches the holder for its key. A filled holder is answered at once,
 * while an empty one is filled by the loader inside a lock on that holder. When the loader finds
 * nothing, waiting callers see the NotFoundObj marker and the key is then removed, so later reads
 * try the loader again. Sign synchronisation runs under the map's write lock.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.CacheEngine;
import com.rentedex.cap4.cache.ConfigItem;
import com.rentedex.cap4.cache.SynchronizeSignInfo;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.songjian.utils.IClassCreater;
import org.songjian.utils.LRUMap_ReadWriteLock;
import org.songjian.utils.NotFoundObj;
import org.songjian.utils.StringUtils;

/**
 * 本地cache(二个锁)
 * 
 * @param <T>
 * @param <C>
 */
public class LocalCacheManager1<T extends ICacheObj, C> extends
		AbsCacheManager<T, C> {

	private LRUMap_ReadWriteLock<String, AtomicReference<Object>> fCacheMap;
	private prvItemCreater fItemCreater;

	@Override
	public void init(ConfigItem aConfigItem) throws Exception {
		fCacheMap = new LRUMap_ReadWriteLock<String, AtomicReference<Object>>(
				aConfigItem.getLocalCacheInfo().getMaxSize());
		fItemCreater = new prvItemCreater();

		String fLoaderClassName = aConfigItem.getLocalCacheInfo()
				.getObjectLoaderName();
		fObjectLoader = null;
		if (StringUtils.isNoBlank(fLoaderClassName)) {
			fObjectLoader = (ICacheObjectLoader<T, C>) CacheManagerUtils
					.<ICacheObjectLoader> newClassNameObj(fLoaderClassName,
							ICacheObjectLoader.class);
		}

	}

	/**
	 * Creates the empty holders handed to getAndNew.
	 */
	private class prvItemCreater implements IClassCreater<AtomicReference<Object>> {

		@Override
		public AtomicReference<Object> createObject() {
			return new AtomicReference<Object>();
		}

	}

	@Override
	public T getFromCache(String aKey, C aContext) {
		CacheEngine.setDebugState(null);
		// The holder is either empty, holds a loaded object, or holds the not-found marker. The
		// marker means a load found nothing and is answered as null.
		AtomicReference<Object> result = fCacheMap.getAndNew(aKey, fItemCreater);
		if (result.get() != null) {
			CacheEngine.setDebugStateIfNull("from local cache");
			if (NotFoundObj.isNotFoundObj(result.get())) {
				return null;
			}
			return (T) result.get();
		}
		if (fObjectLoader == null) {
			return null;
		}
		loadObject(aKey, aContext, result);
		if( NotFoundObj.isNotFoundObj(result.get())){
			return null;
		}
		return (T) result.get();
	}

	/**
	 * 加载数据
	 * 
	 * @param aKey
	 * @return
	 */
	private void loadObject(String aKey, C aContext, AtomicReference<Object> aItem) {
		T fItem;
		// Locking the holder rather than the map serialises loads of one key without blocking
		// other keys. A caller that waited finds the holder already filled and returns.
		synchronized (aItem) {
			if (aItem.get() != null) {
				CacheEngine.setDebugStateIfNull("from local cache on loaded");
				return;
			}

			fItem = (T) fObjectLoader.loadObject(aKey, aContext);

			if (fItem != null) {
				aItem.set(fItem);
			} else {
				// The marker is stored instead of null so that callers already waiting on this
				// holder see a finished load rather than loading again.
				aItem.set(NotFoundObj.getNotFound());
			}
			CacheEngine.setDebugStateIfNull("local loaded");
		}
		//需要移除
		if (fItem == null) {
			// The entry is removed after leaving the holder lock, so the next read gets a new
			// holder and asks the loader again instead of caching the miss.
			fCacheMap.remove(aKey);
		}
		
	}

	@Override
	public void put2Cache(String aKey, T aDataObject) {
		if (aDataObject == null) {
			return;
		}
		// A fresh holder replaces any existing one, so callers still holding the old holder keep
		// its old content.
		fCacheMap.put(aKey, new AtomicReference<Object>(aDataObject));
	}

	@Override
	public void remove(String key) {
		fCacheMap.remove(key);

	}

	@Override
	public boolean containsKey(String key) {
		return fCacheMap.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		// The map holds holders, so the cached objects inside them are compared.
		for (AtomicReference<Object> fItem : fCacheMap.values()) {
			if (value != null && value.equals(fItem.get())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void synchronizeSigns(List<SynchronizeSignInfo> aList) {
		fCacheMap.getWriteLock().lock();
		try {
			for (Iterator<SynchronizeSignInfo> fIter = aList.iterator(); fIter.hasNext();) {
				SynchronizeSignInfo fSignInfo = fIter.next();
				if (fSignInfo == null) {
					continue;
				}
				AtomicReference<Object> fItem = fCacheMap.get(fSignInfo
						.getKey());
				if (fItem == null) {
					continue;
				}
				Object fItemObj = fItem.get();
				if (fItemObj == null) {
					// Empty holders and not-found markers have no sign to compare. Their sign info
					// is dropped from the passed list itself, and the cache entry is left as it
					// is.
					fIter.remove();
					continue;
				}
				if( NotFoundObj.isNotFoundObj(fItemObj)){
					fIter.remove();
					continue;
				}
				// A differing sign evicts the entry so that the next read reloads it. Entries with
				// a matching sign stay, and so does their sign info in the list.
				if (!StringUtils.sameString(fSignInfo.getSign(),
						((ICacheObj) fItemObj).getSign())) {
					fCacheMap.remove(fSignInfo.getKey());
				}
			}
		} finally {
			fCacheMap.getWriteLock().unlock();
		}
	}

	@Override
	public void unInit() throws Exception {
		fCacheMap.clear();
	}

}
