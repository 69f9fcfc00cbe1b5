/*
 * Local cache that also records which keys belong to each Id2, so that every entry sharing an Id2
 * can be dropped together. While fDataAsync is set, lookups bypass the map and go straight to the
 * loader. Misses load through LoaderBlockedTools, and only objects it reports as loaded here are
 * stored, without overwriting. If they implement ICacheObjId2, their key is also added to that
 * Id2's item in fId2HashMap. On misses, Id2 items idle for more than fTTL seconds are swept
 * together with their keys. Most state changes push table sizes or the run state to the optional
 * monitor.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.CacheEngine;
import com.rentedex.cap4.cache.ConfigItem;
import com.rentedex.cap4.cache.SynchronizeSignInfo;
import com.rentedex.cap4.cache.impl.redisobj.CacheLogUtils;
import com.rentedex.cap4.cache.impl.redisobj.ConnectLogObj;
import com.rentedex.cap4.cache.impl.redisobj.RedisUtils;
import com.rentedex.cap4.cache.inf.ICacheManagerId2;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjId2;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import org.songjian.utils.ArrayUtils;
import org.songjian.utils.LRUMap_ReadWriteLock;
import org.songjian.utils.VarParam;
import org.songjian.utils.json.JSONObject;

/**
 * 实现多个对象的依存关系。
 * 当父对象删除后需要同步删除子对象。
 * 如果子对象是修改后不删除的，就应该在修改后将映射到同一id2的数据全部删除。
 */
public class LocalCacheManager_Id2<T extends ICacheObj, C> extends AbsCacheManager<T, C> implements ICacheManagerId2<T, C>
{
    //<None>-无上次数据
    //<DataAsync>-数据未与连接点同步
    //<Running>-正在运行
    //<Inited>-已启动
    //<Uninited>-已停止
    
    /**
     * 数据是否处于未同步状态，默认< false >。
     * 为true时不再使用本地缓存，直接由加载器加载。
     */
    private AtomicBoolean   fDataAsync;
    /**
     * 本地缓存对象加载阻塞工具。
     */
    private LoaderBlockedTools<T, C> fLoaderBlocked;
    /**
     * 数据存储对象。
     * LRU类型的缓存，最少最久没被使用的将被优先替换出。
     */
    private LRUMap_ReadWriteLock<String, T> fCacheMap;
    /**
     * 特殊内部类。管理记录Id2与Key的绑定关系表。这样就可以在修改Id2的时候进行对应数据的更新。
     */
    private Id2HashMap              fId2HashMap;
    /**
     * 缓存锁管理器。锁的Key为关键字。
     */
    private ConcurrentHashMap<String, Object> fLockHash;
    
    /**
     * 数据同步异常日志记录对象。
     */
    private CacheLogUtils fCacheLogUtils;
    /**
     * 缓存数据监视对象。
     */
    private ICacheMonitor fMonitor;

    /**
     * Id2映射表过期时间（秒），配置为负数时取3600。
     */
    private long fTTL;
    /**
     * 特殊内部类。管理记录Id2与Key的绑定关系表。
     */
    private class Id2HashMap_Item
    {
        /**
         * 最后更新时间。
         */
        private long fLastTime = System.currentTimeMillis();
        /**
         * 关键字列表。A key is listed once however often it is put again.
         */
        private LinkedHashSet<String> fList = new LinkedHashSet<>();
        
        /**
         * 新增一个关键字映射到这个Id2中。
         * @param aKey 关键字
         */
        private final void add(String aKey)
        {
            // LinkedHashSet is not thread-safe, so every access to fList uses this set as the
            // lock; a key added twice stays listed once.
            synchronized (fList)
            {
                fList.add(aKey);
            }
            fLastTime = System.currentTimeMillis();
        }
        
        /**
         * Called on cache hits so that an Id2 whose data is still being read is not expired by the
         * sweep.
         */
        private final void updateTime()
        {
            fLastTime = System.currentTimeMillis();
        }

