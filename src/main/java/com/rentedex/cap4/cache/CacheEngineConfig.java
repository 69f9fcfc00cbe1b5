/*
 * Holds the ordered list of cache definitions read from the engine's JSON config and writes it
 * back under the "congfiglist" key. importFromJSon clears the current list and refills it item by
 * item through ConfigItem's list import, so CacheEngine.initByConfig sees the entries in file
 * order.
 */
package com.rentedex.cap4.cache;

import java.util.ArrayList;
import java.util.List;

import org.songjian.utils.JSONUtils;
import org.songjian.utils.json.IJSonIEObject;
import org.songjian.utils.json.JSONArray;
import org.songjian.utils.json.JSONObject;

public class CacheEngineConfig
  implements IJSonIEObject
{
  private List<ConfigItem> fCongfigList = new ArrayList();
  public static final String C_sName_CongfigList = "congfiglist";
  
  public List<ConfigItem> getCongfigList()
  {
    return fCongfigList;
  }
  
  public void setCongfigList(List<ConfigItem> aCongfigList) {
    fCongfigList = aCongfigList;
  }
  
  public void importFromJSon(JSONObject aJSON)
  {
    // A missing or empty array leaves the list empty; an empty or null element becomes a null
    // entry in the list.
    ConfigItem.importFromJSon_List(fCongfigList, aJSON.getJSONArray("congfiglist"));
  }
  
  /**
   * Writes into the given object when one is passed, otherwise into a new one, and returns
   * whichever was used.
   */
  public JSONObject exportToJSon(JSONObject aJSONObject)
  {
	  JSONObject result;
    if (aJSONObject == null) {
      result = new JSONObject();
    } else {
      result = aJSONObject;
    }
    result.put("congfiglist", JSONUtils.toPutJSonList(fCongfigList));
    return result;
  }
  
  /**
   * Drops the list reference instead of emptying it, so setCongfigList must supply a new list
   * before importFromJSon is called again.
   */
  public void clear()
  {
    fCongfigList = null;
  }
  
  /**
   * Example: [ {"cachename":"a"}, {}, null ] gives an array of length 3 holding one ConfigItem and
   * two nulls. A null array returns null, and an empty one returns a zero-length array.
   */
  public static ConfigItem[] importFromJSon_Array(JSONArray aArray)
  {
    if (aArray == null) {
      return null;
    }
    if (aArray.size() <= 0) {
      return new ConfigItem[0];
    }
    ConfigItem[] result = new ConfigItem[aArray.size()];
    for (int i = 0; i < result.length; i++) {
      JSONObject fItem = aArray.getJSONObject(i);
      if ((fItem != null) && (!fItem.isEmpty())) {
        result[i] = new ConfigItem();
        result[i].importFromJSon(fItem);
      } else {
        result[i] = null;
      }
    }
    return result;
  }
  
  public static void importFromJSon_List(List<ConfigItem> aList, JSONArray aArray)
  {
    aList.clear();
    if ((aArray == null) || (aArray.size() <= 0)) {
      return;
    }
    for (int i = 0; i < aArray.size(); i++) {
      JSONObject fItem = aArray.getJSONObject(i);
      if ((fItem != null) && (!fItem.isEmpty())) {
        ConfigItem fItemObj = new ConfigItem();
        fItemObj.importFromJSon(fItem);
        aList.add(fItemObj);
      } else {
        aList.add(null);
      }
    }
  }
}
