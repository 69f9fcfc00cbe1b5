/*
 * Holds the single objectloadertype setting of a cache's bridgemodeinfo section and moves it to
 * and from JSON under that key. ConfigItem imports it from the nested object of the same name.
 */
package com.rentedex.cap4.cache;

import org.songjian.utils.json.IJSonIEObject;
import org.songjian.utils.json.JSONObject;

public class ConfigItem_BridgeModeInfo implements IJSonIEObject {
	private String fObjectLoaderType;
	public static final String C_sValueName_ObjectLoaderType = "objectloadertype";

	public String getObjectLoaderType() {
		return fObjectLoaderType;
	}
	public void setObjectLoaderType(String aObjectLoaderType) {
		fObjectLoaderType = aObjectLoaderType;
	}

	public void importFromJSon(JSONObject aJSON) {
		fObjectLoaderType = aJSON.getString("objectloadertype");
	}

	public JSONObject exportToJSon(JSONObject aJSONObject) {
		JSONObject result;
		if (aJSONObject == null) {
			result = new JSONObject();
		} else {
			result = aJSONObject;
		}
		result.put("objectloadertype", fObjectLoaderType);

		return result;
	}

	public void clear() {
		fObjectLoaderType = null;
	}
}
