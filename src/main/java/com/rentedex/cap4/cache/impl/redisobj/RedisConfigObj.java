/*
 * Holds a named set of host, port, password, database, TTL and notify host/port settings, and
 * moves them to and from JSON under fixed lower-case keys. importFromJSon fills every field from
 * one object, and exportToJSon writes them back. The static array and list helpers build one
 * instance per non-empty JSON item. parseNotifyUrl substitutes the stored notify host and port
 * into a URL template.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.ScriptReplace;
import org.songjian.utils.StringUtils;
import org.songjian.utils.json.JSONArray;
import org.songjian.utils.json.JSONObject;

public class RedisConfigObj
  implements IRedisConfigObj
{
  /**
   * Key names matching the string literals that importFromJSon, exportToJSon and parseNotifyUrl
   * use directly.
   */
  public static final String C_sValueName_Name = "name";
  public static final String C_sValueName_Host = "host";
  public static final String C_sValueName_Port = "port";
  public static final String C_sValueName_Password = "password";
  public static final String C_sValueName_Database = "database";
  public static final String C_sValueName_TTL = "ttl";
  public static final String C_sValueName_NotifyHost = "notifyhost";
  public static final String C_sValueName_NotifyPort = "notifyport";
  
  private String fName;
  private String fHost;
  private int fPort;
  private String fPassword;
  private int fDatabase;
  private int fTTL;
  private String fNotifyHost;
  private int fNotifyPort;
  
  public String getName()
  {
    return this.fName;
  }
  
  public void setName(String aName)
  {
    this.fName = aName;
  }
  
  public String getHost()
  {
    return this.fHost;
  }
  
  public void setHost(String aHost)
  {
    this.fHost = aHost;
  }
  
  public int getPort()
  {
    return this.fPort;
  }
  
  public void setPort(int aPort)
  {
    this.fPort = aPort;
  }
  
  public String getPassword()
  {
    return this.fPassword;
  }
  
  public void setPassword(String aPassword)
  {
    this.fPassword = aPassword;
  }
  
  public int getDatabase()
  {
    return this.fDatabase;
  }
  
  public void setDatabase(int aDatabase)
  {
    this.fDatabase = aDatabase;
  }
  
  public int getTTL()
  {
    return this.fTTL;
  }
  
  public void setTTL(int aTTL)
  {
    this.fTTL = aTTL;
  }
  
  public String getNotifyHost()
  {
    return this.fNotifyHost;
  }
  

  public void setNotifyHost(String aNotifyHost)
  {
    this.fNotifyHost = aNotifyHost;
  }
  
  public int getNotifyPort()
  {
    return this.fNotifyPort;
  }
  
  public void setNotifyPort(int aNotifyPort)
  {
    this.fNotifyPort = aNotifyPort;
  }
  

  /**
   * Overwrites all eight fields, so nothing from an earlier import or setter survives a reused
   * instance.
   */
  public void importFromJSon(JSONObject aJSON)
  {
    this.fName = aJSON.getString("name");
    this.fHost = aJSON.getString("host");
    this.fPort = aJSON.getIntValue("port");
    this.fPassword = aJSON.getString("password");
    this.fDatabase = aJSON.getIntValue("database");
    this.fTTL = aJSON.getIntValue("ttl");
    this.fNotifyHost = aJSON.getString("notifyhost");
    this.fNotifyPort = aJSON.getIntValue("notifyport");
  }
  
  /**
   * With a non-null argument the same object is filled and returned, overwriting only these eight
   * keys and leaving any others in place; ints are boxed before being stored.
   */
  public JSONObject exportToJSon(JSONObject aJSONObject)
  {
    JSONObject result;
    if (aJSONObject == null) {
      result = new JSONObject();
    } else {
      result = aJSONObject;
    }
    result.put("name", this.fName);
    result.put("host", this.fHost);
    result.put("port", Integer.valueOf(this.fPort));
    result.put("password", this.fPassword);
    result.put("database", Integer.valueOf(this.fDatabase));
    result.put("ttl", Integer.valueOf(this.fTTL));
    result.put("notifyhost", this.fNotifyHost);
    result.put("notifyport", Integer.valueOf(this.fNotifyPort));
    return result;
  }
  
  /**
   * Restores the same null and zero values that a freshly constructed instance has.
   */
  public void clear()
  {
    this.fName = null;
    this.fHost = null;
    this.fPort = 0;
    this.fPassword = null;
    this.fDatabase = 0;
    this.fTTL = 0;
    this.fNotifyHost = null;
    this.fNotifyPort = 0;
  }
  
  /**
   * A null array gives null and an empty one a zero-length array. Null or empty items become null
   * slots, so positions match the input: [{...}, {}, {...}] yields [obj, null, obj].
   */
  public static RedisConfigObj[] importFromJSon_Array(JSONArray aArray)
  {
    if (aArray == null) { return null;
    }
    if (aArray.size() <= 0) return new RedisConfigObj[0];
    RedisConfigObj[] result = new RedisConfigObj[aArray.size()];
    for (int i = 0; i < result.length; i++) {
      JSONObject fItem = aArray.getJSONObject(i);
      if ((fItem != null) && (!fItem.isEmpty()))
      {
        result[i] = new RedisConfigObj();
        result[i].importFromJSon(fItem);
      } else {
        result[i] = null;
      }
    }
    return result;
  }
  
  /**
   * The list is cleared first, so a null or empty array leaves it empty; aList itself must not be
   * null. Blank items add null to keep indices aligned with the array.
   */
  public static void importFromJSon_List(List<RedisConfigObj> aList, JSONArray aArray)
  {
    aList.clear();
    if ((aArray == null) || (aArray.size() <= 0)) {
      return;
    }
    for (int i = 0; i < aArray.size(); i++) {
      JSONObject fItem = aArray.getJSONObject(i);
      if ((fItem != null) && (!fItem.isEmpty()))
      {
        RedisConfigObj fItemObj = new RedisConfigObj();
        fItemObj.importFromJSon(fItem);
        aList.add(fItemObj);
      } else {
        aList.add(null);
      }
    }
  }
  
  public boolean isVaild()
  {
    return true;
  }
  
  /**
   * Returns the stored TTL as is, with no unit conversion.
   */
  public int getTTLSec()
  {
    return this.fTTL;
  }
  
  /**
   * A blank template returns an empty string. The port is turned into text, so an unset port is
   * substituted as "0".
   */
  public String parseNotifyUrl(String aUrl)
  {
    if (StringUtils.isBlank(aUrl)) return "";
      // Replaces the notifyhost / notifyport placeholders in the url
      ScriptReplace fReplace = new ScriptReplace(new ScriptReplace.IMatchValue(){

          public String matchValue(String aName) {
              // Names match case-insensitively; any other placeholder name gets null from this
              // callback.
              if ("notifyhost".equalsIgnoreCase(aName)) return RedisConfigObj.this.fNotifyHost;
              if ("notifyport".equalsIgnoreCase(aName)) return RedisConfigObj.this.fNotifyPort + "";
              return null;
          }
      });

    StringReader fReader = new StringReader(aUrl);
    // The input length is only the writer's starting capacity; the output may be longer or shorter
    // after substitution.
    StringWriter fWriter = new StringWriter(aUrl.length());
    try
    {
      try
      {
        fReplace.doConvert(fReader, fWriter);
        return fWriter.toString();
      }
      finally {
        // Both in-memory streams are closed whether or not conversion succeeds.
        fReader.close();
        fWriter.close();
      }
    } catch (IOException ex) {
      // The method declares no checked exceptions, so the IOException is rethrown through
      // ExceptionUtils.newException.
      throw ExceptionUtils.newException(ex);
    }
  }
}
