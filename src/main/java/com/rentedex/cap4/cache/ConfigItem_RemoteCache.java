/*
 * The remote-cache section of a cache definition: manager class, object loader name, object type,
 * load/save/remove call format strings, TTL, a master flag and a notify URL. CacheEngine
 * instantiates managerclassname for remote and bridge caches and passes the whole ConfigItem to
 * that manager's init. importFromJSon fills a missing ttl with 0 and a missing master with false,
 * so after an import neither getter returns null.
 */
package com.rentedex.cap4.cache;

import org.songjian.utils.json.IJSonIEObject;
import org.songjian.utils.json.JSONObject;

public class ConfigItem_RemoteCache
  implements IJSonIEObject
{
  private String fManagerClassName;
  
  public static final String C_sValueName_ManagerClassName = "managerclassname";
  
  public static final String C_sValueName_ObjectLoaderName = "objectloadername";
  
  public static final String C_sValueName_ObjType = "objtype";
  
  public static final String C_sValueName_LoadCallFormat = "loadcallformat";
  
  public static final String C_sValueName_SaveCallFormat = "savecallformat";
  
  public static final String C_sValueName_RemoveCallFormat = "removecallformat";
  
  public static final String C_sValueName_TTL = "ttl";
  
  public static final String C_sValueName_Master = "master";
  
  public static final String C_sValueName_NotifyUrl = "notifyurl";
  private String fObjectLoaderName;
  private String fObjType;
  /**
   * The three call formats are stored as plain strings; nothing in this class parses or fills them
   * in.
   */
  private String fLoadCallFormat;
  private String fSaveCallFormat;
  private String fRemoveCallFormat;
  /**
   * Boxed, so it is null before import or after clear; import replaces a missing value with 0.
   */
  private Integer fTTL;
  /**
   * Boxed. Import and clear both fall back to false, so isMaster returns null only before either
   * has run or after setMaster(null).
   */
  private Boolean fMaster;
  private String fNotifyUrl;
  
  public String getManagerClassName()
  {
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
  
  public String getObjType() {
    return fObjType;
  }
  
  public void setObjType(String aObjType) {
    fObjType = aObjType;
  }
  
  public String getLoadCallFormat() {
    return fLoadCallFormat;
  }
  
  public void setLoadCallFormat(String aLoadCallFormat) {
    fLoadCallFormat = aLoadCallFormat;
  }
  
  public String getSaveCallFormat() {
    return fSaveCallFormat;
  }
  
  public void setSaveCallFormat(String aSaveCallFormat) {
    fSaveCallFormat = aSaveCallFormat;
  }
  
  public String getRemoveCallFormat() {
    return fRemoveCallFormat;
  }
  
  public void setRemoveCallFormat(String aRemoveCallFormat) {
    fRemoveCallFormat = aRemoveCallFormat;
  }
  
  public Integer getTTL() {
    return fTTL;
  }
  
  public void setTTL(Integer aTTL) {
    fTTL = aTTL;
  }
  
  public Boolean isMaster() {
    return fMaster;
  }
  
  public void setMaster(Boolean aMaster) {
    fMaster = aMaster;
  }
  
  public String getNotifyUrl() {
    return fNotifyUrl;
  }
  
  public void setNotifyUrl(String aNotifyUrl) {
    fNotifyUrl = aNotifyUrl;
  }
  
  /**
   * Writes the same key names that importFromJSon reads, so a round trip keeps every field.
   */
  public JSONObject exportToJSon(JSONObject aJSONObject)
  {
	  JSONObject result;
    if (aJSONObject == null) {
      result = new JSONObject();
    } else {
      result = aJSONObject;
    }
    
    result.put("managerclassname", fManagerClassName);
    result.put("objectloadername", fObjectLoaderName);
    result.put("objtype", fObjType);
    result.put("loadcallformat", fLoadCallFormat);
    result.put("savecallformat", fSaveCallFormat);
    result.put("removecallformat", fRemoveCallFormat);
    result.put("ttl", fTTL);
    result.put("master", fMaster);
    result.put("notifyurl", fNotifyUrl);
    
    return result;
  }
  
  /**
   * Unlike import, clear leaves fTTL null while setting fMaster to false.
   */
  public void clear()
  {
    fManagerClassName = null;
    fObjectLoaderName = null;
    fObjType = null;
    fLoadCallFormat = null;
    fSaveCallFormat = null;
    fRemoveCallFormat = null;
    fTTL = null;
    fMaster = Boolean.valueOf(false);
    fNotifyUrl = null;
  }
  
  public void importFromJSon(JSONObject aJSON)
  {
    fManagerClassName = aJSON.getString("managerclassname");
    fObjectLoaderName = aJSON.getString("objectloadername");
    fObjType = aJSON.getString("objtype");
    fLoadCallFormat = aJSON.getString("loadcallformat");
    fSaveCallFormat = aJSON.getString("savecallformat");
    fRemoveCallFormat = aJSON.getString("removecallformat");
    fTTL = aJSON.getInteger("ttl");
    fMaster = aJSON.getBoolean("master");
    fNotifyUrl = aJSON.getString("notifyurl");
    // Defaults are applied after every key has been read; for example, {"managerclassname":"x"}
    // ends with ttl 0 and master false.
    if (fTTL == null) {
      fTTL = Integer.valueOf(0);
    }
    if (fMaster == null) {
      fMaster = Boolean.valueOf(false);
    }
  }
}
