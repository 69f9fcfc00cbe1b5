/*
 * Holds one cache key and its signature, and converts it to and from a JSON object under the
 * fields "key" and "sign". The static helpers build an array or a list of these entries from a
 * JSON array. A null or empty array item becomes a null entry at the same position. Code reading
 * those results must therefore skip nulls, as list2Keys does when it collects the keys into a
 * string array.
 */
package com.rentedex.cap4.cache;

import java.util.ArrayList;
import java.util.List;

import org.songjian.utils.StringUtils;
import org.songjian.utils.json.JSONArray;
import org.songjian.utils.json.JSONObject;

/**
 * 确认键值的签名信息.
 */
public class SynchronizeSignInfo {

	public static final String C_sValueName_Key = "key";

	public static final String C_sValueName_Sign = "sign";

	private String fKey;

	private String fSign;

	public String getKey() {
		return fKey;
	}

	public void setKey(String aKey) {
		fKey = aKey;
	}

	public String getSign() {
		return fSign;
	}

	public void setSign(String aSign) {
		fSign = aSign;
	}

	/**
	 * Both fields are overwritten from the JSON object, and aJSON must not be null.
	 */
	public void importFromJSon(JSONObject aJSON) {
		fKey = aJSON.getString(C_sValueName_Key);
		fSign = aJSON.getString(C_sValueName_Sign);
	}

	/**
	 * Writes into the given object when one is passed, so the two fields can be merged into
	 * existing JSON; otherwise it writes into a new object. The object written to is returned.
	 */
	public JSONObject exportToJSon(JSONObject aJSONObject) {
		JSONObject result;
		if (aJSONObject == null) {
			result = new JSONObject();
		} else {
			result = aJSONObject;
		}
		result.put(C_sValueName_Key, fKey);
		result.put(C_sValueName_Sign, fSign);
		return result;
	}

	public void clear() {
		fKey = null;
		fSign = null;
	}

	/**
	 * A null array gives null and an empty array gives a zero-length array. Otherwise there is one
	 * slot per item, so items [{key:a,sign:1}, {}] give [entry a, null].
	 */
	public static SynchronizeSignInfo[] importFromJSon_Array(JSONArray aArray) {
		if (aArray == null) {
			return null;
		}
		if (aArray.size() <= 0) {
			return new SynchronizeSignInfo[0];
		}
		SynchronizeSignInfo[] result = new SynchronizeSignInfo[aArray.size()];
		for (int i = 0; i < result.length; i++) {
			JSONObject fItem = aArray.getJSONObject(i);
			if (fItem == null || fItem.isEmpty()) {
				result[i] = null;
			} else {
				result[i] = new SynchronizeSignInfo();
				result[i].importFromJSon(fItem);
			}
		}
		return result;
	}

	public static void importFromJSon_List(List<SynchronizeSignInfo> aList, JSONArray aArray) {
		// The list is cleared first, so a null or empty array leaves it empty. Null or empty items
		// add null, which keeps list positions equal to array positions.
		aList.clear();
		if (aArray == null || aArray.size() <= 0) {
			return;
		}
		for (int i = 0; i < aArray.size(); i++) {
			JSONObject fItem = aArray.getJSONObject(i);
			if (fItem == null || fItem.isEmpty()) {
				aList.add(null);
			} else {
				SynchronizeSignInfo fItemObj = new SynchronizeSignInfo();
				fItemObj.importFromJSon(fItem);
				aList.add(fItemObj);
			}
		}
	}

	/**
	 * Null entries and null keys are skipped, so the result can be shorter than the list.
	 */
	public static final String[] list2Keys(List<SynchronizeSignInfo> aList) {
		if (aList == null) {
			return null;
		}
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < aList.size(); i++) {
			SynchronizeSignInfo fItem = aList.get(i);
			if (fItem == null) {
				continue;
			}
			String fKey = fItem.getKey();
			if (fKey != null) {
				result.add(fKey);
			}
		}
		return StringUtils.list2Array(result);
	}
}