        /**
         * 取得关键子列表数组并清空。
         * @return 关键字列表数组
         */
        private final String[] exportArrayAndClear()
        {
            String[] result;
            // The copy and the clear happen under one lock, so a key added concurrently is either
            // in the returned array or still in the list afterwards.
            synchronized (fList)
            {
                result = fList.toArray(new String[fList.size()]);
                fList.clear();
            }
            return result;
        }
        
        /**
         * 清除Id2对应关键字缓存数据。
         * @param aNow 当前时间
         */
        private final void clearId2Data(long aNow)
        {
            // Entries are removed only after the item has been idle for longer than fTTL seconds.
            // Then the keys and the item itself are dropped from the map.
            if(!outOfTime(fLastTime, aNow, fTTL)) return;
            // Keys are removed from the cache and the item is taken out of the Id2 table under the
            // list lock, so an add racing with this sweep waits and then notices that its item is
            // gone.
            synchronized (fList)
            {
                for(String fKey : fList)
                {
                    fCacheMap.remove(fKey);
                }
                fList.clear();
                fId2HashMap.fMap.values().remove(this);
            }
        }
    }
    /**
     * 特殊内部类。管理记录Id2与Key的绑定关系表。
     */
    private class Id2HashMap
    {
        /**
         * 最后一次清除时间。
         */
        private long fClearTime;
        /**
         * 并发集合。Key为Id2。
         */
        private ConcurrentHashMap<String, Id2HashMap_Item> fMap = new ConcurrentHashMap<>();
        /**
         * fClearTime starts at construction, so no sweep runs during the first fTTL seconds.
         */
        private Id2HashMap()
        {
            fClearTime = System.currentTimeMillis();
        }
        /**
         * 由Id2得到Id2HashMap_Item。
         * @param aKey Id2
         * @return Id2HashMap_Item对象
         */
        private final Id2HashMap_Item get(String aKey)
        {
            Id2HashMap_Item fItem = fMap.get(aKey);
            return fItem;
        }
        
        
        /**
         * 放入关键字与对应Id2关联。
         * @param aId2 Id2
         * @param aKey 关键字
         * @param aValue 对应Id2的映射项，为空时新建
         */
        private final void putKeyToId2(String aId2, String aKey, Id2HashMap_Item aValue)
        {
            // With no item given, a new one is offered through putIfAbsent, so concurrent callers
            // for the same Id2 end up using the same item.
            if (aValue == null)
            {
                Id2HashMap_Item fItem = new Id2HashMap_Item();
                Id2HashMap_Item fTemp = fMap.putIfAbsent(aId2, fItem);
                if (fTemp != null)
                {
                    aValue = fTemp;
                }
                else
                {
                    aValue = fItem;
                }
            }
            aValue.add(aKey);
            // An item dropped by the expiry sweep meanwhile no longer maps the key, so it goes into
            // the Id2's current item.
            if (fMap.get(aId2) != aValue)
            {
                // Recursing with null forces a fresh lookup or creation. For example, if the sweep
                // drops the item between lookup and add, the key lands in the dropped item, and
                // the retry places it in the Id2's new item.
                putKeyToId2(aId2, aKey, null);
            }
        }
        /**
         * 表长度
         * @return 表长度
         */
        private final int size()
        {
            return fMap.size();
        }
        /**
         * 清除所有数据。
         */
        private final void clear()
        {
            // Resetting fClearTime here also delays the next sweep by fTTL seconds.
            fClearTime = System.currentTimeMillis();
            fMap.clear();
        }
        
