/*
 * Keeps serialized objects as byte arrays in an in-process concurrent map keyed by the caller's
 * key, filling it from the configured object loader on a miss. init must run first: it creates the
 * map, reads the object type and call formats, and builds the loader by class name. getFromCache,
 * put2Cache, remove and synchronizeSigns all act on that same map.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.CacheEngine;
import com.rentedex.cap4.cache.ConfigItem;
import com.rentedex.cap4.cache.ConfigItem_RemoteCache;
import com.rentedex.cap4.cache.SynchronizeSignInfo;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.StringUtils;

public class RemoteCacheManager<T extends ICacheObj, C> extends AbsCacheManager<T, C> {

	private ConcurrentHashMap<String, byte[]> fDataHash;

	private String fLoadCallFormat;
	private String fSaveCallFormat;
	private String fRemoveCallFormat;
	private String fObjType;

	@Override
	public void init(ConfigItem aConfigItem) throws Exception {
		this.fDataHash = new ConcurrentHashMap<String, byte[]>();

		ConfigItem_RemoteCache fRemoteCache = aConfigItem.getRemoteCacheInfo();

		this.fObjType = fRemoteCache.getObjType();
		this.fLoadCallFormat = fRemoteCache.getLoadCallFormat();
		this.fSaveCallFormat = fRemoteCache.getSaveCallFormat();
		this.fRemoveCallFormat = fRemoteCache.getRemoveCallFormat();

		this.fObjectLoader = CacheManagerUtils.newClassNameObj(fRemoteCache.getObjectLoaderName(), ICacheObjectLoader.class);
	}

	/**
	 * Reads only the local map and returns null on a miss.
	 */
	private final byte[] loadFromRemote(String aKey) {
		return this.fDataHash.get(aKey);
	}

	/**
	 * Null data is ignored, so a stored entry is never replaced by nothing.
	 */
	private final void saveToRemote(String aKey, byte[] aData, String aSign) {
		String fSaveUrl = String.format(this.fSaveCallFormat, this.fObjType, aKey, aSign);

		if (aData == null) {
			return;
		}

		this.fDataHash.put(aKey, aData);
	}

	/**
	 * Skips null entries, removing each remaining sign's key from the map and joining the keys
	 * with commas, so keys a and b give a,b.
	 */
	private final void removeToRemote(List<SynchronizeSignInfo> aList) {
		String fKeys = "";

		for (SynchronizeSignInfo fSignInfo : aList) {
			if (fSignInfo == null) {
				continue;
			}
			if (StringUtils.isNoBlank(fKeys)) {
				fKeys += ",";
			}
			fKeys += fSignInfo.getKey();
			this.fDataHash.remove(fSignInfo.getKey());
		}

		String fLoadUrl = String.format(this.fRemoveCallFormat, this.fObjType, fKeys);
	}

	/**
	 * A hit is deserialized from bytes; a miss is loaded, and only a non-null result is stored, so
	 * a null result goes back to the loader on every call.
	 */
	@Override
	public T getFromCache(String aKey, C aContext) {
		byte[] fData = this.loadFromRemote(aKey);
		if(fData !=null) {
			T result = this.fObjectLoader.bytes2Object(fData);
			CacheEngine.setDebugStateIfNull("from remote cache");
			return result;
		}

		T result = loadObject(aKey, aContext);

		CacheEngine.setDebugState("remote loaded");

		if (result == null) {
			return null;
		}

		this.fDataHash.put(aKey, this.fObjectLoader.object2Bytes(result));

		return result;
	}

	/**
	 * Returns null when no loader is set.
	 */
	private T loadObject(String aKey, C aContext) {
		if (this.fObjectLoader == null) {
			return null;
		}

		T result = this.fObjectLoader.loadObject(aKey, aContext);

		return result;
	}

	/**
	 * Null objects are ignored; any failure while serializing or saving is rethrown through
	 * raiseException.
	 */
	@Override
	public void put2Cache(String key, T aDataObject) {
		if (aDataObject == null) {
			return;
		}

		try {
			this.saveToRemote(key, this.fObjectLoader.object2Bytes(aDataObject), aDataObject.getSign());
		} catch (Exception ex) {
			ExceptionUtils.raiseException(ex);
		}
	}

	@Override
	public void remove(String key) {
		this.fDataHash.remove(key);
	}

	@Override
	public boolean containsKey(String key) {
		return this.fDataHash.containsKey(key);
	}

	@Override
	public boolean containsValue(Object value) {
		return this.fDataHash.containsValue(value);
	}

	@Override
	public void synchronizeSigns(List<SynchronizeSignInfo> aList) {
		this.removeToRemote(aList);
	}

	@Override
	public void unInit() throws Exception {
	}
}
