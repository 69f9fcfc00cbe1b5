/*
 * Buffers connection log records and data-async error records in memory, and a background task
 * writes them in batches to a local SQLite file. Callers queue records with saveConnectLogObj,
 * saveDataAsyncObj or saveLogAndDataAsyncObj, which append to the task's two lists and wake the
 * shared executor. The task's run copies and resets the lists under their locks, then passes the
 * copies to doSaveLog. doSaveLog calls init, which creates that day's tables and reloads the known
 * data-async keys when the local day has changed, and then inserts both batches in one
 * transaction. fDataAsyncMap is shared by the loader and the queueing path, and it skips error
 * texts already seen.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import com.rentedex.ctp.common.log.CtpLogFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.SocketException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.songjian.utils.ArrayListEx;
import org.songjian.utils.BackgroundExecutor;
import org.songjian.utils.sql.SQLUtils;

public class CacheLogUtils
{
    private static final Log          LOGGER                         = CtpLogFactory.getLog(CacheLogUtils.class);
    
    /**
     * Static, but set by the instance initializer below each time an instance is built, so it
     * stays false until the first construction.
     */
    private static boolean            fSqliteOK;
    
    /**
     * Null until the first init call; saveLogs formats it into the connectlog table name.
     */
    private volatile String           fCurrentTimeStr;
    /**
     * Starts at 0, so the first init call creates tables.
     */
    private volatile long             fLastTableTime;
    /**
     * Milliseconds in one day: 24 * 60 * 60 * 1000 = 86400000.
     */
    private static final long         C_lMod_Day                     = 86400000L;
    private static SimpleDateFormat   fTableNameformat               = new SimpleDateFormat("yyyy_MM_dd");
    
    /**
     * The constructor registers the save task here, and the save methods wake it through
     * notifyInactiveWait.
     */
    private BackgroundExecutor        fBackgroundExecutor            = BackgroundExecutor.getBackgroundExecutor();
    
    /**
     * 保存数据异步的错误记录,防止数据过大时一直不停的保存
     */
    private ConcurrentHashMap<String, Integer> fDataAsyncMap            = new ConcurrentHashMap<String, Integer>();
    
    /**
     * sid is read as column 1 and pos as column 2, and pos becomes the map key.
     */
    private static final String       C_sSQL_SelectDataAsync         = "select sid,pos from dataasync";
    
    /** 按时间段创建日志表 */
    private void testAndCreateLogTableName() throws Exception
    {
        // Creates the date-suffixed tables and stores the suffix that saveLogs uses to name its
        // target table. The suffix is year, month and day joined by underscores.
        // Days are counted in local time, as the suffix is, and a day counts as done only once
        // its tables are made.
        Date fNow = new Date();
        // Adding the zone offset moves the count to local days. Example at UTC+8 (28800000 ms):
        // 20:00 UTC on day 10 is 10*86400000+72000000, and the shifted value 11*86400000+14400000
        // falls in day 11.
        long ftemp = (fNow.getTime() + TimeZone.getDefault().getOffset(fNow.getTime()))/C_lMod_Day;
        if (ftemp == fLastTableTime)
        {
            return;
        }
        fCurrentTimeStr = fTableNameformat.format(fNow);
        createSaveTables(fCurrentTimeStr);
        fLastTableTime = ftemp;
    }
    
    /**
     * load error table
     */
    private final void loadDataAsyncMap(Connection aCon) throws Exception
    {
        
        
        PreparedStatement fPs = null;
        ResultSet fRs = null;
        fPs = aCon.prepareStatement(C_sSQL_SelectDataAsync);
        try
        {
            // fRs stays null if this throws, which is why the finally block checks it before
            // closing.
            fRs = SQLUtils.queryPs(fPs);
            while (fRs.next())
            {
                int fIndex = 1;
                Integer fSid = fRs.getInt(fIndex);
                fIndex++;
                // Trimmed to match the trimmed keys that addDataAsyncToList builds.
                String fKey = fRs.getString(fIndex).trim();
                // Rows with the same pos overwrite each other, so the last sid read wins.
                fDataAsyncMap.put(fKey, fSid);
            }
        }
        finally
        {
            
            if (fRs != null)
            {
                fRs.close();
            }
            if (fPs != null)
            {
                fPs.close();
            }
        }
    }
    
    public static boolean isSQLiteOK()
    {
        return fSqliteOK;
    }
    
    {
        
        // Loads the SQLite JDBC driver class so DriverManager can resolve jdbc:sqlite URLs. A
        // failure is logged rather than thrown, so construction goes on. This block runs before
        // the constructor body.
        try
        {
            Class.forName("org.sqlite.JDBC"); //$NON-NLS-1$
            fSqliteOK = true;
        }
        catch (Exception ex)
        {
            fSqliteOK = false;
            LOGGER.error(ex.getMessage(), ex);
        }
        
    }
    
    /**
     * The task is an inner class, so it uses this instance's fDataAsyncMap and doSaveLog.
     * fSaveTask must be set before any save method is called.
     */
    public CacheLogUtils()
    {
        fSaveTask = new prvSaveTask();
        fBackgroundExecutor.addTask(fSaveTask);
    }
    
    public void init() throws Exception
    {
        // Runs before the fInited check, so every call, including each one from doSaveLog, can
        // roll the tables over to a new day.
        testAndCreateLogTableName();
        if (fInited)
        {
            return;
        }
        fInited = true;
    }
    
    private volatile boolean fInited;
    
    /** save file name */
    private static final String C_sFileName_CacheInfo                 = "capcache/cacheinfo.db";
    
    /**
     * Runs both resource scripts and the key load in one transaction. On failure it rolls back and
     * rethrows. In both outcomes it restores autocommit and closes the connection.
     */
    private final void createSaveTables(String aTimeStr) throws Exception
    {
        String fFileName = makeSaveFile();
        String fConUrl = "jdbc:sqlite:" + fFileName; //$NON-NLS-1$
        Connection fCon = DriverManager.getConnection(fConUrl);
        try
        {
            fCon.setAutoCommit(false);
            try
            {
                
                // The day suffix is passed as the format argument of this resource script.
                SQLUtils.execResourceSQLFmt(fCon, CacheLogUtils.class, "SQL_Createtables.properties", aTimeStr); //$NON-NLS-1$

                SQLUtils.execResourceSQLFmt(fCon, CacheLogUtils.class, "SQL_CreatetablesPos.properties"); //$NON-NLS-1$
                
                // Reads through the same uncommitted connection the scripts just used.
                loadDataAsyncMap(fCon);
                fCon.commit();
            }
            catch (Exception ex)
            {
                fCon.rollback();
                throw (ex);
            }
            finally
            {
                fCon.setAutoCommit(true);
            }
        }
        finally
        {
            fCon.close();
        }
        
    }
    
    /**
     * Builds the path <local save path>/monitor/capcache/cacheinfo.db and creates missing parent
     * directories, ignoring the mkdirs result. Every connection in this class opens this one file.
     */
    public final static String makeSaveFile() //$NON-NLS-1$
    {
        IV5Environment f5Environment = RedisUtils.getV5Environment();
        File result = new File(f5Environment.getLocalSavePath(), "monitor"); //$NON-NLS-1$
        result = new File(result, C_sFileName_CacheInfo);
        if (!result.getParentFile().exists())
        {
            result.getParentFile().mkdirs();
        }
        
        return result.getAbsolutePath();
    }
    
    /**
     * %s is replaced by fCurrentTimeStr in saveLogs.
     */
    private static final String       C_sSQL_InsertConnectLog        = "insert into connectlog_%s(connectid,dstate,dtime,ddata)  values(?,?,?,?)"; //$NON-NLS-1$
    /**
     * pos holds the exception text, which loadDataAsyncMap later reads back and trims into a map
     * key.
     */
    private static final String       C_sSQL_InsertDataAsync         = "insert into dataasync(dtime,pos)  values(?,?)"; //$NON-NLS-1$
                                                                   
    /**
     * Does nothing for a null or empty list. Each item binds its time and the text from getExStr.
     */
    private final void saveDataAsync(Connection fCon, List<ConnectLogObj> aList) throws Exception
    {
        if (aList == null || aList.size() <= 0)
        {
            return;
        }
        SQLUtils.doSQLListItem(aList, fCon, C_sSQL_InsertDataAsync, aList, new SQLUtils.ISQLTask<Object, ConnectLogObj>()
        {
            public void doTask(Object aContext, PreparedStatement aPs, ConnectLogObj aItem) throws Exception
            {
                int fIndex = 1;
                aPs.setString(fIndex, aItem.getTime());
                fIndex++;
                String fData = CacheLogUtils.this.getExStr(aItem.getEx());
                aPs.setString(fIndex, fData);
                fIndex++;
            }
        });
    }
    
    /** 保存错误的数据 */
    private final void saveLogs(Connection fCon, List<ConnectLogObj> aList) throws Exception
    {
        if (aList == null || aList.size() <= 0)
        {
            return;
        }
        // fCurrentTimeStr was set by the init call that doSaveLog makes first.
        String fSQL = String.format(C_sSQL_InsertConnectLog, fCurrentTimeStr);
        
        SQLUtils.doSQLListItem(aList, fCon, fSQL, aList, new SQLUtils.ISQLTask<Object, ConnectLogObj>()
        {
            public void doTask(Object aContext, PreparedStatement aPs, ConnectLogObj aItem) throws Exception
            {
                int fIndex = 1;
                aPs.setString(fIndex, aItem.getConnectid());
                fIndex++;
                aPs.setString(fIndex, aItem.getState());
                fIndex++;
                aPs.setString(fIndex, aItem.getTime());
                fIndex++;
                // ddata is an optional config line followed by the exception text, or by the data
                // text when there is no exception. Example: host h, port 6379, db 0 gives "
                // host=h,port=6379,db=0\r\n" before the rest. A null data string is appended as
                // "null".
                String fData = "";
                if (aItem.getConfigObj() != null)
                {
                    fData = String.format(" host=%s,port=%d,db=%d\r\n", aItem.getConfigObj().getHost(), aItem.getConfigObj().getPort(),
                            aItem.getConfigObj().getDatabase());
                }
                if (aItem.getEx() != null)
                {
                    fData += CacheLogUtils.this.getExStr(aItem.getEx());
                }
                else
                {
                    fData += aItem.getData();
                }
                
                aPs.setString(fIndex, fData);
                fIndex++;
            }
        });
    }
    
    /**
     * 关键连接错误，通过getCause递归找到
     */
    private static final SocketException getConnectException(Exception aEx)
    {
        // Follows getCause at most 10 times and returns the first SocketException found. It
        // returns null when the chain ends first or is longer than that. Example: a
        // SocketException wrapped twice is found on the third pass.
        Throwable fEx = aEx;
        for (int i = 0; i < 10; i++)
        {
            if (fEx == null)
            {
                return null;
            }
            if (fEx instanceof SocketException)
            {
                return ((SocketException)fEx);
            }
            fEx = fEx.getCause();
        }
        return null;
    }
    
    /**
     * When a SocketException is in the cause chain, only its message is returned. Otherwise the
     * full stack trace is returned, and a null aEx yields an empty string.
     */
    private final String getExStr(Exception aEx)
    {
        SocketException fSocketException = getConnectException(aEx);
        if (fSocketException != null)
        {
            return fSocketException.getMessage();
        }
        StringWriter fWriter = new StringWriter(1000);
        if (null != aEx)
        {
            aEx.printStackTrace(new PrintWriter(fWriter));
        }
        return fWriter.toString();
    }
    
    /**
     * Opens one connection per call. Both inserts commit together or roll back together, and the
     * exception is rethrown. Null lists are skipped by the helpers, but the file is still opened
     * and the day is still checked.
     */
    public final void doSaveLog(List<ConnectLogObj> aLogList, List<ConnectLogObj> aDataAsyncList) throws Exception
    {
        this.init();
        String fFileName = makeSaveFile();
        String fConUrl = "jdbc:sqlite:" + fFileName; //$NON-NLS-1$
        Connection fCon = DriverManager.getConnection(fConUrl);
        try
        {
            fCon.setAutoCommit(false);
            try
            {
                saveLogs(fCon, aLogList);
                saveDataAsync(fCon, aDataAsyncList);
                
                fCon.commit();
            }
            catch (Exception ex)
            {
                fCon.rollback();
                throw (ex);
            }
            finally
            {
                fCon.setAutoCommit(true);
            }
            
        }
        finally
        {
            fCon.close();
        }
    }
    
    /**
     * Holds the pending connect logs and data-async records, each list guarded by its own monitor.
     * The executor calls run to flush them and onEnd for a final flush.
     */
    private class prvSaveTask implements BackgroundExecutor.RunnableEnd
    {
        /**
         * 连接日志
         */
        private ArrayListEx<ConnectLogObj> fThreadList        = new ArrayListEx<ConnectLogObj>(50);
        
        /**
         * 处理数据异步
         */
        private ArrayListEx<ConnectLogObj> fDataAsyncList     = new ArrayListEx<ConnectLogObj>(50);
        
        /**
         * Locks the same list that doSave locks while it copies and resets.
         */
        private final void addToList(ConnectLogObj aObj)
        {
            synchronized (fThreadList)
            {
                fThreadList.add(aObj);
            }
        }
        
        /**
         * The key is the trimmed exception text. A key already present, whether loaded from the
         * database or queued earlier, drops the item and returns false. Otherwise the key is
         * recorded with 0 and the item is queued.
         */
        private final boolean addDataAsyncToList(ConnectLogObj aObj)
        {
            String fKey = getExStr(aObj.getEx());
            fKey = fKey.trim();
            if (fDataAsyncMap.containsKey(fKey))
            {
                return false;
            }
            fDataAsyncMap.put(fKey, 0);
            synchronized (fDataAsyncList)
            {
                fDataAsyncList.add(aObj);
            }
            
            return true;
        }
        
        public void run()
        {
            doSave();
        }
        
        /**
         * Each non-empty list is copied and renewed under its lock, so adders wait only for the
         * copy. The database write happens outside the locks.
         */
        private void doSave()
        {
            ArrayListEx<ConnectLogObj> fTemp_LogList = null;
            ArrayListEx<ConnectLogObj> fTemp_DataAsyn = null;
            
            synchronized (fThreadList)
            {
                if (fThreadList.size() > 0)
                {
                    // The copy is taken before reNew, so the queued items survive the reset.
                    fTemp_LogList = new ArrayListEx<ConnectLogObj>(fThreadList);
                    fThreadList.reNew(50);
                }
            }
            synchronized (fDataAsyncList)
            {
                if (fDataAsyncList.size() > 0)
                {
                    fTemp_DataAsyn = new ArrayListEx<ConnectLogObj>(fDataAsyncList);
                    fDataAsyncList.reNew(50);
                }
            }
            try
            {
                // A failure is only logged. The items were already taken from the lists, so that
                // batch is not written again.
                doSaveLog(fTemp_LogList, fTemp_DataAsyn);
            }
            catch (Exception ex)
            {
                
                LOGGER.error(ex.getMessage(), ex);
            }
        }
        
        /**
         * Writes straight from the live lists, then clears them even when the write failed.
         */
        public void onEnd()
        {
            try
            {
                doSaveLog(fThreadList, fDataAsyncList);
            }
            catch (Exception ex)
            {
                LOGGER.error(ex.getMessage(), ex);
            }
            fThreadList.clear();
            fDataAsyncList.clear();
        }
    }
    
    private prvSaveTask fSaveTask;
    
    /**
     * Returns after queueing; the write happens later on the executor's thread.
     */
    public final void saveConnectLogObj(ConnectLogObj aConnectLogObj)
    {
        fSaveTask.addToList(aConnectLogObj);
        fBackgroundExecutor.getWait().notifyInactiveWait();
    }
    
    public final void saveDataAsyncObj(ConnectLogObj aConnectLogObj)
    {
        // A duplicate error text is dropped without waking the executor.
        if (!fSaveTask.addDataAsyncToList(aConnectLogObj))
        {
            return;
        }
        fBackgroundExecutor.getWait().notifyInactiveWait();
    }
    
    /**
     * Wakes the executor even when the data-async part was a duplicate.
     */
    public final void saveLogAndDataAsyncObj(ConnectLogObj aConnectLogObj)
    {
        fSaveTask.addToList(aConnectLogObj);
        fSaveTask.addDataAsyncToList(aConnectLogObj);
        fBackgroundExecutor.getWait().notifyInactiveWait();
    }
}