        /**
         * 如果指定对象是Id2对应item，就更新上次更新时间。
         * @param aObj 指定对象
         */
        private final void updataId2Time(ICacheObj aObj)
        {
            // Objects without an Id2 are skipped; if the Id2 has no item, for example after
            // expiry, none is created here.
            if(!(aObj instanceof ICacheObjId2)) return;
            ICacheObjId2 fId2Item = (ICacheObjId2)aObj;
            Id2HashMap_Item fItem = fMap.get(fId2Item.getId2());
            if(fItem == null) return;
            fItem.updateTime();
        }
        
        /**
         * 清除过期映射表。
         */
        private final void clearByTime()
        {
            long fNow = System.currentTimeMillis();
            // fClearTime is only set by the constructor and clear(), so once fTTL seconds have
            // passed since then, every miss runs this sweep; each item then checks its own idle
            // time.
            if(!outOfTime(fClearTime, fNow, fTTL)) return;
            ArrayList<Id2HashMap_Item> fId2List = new ArrayList<>(fMap.size());
            for(Id2HashMap_Item fItem : fMap.values())
            {
                if(fItem == null) continue;
                fId2List.add(fItem);
            }
            for(Id2HashMap_Item fItem : fId2List)
            {
                fItem.clearId2Data(fNow);
            }
        }
    }

    /**
     * Compares elapsed milliseconds with the TTL given in seconds, strictly. Example: TTL 3600,
     * old 1000, now 3601001 gives 3600000, not greater, so false; one millisecond later gives
     * true. A zero old time never expires.
     */
    private static final boolean outOfTime(long aOldTime, long aNow, long aTTL)
    {
        if(aOldTime == 0) return false;
        long fTemp = aNow - aOldTime;
        return fTemp > aTTL * 1000;
    }

    /**
     * 构造。
     */
    public LocalCacheManager_Id2(CacheLogUtils aCacheLogUtils, ICacheMonitor aMonitor)
    {
        // The no-arg constructor runs first, so its "none" event is sent before fMonitor is
        // assigned here.
        this();
        fCacheLogUtils = aCacheLogUtils;
        fMonitor = aMonitor;
    }
    
    /**
     * 构造。
     */
    public LocalCacheManager_Id2()
    {
        RedisUtils.notifyEvent(fMonitor, ICacheMonitor.C_iEvent_RunState, "none");
        fLoaderBlocked = new LoaderBlockedTools<>();
        // Default capacity until init replaces the map with one sized from the configuration.
        fCacheMap = new LRUMap_ReadWriteLock<String, T>(100000);
        fId2HashMap = new Id2HashMap();
        fObjectLoader = null;
        fDataAsync = new AtomicBoolean(false);
    }
    
    /**
     * 插入缓存对象操作不进行覆盖操作。
     * 如果已经存在缓存对象，返回已存在缓存对象。
     * @param aKey 缓存关键字
     * @param aData 缓存对象
     * @return 已存在缓存对象或空
     */
    private T LRUMap_putIfAbsent(String aKey, T aData)
    {
        Lock fLock = fCacheMap.getWriteLock();
        fLock.lock();
        try
        {
            if(fCacheMap.containsKey(aKey))
            {//已经被别的线程放入了
                return fCacheMap.get(aKey);
            }
            fCacheMap.put(aKey, aData);
            return null;
        }
        finally
        {
            fLock.unlock();
        }
    }

    @Override
    public T getFromCache(String aKey, C aContext)
    {
        CacheEngine.setDebugState(null);
        // The flag is checked both before and after the read, so a switch to the unsynchronized
        // state during the read still returns the direct load instead of the cached entry.
        if(fDataAsync.get()) return dirctloadObject(fLoaderBlocked, aKey, aContext);
        T result = fCacheMap.get(aKey);
        if(fDataAsync.get()) return dirctloadObject(fLoaderBlocked, aKey, aContext);
        if (result != null)
        {//缓存已经存在
            CacheEngine.setDebugStateIfNull("from local cache");
            // A hit refreshes its Id2's idle time so the sweep keeps it.
            fId2HashMap.updataId2Time(result);
            return result;
        }
        // Expired Id2 data is swept only on the miss path, before loading.
        fId2HashMap.clearByTime();
        result = loadObject(aKey, aContext);
        RedisUtils.notifyEvent(fMonitor, ICacheMonitor.C_iEvent_RunState, "running");
        return result;
    }

