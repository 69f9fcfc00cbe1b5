/*
 * Holds one connection event for CacheLogUtils: connection id, state, time text, data text, Redis
 * config, cost and exception, with chaining setters for the string fields. Times are kept as text
 * in the year-month-day hour:minute:second millisecond pattern, and CacheLogUtils writes that text
 * unchanged into its dtime columns.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import org.apache.commons.lang3.time.FastDateFormat;

public class ConnectLogObj
{
    /**
     * FastDateFormat is thread-safe, so one static instance serves all calls. getInstance with a
     * pattern only uses the default time zone and locale.
     */
    private static FastDateFormat fDateformat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss SSS");
    
    public static final String      C_sValueName_Connectid = "connectid"; //$NON-NLS-1$
    public static final String      C_sValueName_State     = "state"; //$NON-NLS-1$
    public static final String      C_sValueName_Time      = "time"; //$NON-NLS-1$
    public static final String      C_sValueName_Data      = "data"; //$NON-NLS-1$
    private String                  fConnectid;
    private String                  fState;
    private String                  fTime;
    private String                  fData;
    private RedisConfigObj          fConfigObj;
    private long                    fCost;
    private Exception fEx;
    
    public long getCost()
    {
        return fCost;
    }
    
    public void setCost(long aCost)
    {
        fCost = aCost;
    }
    
    public String getConnectid()
    {
        return fConnectid;
    }
    
    public ConnectLogObj setConnectid(String aConnectid)
    {
        fConnectid = aConnectid;
        return this;
    }
    
    public String getState()
    {
        return fState;
    }
    
    public ConnectLogObj setState(String aState)
    {
        fState = aState;
        return this;
    }
    
    public String getTime()
    {
        return fTime;
    }
    
    public ConnectLogObj setTime(long aTime)
    {
        // Formats epoch milliseconds through the shared formatter.
        this.fTime = fDateformat.format(aTime);
        return this;
    }
    
    /**
     * Gives the same text as setTime(long) without needing an object.
     */
    public static String getTimeStr(long aTime)
    {
        return fDateformat.format(aTime);
    }
    
    /**
     * Stored as given, with no check against the pattern.
     */
    public ConnectLogObj setTime(String aTime)
    {
        fTime = aTime;
        return this;
    }
    
    public String getData()
    {
        return fData;
    }
    
    public ConnectLogObj setData(String aData)
    {
        fData = aData;
        return this;
    }
    
    public Exception getEx()
    {
        return fEx;
    }
    
    public void setEx(Exception aEx)
    {
        this.fEx = aEx;
    }
    
    /**
     * Leaves fCost and fEx set, so a reused object keeps its earlier exception.
     */
    public void clear()
    {
        fConnectid = null;
        fState = null;
        fTime = null;
        fData = null;
        fConfigObj = null;
    }
    
    public RedisConfigObj getConfigObj()
    {
        return fConfigObj;
    }
    
    public void setConfigObj(RedisConfigObj aConfigObj)
    {
        this.fConfigObj = aConfigObj;
    }
    
    
}
