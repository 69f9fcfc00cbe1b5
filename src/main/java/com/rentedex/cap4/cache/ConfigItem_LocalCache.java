/*
 * The local-cache section of a cache definition: a size limit, a manager class name and an object
 * loader name, read from and written to JSON under fixed keys. CacheEngine instantiates
 * managerclassname as the local manager for both local and bridge caches.
 */
package com.rentedex.cap4.cache;

import org.songjian.utils.json.IJSonIEObject;
import org.songjian.utils.json.JSONObject;

public class ConfigItem_LocalCache implements IJSonIEObject {
	public static final String C_sValueName_MaxSize = "maxsize";
	public static final String C_sValueName_ManagerClassName = "managerclassname";
	public static final String C_sValueName_ObjectLoaderName = "objectloadername";
	/**
	 * Primitive, so clear resets it to 0 rather than leaving it unset.
	 */
	private int fMaxSize;
	private String fManagerClassName;
	private String fObjectLoaderName;

	public int getMaxSize() {
		return fMaxSize;
	}
	public void setMaxSize(int aMaxSize) {
		fMaxSize = aMaxSize;
	}

	public String getManagerClassName() {
		return fManagerClassName;
	}
	public void setManagerClassName(String aManagerClassName) {
		fManagerClassName = aManagerClassName;
	}

	public String getObjectLoaderName() {
		return fObjectLoaderName;
	}
	public void setObjectLoaderName(String aObjectLoaderName) {
		fObjectLoaderName = aObjectLoaderName;
	}

	public void importFromJSon(JSONObject aJSON) {
		// Read into an int through getIntValue; on export it is written boxed as an Integer.
		fMaxSize = aJSON.getIntValue("maxsize");
		fManagerClassName = aJSON.getString("managerclassname");
		fObjectLoaderName = aJSON.getString("objectloadername");
	}

	public JSONObject exportToJSon(JSONObject aJSONObject) {
		JSONObject result;
		if (aJSONObject == null) {
			result = new JSONObject();
		} else {
			result = aJSONObject;
		}
		result.put("maxsize", Integer.valueOf(fMaxSize));
		result.put("managerclassname", fManagerClassName);
		result.put("objectloadername", fObjectLoaderName);

		return result;
	}

	public void clear() {
		fMaxSize = 0;
		fManagerClassName = null;
		fObjectLoaderName = null;
	}
}
