/*
 * Static helpers for cache managers. They create objects by class name, create loaders from the
 * remote or local config section, test for a timeout, and remove server cache entries whose
 * signatures differ from a client's.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.ConfigItem;
import com.rentedex.cap4.cache.SynchronizeSignInfo;
import com.rentedex.cap4.cache.inf.ICacheObj;

import java.util.List;
import java.util.Map;

import org.songjian.utils.StringUtils;

public class CacheManagerUtils {

	public static final <T> T newClassNameObj(String aClassName, Class<T> aClass) throws Exception {
		// Uses the class's no-argument constructor. aClass only fixes the return type, and the
		// instance is not checked against it.
		Class<?> fManagerClass = Class.forName(aClassName);
		return (T)fManagerClass.newInstance();
	}

	/**
	 * 
	 * @param aList 客户机的同步
	 * @param aMap 服务器端的缓存对象
	 */
	public static void synchronizeSigns(List<SynchronizeSignInfo> aList, Map<String, ? extends ICacheObj> aMap) {
		// A server entry is removed when its sign differs from the client's sign for that key;
		// client sign "1" against server sign "2" removes the key. Null client entries and keys
		// missing from the map are skipped.
		for (SynchronizeSignInfo fSignInfo : aList) {
			if (fSignInfo == null) {
				continue;
			}
			ICacheObj fItem = aMap.get(fSignInfo.getKey());
			if (fItem != null) {
				if ( !StringUtils.sameString(fSignInfo.getSign(), fItem.getSign())) {
					aMap.remove(fSignInfo.getKey());
				}
			}
		}
	}

	public static final boolean testOutTime(long aStartTime, long aCurrentTime, long aStep) {
		// The comparison is strict: a start of 1000, a current time of 1500 and a step of 500 give
		// false.
		return aCurrentTime - aStartTime > aStep;
	}

	public static final <T> T newRemoteObjectLoader(ConfigItem aConfigItem, Class<T> aClass) throws Exception {
		// Returns null when the configured loader name is blank, and getRemoteCacheInfo must not
		// be null.
		String fLoaderClassName = aConfigItem.getRemoteCacheInfo().getObjectLoaderName();
		if (StringUtils.isNoBlank(fLoaderClassName)) {
			return newClassNameObj(fLoaderClassName, aClass);
		}
		return null;
	}

	public static final <T> T newLocalObjectLoader(ConfigItem aConfigItem, Class<T> aClass) throws Exception {
		String fLoaderClassName = aConfigItem.getLocalCacheInfo().getObjectLoaderName();
		if (StringUtils.isNoBlank(fLoaderClassName)) {
			return newClassNameObj(fLoaderClassName, aClass);
		}
		return null;
	}
}