    /**
     * 执行向缓存放入数据。
     * @param aKey 缓存Key
     * @param aDataObject 存入对象
     */
    private final void doPutToCache(String aKey, T aDataObject)
    {
        // Stores without overwriting, so an existing entry is kept, but the key is still
        // registered under the object's Id2.
        if(aDataObject == null) return;
        LRUMap_putIfAbsent(aKey, aDataObject);
        if(aDataObject instanceof ICacheObjId2)
        {
            ICacheObjId2 fItem = (ICacheObjId2)aDataObject;
            Id2HashMap_Item fList = fId2HashMap.get(fItem.getId2());
            // The existing item, or null, is passed; putKeyToId2 creates the item when it is
            // missing.
            fId2HashMap.putKeyToId2(fItem.getId2(), aKey, fList);
        }
        putRunInfo();
    }
    
    /**
     * 向监控程序推送当前表长度信息。
     */
    private final void putRunInfo()
    {
        JSONObject fRuninfoObj = new JSONObject();
        // form_count is the number of Id2 items, data_count the number of cached entries.
        fRuninfoObj.put("form_count", fId2HashMap.size());
        fRuninfoObj.put("data_count", fCacheMap.size());
        RedisUtils.notifyEvent(fMonitor, ICacheMonitor.C_iEvent_runInfo, fRuninfoObj.toJSONString());
    }
    
    /**
     * 尝试对象加载器加载对象。
     * @param aKey 关键字
     * @param aContext 上下文
     * @return 缓存对象
     */
    private final T loadObject(String aKey, C aContext)
    {
        VarParam<T> fLoadData = new VarParam<T>();
        int fFrom = fLoaderBlocked.loadObject(aKey, aContext, fLoadData);
        T result = fLoadData.fValue;
        if (result == null)
        {
            return null;
        }
        // Only a result with fFrom 0 is stored and registered; results with any other value are
        // returned without being stored here.
        if(fFrom == 0)
        {//说明加载器是由本机进行的加载。
            doPutToCache(aKey, result);
        }
        return result;
    }

    @Override
    public void put2Cache(String aKey, T aDataObject)
    {
        doPutToCache(aKey, aDataObject);
    }
    /**
     * 移除指定关键字的数据。
     * @param key 关键字
     */
    @Override
    public void remove(String key)
    {
        // The key remains listed under its Id2 item; a later removeAllId2Keys just removes an
        // absent key.
        fCacheMap.remove(key);
        putRunInfo();
    }

    @Override
    public boolean containsKey(String key)
    {
        return fCacheMap.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value)
    {
        return fCacheMap.containsValue(value);
    }

    /**
     * 同步缓存中的数据。
     * @param aList 同步信息列表
     */
    @Override
    public void synchronizeSigns(List<SynchronizeSignInfo> aList)
    {
        fCacheMap.getWriteLock().lock();
        try
        {
            // Applied under the write lock; the Id2 table is not changed by the sync.
            CacheManagerUtils.synchronizeSigns(aList, fCacheMap);
        }
        finally
        {
            fCacheMap.getWriteLock().unlock();
        }
        putRunInfo();
    }

