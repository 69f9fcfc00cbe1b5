/*
 * Describes one Redis client by id, master flag, notify URL and a local time. It converts to and
 * from JSONObject for the first three fields only. The static helpers turn a JSONArray into an
 * array or a list, putting null wherever an element is null or empty.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import java.util.List;

import org.songjian.utils.JSONUtils;
import org.songjian.utils.json.IJSonIEObject;
import org.songjian.utils.json.JSONArray;
import org.songjian.utils.json.JSONObject;

public class RedisClientInfo implements IJSonIEObject
{

	public static final String C_sValueName_Id        = "id"; //$NON-NLS-1$

	public static final String C_sValueName_Master    = "master"; //$NON-NLS-1$

	public static final String C_sValueName_NotifyUrl = "notifyurl"; //$NON-NLS-1$

	private String fId;

	private boolean fMaster;

	private String fNotifyUrl;

	/**
	 * Boxed and null until setTime is called. It is also reset to null by clear, and import and
	 * export leave it alone.
	 */
	private Long fLocalTime;

	public String getId()
	{
		return fId;
	}

	public void setId(String aId)
	{
		this.fId = aId;
	}

	public boolean isMaster()
	{
		return fMaster;
	}

	public void setMaster(boolean aMaster)
	{
		this.fMaster = aMaster;
	}

	public String getNotifyUrl()
	{
		return fNotifyUrl;
	}

	public void setNotifyUrl(String aNotifyUrl)
	{
		this.fNotifyUrl = aNotifyUrl;
	}

	/**
	 * Unboxes fLocalTime, so calling this before setTime or after clear throws
	 * NullPointerException.
	 */
	public long getTime()
	{
		return fLocalTime;
	}

	public void setTime(long aTime)
	{
		this.fLocalTime = aTime;
	}

	public void importFromJSon(JSONObject aJSON)
	{
		fId = aJSON.getString(C_sValueName_Id);
		fMaster = aJSON.getBooleanValue(C_sValueName_Master);
		fNotifyUrl = aJSON.getString(C_sValueName_NotifyUrl);
	}

	/**
	 * Writes into the given object when there is one, so the fields join an existing JSON;
	 * otherwise a new object is created. The same object is returned.
	 */
	public JSONObject exportToJSon(JSONObject aJSONObject)
	{
		JSONObject result;
		if (aJSONObject == null)
		{
			result = new JSONObject();
		}
		else
		{
			result = aJSONObject;
		}
		
		result.put(C_sValueName_Id, fId);
		result.put(C_sValueName_Master, fMaster);
		result.put(C_sValueName_NotifyUrl, fNotifyUrl);
		return result;
	}

	public void clear()
	{
		fId = null;
		fMaster = false;
		fNotifyUrl = null;
		this.fLocalTime = null;
	}
	
	
	// ///////////////////////////////////////////////////////////
	// for toolkit
	// ///////////////////////////////////////////////////////////
	
	public static RedisClientInfo[] importFromJSon_Array(JSONArray aArray)
	{
		// Null input gives null, and an empty array gives a zero-length array.
		if (aArray == null)
		{
			return null;
		}
		if (aArray.size() <= 0)
		{
			return new RedisClientInfo[0];
		}
		RedisClientInfo[] result = new RedisClientInfo[aArray.size()]; 
		for(int i=0;i<result.length;i++)
		{
			JSONObject fItem = aArray.getJSONObject(i);
			// A null slot keeps each result index equal to its JSON index.
			if (fItem==null||fItem.isEmpty())
			{
				result[i] = null;
			}
			else
			{
				result[i] = new RedisClientInfo();
				result[i].importFromJSon(fItem);
			}
		}
		return result;
	}
	
	
	public static void importFromJSon_List(List<RedisClientInfo> aList, JSONArray aArray)
	{
		// The list is cleared first, so a null or empty array leaves it empty.
		aList.clear();
		if (aArray == null)
		{
			return;
		}
		if (aArray.size() <= 0)
		{
			return;
		}
		for(int i=0;i<aArray.size();i++)
		{
			JSONObject fItem = aArray.getJSONObject(i);
			if (fItem==null||fItem.isEmpty())
			{
				aList.add(null);
			}
			else
			{
				RedisClientInfo fItemObj = new RedisClientInfo();
				fItemObj.importFromJSon(fItem);
				aList.add(fItemObj);
			}
		}
	}

	public final String toJSONString()
	{
		return JSONUtils.getJSonString(this);
	}
	
	/**
	 * For example, id a1 as master gives "id=a1,isMaster=true"; the notify URL and time are left
	 * out.
	 */
	public final String toRunInfo()
	{
		StringBuilder fb = new StringBuilder();
		fb.append("id="+fId);
		fb.append(",isMaster="+fMaster);
		return fb.toString();
	}
}
