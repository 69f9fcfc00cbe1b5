/*
 * Describes one cache: its name, its kind string, an optional custom manager class with raw custom
 * JSON, and nested bridge, local and remote sections. importFromJSon and exportToJSon map each
 * field to a fixed lowercase key, so an exported item reads back into the same fields. CacheEngine
 * keys its manager map by cachename, chooses a branch by cachetype and hands the whole item to
 * each manager's init. custommanagerclass is read for the custom kind, localcacheinfo for local
 * and bridge, and remotecacheinfo for remote and bridge. The static helpers turn a JSON array into
 * items and keep empty slots as null.
 */
package com.rentedex.cap4.cache;

import java.util.List;

import org.songjian.utils.JSONUtils;
import org.songjian.utils.json.IJSonIEObject;
import org.songjian.utils.json.JSONArray;
import org.songjian.utils.json.JSONObject;

public class ConfigItem implements IJSonIEObject {
	public static final String C_sValueName_CacheName = "cachename";
	public static final String C_sValueName_CacheType = "cachetype";
	public static final String C_sValueName_CustomManagerClass = "custommanagerclass";
	public static final String C_sValueName_CustomInfo = "custominfo";
	public static final String C_sValueName_BridgeModeInfo = "bridgemodeinfo";
	public static final String C_sValueName_LocalCacheInfo = "localcacheinfo";
	public static final String C_sValueName_RemoteCacheInfo = "remotecacheinfo";
	private String fCacheName;
	private String fCacheType;
	private String fCustomManagerClass;
	/**
	 * Kept as an unparsed JSONObject; this class does not interpret its contents.
	 */
	private JSONObject fCustomInfo;
	private ConfigItem_BridgeModeInfo fBridgeModeInfo;
	private ConfigItem_LocalCache fLocalCacheInfo;
	private ConfigItem_RemoteCache fRemoteCacheInfo;

	public String getCacheName() {
		return fCacheName;
	}
	public void setCacheName(String aCacheName) {
		fCacheName = aCacheName;
	}

	public String getCacheType() {
		return fCacheType;
	}
	public void setCacheType(String aCacheType) {
		fCacheType = aCacheType;
	}

	public String getCustomManagerClass() {
		return fCustomManagerClass;
	}
	public void setCustomManagerClass(String aCustomManagerClass) {
		fCustomManagerClass = aCustomManagerClass;
	}

	public JSONObject getCustomInfo() {
		return fCustomInfo;
	}
	public void setCustomInfo(JSONObject aCustomInfo) {
		fCustomInfo = aCustomInfo;
	}

	public ConfigItem_BridgeModeInfo getBridgeModeInfo() {
		return fBridgeModeInfo;
	}
	public void setBridgeModeInfo(ConfigItem_BridgeModeInfo aBridgeModeInfo) {
		fBridgeModeInfo = aBridgeModeInfo;
	}

	public ConfigItem_LocalCache getLocalCacheInfo() {
		return fLocalCacheInfo;
	}
	public void setLocalCacheInfo(ConfigItem_LocalCache aLocalCacheInfo) {
		fLocalCacheInfo = aLocalCacheInfo;
	}

	public ConfigItem_RemoteCache getRemoteCacheInfo() {
		return fRemoteCacheInfo;
	}
	public void setRemoteCacheInfo(ConfigItem_RemoteCache aRemoteCacheInfo) {
		fRemoteCacheInfo = aRemoteCacheInfo;
	}

	public void importFromJSon(JSONObject aJSON) {
		fCacheName = aJSON.getString("cachename");
		fCacheType = aJSON.getString("cachetype");
		fCustomManagerClass = aJSON.getString("custommanagerclass");
		fCustomInfo = aJSON.getJSONObject("custominfo");
		// Each nested section goes through JSONUtils.getImportJSonObj with its target class and
		// imports its own keys.
		fBridgeModeInfo = (ConfigItem_BridgeModeInfo)JSONUtils.getImportJSonObj(aJSON.getJSONObject("bridgemodeinfo"),ConfigItem_BridgeModeInfo.class);
		fLocalCacheInfo = (ConfigItem_LocalCache)JSONUtils.getImportJSonObj(aJSON.getJSONObject("localcacheinfo"),ConfigItem_LocalCache.class);
		fRemoteCacheInfo = (ConfigItem_RemoteCache)JSONUtils.getImportJSonObj(aJSON.getJSONObject("remotecacheinfo"),ConfigItem_RemoteCache.class);
	}

	public JSONObject exportToJSon(JSONObject aJSONObject) {
		JSONObject result;
		if (aJSONObject == null) {
			result = new JSONObject();
		} else {
			result = aJSONObject;
		}
		result.put("cachename", fCacheName);
		result.put("cachetype", fCacheType);
		result.put("custommanagerclass", fCustomManagerClass);
		result.put("custominfo", fCustomInfo);
		// Nested sections are converted by JSONUtils.toPutJSonObj before they are stored,
		// mirroring the import.
		result.put("bridgemodeinfo", JSONUtils.toPutJSonObj(fBridgeModeInfo));
		result.put("localcacheinfo", JSONUtils.toPutJSonObj(fLocalCacheInfo));
		result.put("remotecacheinfo", JSONUtils.toPutJSonObj(fRemoteCacheInfo));

		return result;
	}

	public void clear() {
		fCacheName = null;
		fCacheType = null;
		fCustomManagerClass = null;
		fCustomInfo = null;
		fBridgeModeInfo = null;
		fLocalCacheInfo = null;
		fRemoteCacheInfo = null;
	}

	/**
	 * Empty or null array elements keep their position as null, so index i of the result matches
	 * index i of the input.
	 */
	public static ConfigItem[] importFromJSon_Array(JSONArray aArray) {
		if (aArray == null) {
			return null;
		}
		if (aArray.size() <= 0) {
			return new ConfigItem[0];
		}
		ConfigItem[] result = new ConfigItem[aArray.size()];
		for (int i = 0; i < result.length; i++) {
			JSONObject fItem = aArray.getJSONObject(i);
			if ((fItem == null) || (fItem.isEmpty())) {
				result[i] = null;
			}

			else {
				result[i] = new ConfigItem();
				result[i].importFromJSon(fItem);
			}
		}

		return result;
	}

	/**
	 * Clears aList first, so earlier contents never survive; with a null or empty array the list
	 * ends up empty.
	 */
	public static void importFromJSon_List(List<ConfigItem> aList, JSONArray aArray) {
		aList.clear();
		if ((aArray == null) || (aArray.size() <= 0)) {
			return;
		}
		for (int i = 0; i < aArray.size(); i++) {
			JSONObject fItem = aArray.getJSONObject(i);
			if ((fItem == null) || (fItem.isEmpty())) {
				aList.add(null);
			}

			else {
				ConfigItem fItemObj = new ConfigItem();
				fItemObj.importFromJSon(fItem);
				aList.add(fItemObj);
			}
		}
	}
}