    /**
     * 初始化缓存控制器。
     * @param aConfigItem 缓存配置项
     */
    @Override
    public void init(ConfigItem aConfigItem) throws Exception
    {
        fCacheMap = new LRUMap_ReadWriteLock<String, T>(aConfigItem.getLocalCacheInfo().getMaxSize());
        fLockHash = new ConcurrentHashMap<String, Object>();
        // If no loader is configured, fObjectLoader becomes null, but fLoaderBlocked keeps any
        // loader set earlier through setObjectLoader.
        fObjectLoader = CacheManagerUtils.newLocalObjectLoader(aConfigItem, ICacheObjectLoader.class);
        if (fObjectLoader != null)
        {
            fLoaderBlocked.setObjectLoader(fObjectLoader);
        }
        if(fCacheLogUtils == null)
        {//未通过构造传入时自行创建。
            fCacheLogUtils = new CacheLogUtils();
            fCacheLogUtils.init();
        }
        fTTL = aConfigItem.getRemoteCacheInfo().getTTL();
        // Only negative values are replaced; a TTL of 0 makes an Id2 item expire after any idle
        // time over 0 ms.
        if(fTTL < 0) fTTL = 3600L;
        JSONObject fConfigObj = new JSONObject();
        fConfigObj.put("max_size", aConfigItem.getLocalCacheInfo().getMaxSize());
        fConfigObj.put("ttl", fTTL);
        fConfigObj.put("logfile", CacheLogUtils.makeSaveFile());
        RedisUtils.notifyEvent(fMonitor, ICacheMonitor.C_iEvent_Config, fConfigObj.toJSONString());
        RedisUtils.notifyEvent(fMonitor, ICacheMonitor.C_iEvent_RunState, "inited");
    }

    /**
     * 撤消初始化缓存控制器。
     */
    @Override
    public void unInit() throws Exception
    {
        fCacheMap.clear();
        fLockHash.clear();
        fId2HashMap.clear();
        // fDataAsync is not reset here, so a cache in the unsynchronized state keeps bypassing the
        // map after restart.
        RedisUtils.notifyEvent(fMonitor, ICacheMonitor.C_iEvent_RunState, "uninited");
    }
    
    /**
     * 指定缓存对象加载器。
     * @param aObjectLoader 缓存对象加载器
     */
    @Override
    public final void setObjectLoader(ICacheObjectLoader<T, C> aObjectLoader)
    {
        // Both holders are updated, so the blocking loader and getObjectLoader report the same
        // loader.
        fLoaderBlocked.setObjectLoader(aObjectLoader);
        fObjectLoader = aObjectLoader;
    }

    @Override
    public void removeAllId2Keys(String aId2)
    {
        Id2HashMap_Item fItem = fId2HashMap.get(aId2);
        if(fItem == null) return;
        // The item is emptied but stays in the table, so later keys for this Id2 join the same
        // item.
        String[] fArray = fItem.exportArrayAndClear();
        if(ArrayUtils.isBlankArray(fArray))
        {
            return;
        }
        for(String fId : fArray)
        {
            fCacheMap.remove(fId);
        }
        putRunInfo();
    }

    @Override
    public void postDataAsync(Exception aPos)
    {
        // The flag is set even when SQLite is unavailable, so lookups start bypassing the map
        // either way; nothing shown here clears it again.
        boolean fOldState = fDataAsync.getAndSet(true);//获得old状态
        if(!CacheLogUtils.isSQLiteOK()) return;
        //-记录异常到日志和SQLite。
        ConnectLogObj fConnectLogObj = new ConnectLogObj();
        fConnectLogObj.setConnectid("loacal");//-如果是本地缓存，就直接取固定值。
        fConnectLogObj.setTime(System.currentTimeMillis());
        fConnectLogObj.setState("dataasync");
        fConnectLogObj.setEx(aPos);
        fConnectLogObj.setConfigObj(null);
        if(fOldState)
        {//如果原来已经是fDataAsync状态，只存入数据对象
            fCacheLogUtils.saveDataAsyncObj(fConnectLogObj);
        }
        else
        {
            RedisUtils.notifyEvent(fMonitor, ICacheMonitor.C_iEvent_DataAsync, "DataAsync");
            fCacheLogUtils.saveLogAndDataAsyncObj(fConnectLogObj);
        }
    }
}
