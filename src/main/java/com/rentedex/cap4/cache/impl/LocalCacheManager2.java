/*
 * Keeps loaded objects in a read-write-locked map bounded by the configured maximum size, and on a
 * miss runs the configured loader so that concurrent callers for one key share one load.
 * getFromCache reads the map first. On a miss, loadObject1 gets a per-key record from fLockHash
 * and synchronizes on it. There it either returns what another thread just loaded or calls the
 * loader, then stores the object in the map without overwriting. fCallCount counts loads in
 * progress, and when it drops to zero the per-key records are discarded. init must run before any
 * other call because it creates the map, lock table and counter.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.CacheEngine;
import com.rentedex.cap4.cache.ConfigItem;
import com.rentedex.cap4.cache.SynchronizeSignInfo;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

import org.apache.commons.logging.Log;
import org.songjian.utils.LRUMap_ReadWriteLock;
import org.songjian.utils.NotFoundObj;
import org.songjian.utils.StringUtils;

/**
 * 带锁的本地共享缓存数据访问器。在高并发的情况下读取数据会带来阻塞
 */
public class LocalCacheManager2<T extends ICacheObj, C> extends AbsCacheManager<T, C>
{
    private static final Log LOGGER = CtpLogFactory.getLog(LocalCacheManager2.class);
    
    /**
     * Size comes from the local cache configuration in init; null objects are never stored, so a
     * missing key is reported only through the per-key records.
     */
    private LRUMap_ReadWriteLock<String, T> fCacheMap;
    /**
     * Per-key coordination table: a key maps to itself as a placeholder while its record is being
     * created, then to the record (LockInfo in loadObject1, AtomicReference in loadObject).
     */
    private ConcurrentHashMap<String, Object> fLockHash;
    /**
     * Number of load calls currently inside loadObject/loadObject1; the lock table is cleared when
     * it returns to zero.
     */
    private AtomicInteger fCallCount;
    
    
    /**
     * Per-key load record shared by threads missing the same key; fData holds the loaded object or
     * the not-found marker, and fLockTime marks the last successful load.
     */
    private class LockInfo
    {
        /**
         * 构造。
         */
        public LockInfo()
        {
            
        }
        
        /**
         * 最后加载时间
         */
        private volatile long fLockTime = System.currentTimeMillis();
        /**
         * 缓存数据
         */
        private AtomicReference<Object> fData = new AtomicReference<>();
    }
    
    /**
     * 关键字不存在时放入缓存，已存在时返回已有对象
     * @param aKey 关键字
     * @param aData 数据
     * @return 已存在的缓存对象或空
     */
    private T LRUMap_putIfAbsent(String aKey, T aData)
    {
        // The write lock makes the containment check and the put one step against other writers,
        // so an object placed by a concurrent load is kept rather than replaced.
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
    
    /**
     * 根据关键字从缓存中获得对象
     * @param aKey 关键字
     * @return 缓存对象
     */
    @Override
    public T getFromCache(String aKey, C aContext)
    {
        // Clears the debug state so that the first setDebugStateIfNull call on this path records
        // how the lookup was served.
        CacheEngine.setDebugState(null);
        T result = fCacheMap.get(aKey);
        if (result != null)
        {//缓存已经存在
            CacheEngine.setDebugStateIfNull("from local cache");
            return result;
        }
        // A miss goes to the loader; the result is null when no loader is configured or the loader
        // finds nothing.
        result = loadObject1(aKey, aContext);
        return result;
    }
    
    /**
     * 取得锁居住信息
     * @param aKey 
     * @return 锁居住信息
     */
    private final AtomicReference<Object> getLockInfo(String aKey)
    {
        AtomicReference<Object> result = null;
        Object fLockObj = null;
        do
        {
            // putIfAbsent with the key as value claims the slot; the winning thread replaces that
            // placeholder with the real record, while other threads see the string and retry until
            // the record appears.
            fLockObj = fLockHash.putIfAbsent(aKey, aKey);
            if (fLockObj == null)
            {//锁还没有被人占用
                fLockObj = aKey;
                result = new AtomicReference<Object>();
                fLockHash.put(aKey, result);
                break;
            }
            else if (fLockObj instanceof AtomicReference)
            {//锁已经被别的线程创建
                result = (AtomicReference<Object>)fLockObj;
                break;
            }
        }
        while (result == null);
        return result;
    }

    /**
     * 尝试对象加载器加载对象
     * @param aKey 关键字
     * @param aContext 上下文
     * @return 缓存对象
     */
    private T loadObject(String aKey, C aContext)
    {
        if (fObjectLoader == null)
        {
            return null;
        }
        AtomicReference<Object>  fLockInfo = getLockInfo(aKey);
        T result = null;
        fCallCount.incrementAndGet();
        try
        {
            synchronized (fLockInfo)
            {
                // A non-null value means a thread that held this record earlier already loaded the
                // key, so its result is reused without calling the loader again.
                if (fLockInfo.get() != null)
                {//已经被别的线程加载了
                    CacheEngine.setDebugStateIfNull("from local cache on loaded");
                    if (NotFoundObj.isNotFoundObj(fLockInfo.get()))
                    {
                        return null;
                    }
                    return  (T)fLockInfo.get();
                }
                result = fObjectLoader.loadObject(aKey, aContext);
                CacheEngine.setDebugStateIfNull("local loaded");
                if (result == null)
                {
                    fLockInfo.set(NotFoundObj.getNotFound());
                }
                else
                {
                    fLockInfo.set(result);
                }
            }
            if (result != null)
            {
                LRUMap_putIfAbsent(aKey, result);
            }
            return result;
        }
        finally
        {
            // Once no load is in progress the table is emptied, so the next miss creates a fresh
            // record and calls the loader again instead of reusing an old result or not-found
            // marker.
            if (fCallCount.decrementAndGet() == 0)
            {
                fLockHash.clear();
            }
        }
    }

    
    /**
     * 向缓存中放入指定对象
     * @param aKey 关键字
     * @param aDataObject 对象
     */
    @Override
    public void put2Cache(String aKey, T aDataObject)
    {
        // A null object is ignored rather than removing the existing entry.
        if (aDataObject == null)
        {
            return;
        }
        fCacheMap.put(aKey, aDataObject);
    }
    
    /**
     * 移除指定关键字的数据
     * @param key 关键字
     */
    @Override
    public void remove(String key)
    {
        fCacheMap.remove(key);
    }

    /**
     * 检查指定的关键字数据是否存在
     * @param key 关键字
     * @return 查询结果
     */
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
        // Holding the write lock keeps readers and writers out while the sync information is
        // applied to the map.
        fCacheMap.getWriteLock().lock();
        try
        {
            CacheManagerUtils.synchronizeSigns(aList, fCacheMap);
        }
        finally
        {
            fCacheMap.getWriteLock().unlock();
        }
    }

    /**
     * 初始化缓存控制器。
     * @param aConfigItem 缓存配置项
     */
    @Override
    public void init(ConfigItem aConfigItem) throws Exception
    {
        // Each init replaces the map, the lock table and the counter; the loader is created from
        // its class name only when that name is not blank, otherwise every miss returns null.
        fCacheMap = new LRUMap_ReadWriteLock<String, T>(aConfigItem.getLocalCacheInfo().getMaxSize());
        fLockHash = new ConcurrentHashMap<String, Object>();
        fCallCount = new AtomicInteger();
        //-加载器初始化
        String fLoaderClassName = aConfigItem.getLocalCacheInfo().getObjectLoaderName();
        fObjectLoader = null;
        if (StringUtils.isNoBlank(fLoaderClassName))
        {
            fObjectLoader = (ICacheObjectLoader<T,C>)CacheManagerUtils.newClassNameObj(fLoaderClassName, 
                    ICacheObjectLoader.class);
        }
    }
    
    /**
     * 取得锁居住信息
     * @param aKey 
     * @return 锁居住信息
     */
    private final LockInfo getLockInfo1(String aKey)
    {
        LockInfo result = null;
        Object fLockObj = null;
        do
        {
            // Same claiming scheme as getLockInfo, but while another thread's placeholder is
            // present it polls every 10 ms; an interrupt is logged and polling continues.
            fLockObj = fLockHash.putIfAbsent(aKey, aKey);
            if (fLockObj == null)
            {//锁还没有被人占用
                fLockObj = aKey;
                result = new LockInfo();
                fLockHash.put(aKey, result);
                break;
            }
            else if (fLockObj instanceof LocalCacheManager2.LockInfo)
            {//锁已经被别的线程创建
                result = (LockInfo)fLockObj;
                break;
            }
            try
            {
                TimeUnit.MILLISECONDS.sleep(10);
            }
            catch (InterruptedException e)
            {
                LOGGER.error(e.getMessage(), e);
            }
        }
        while (result == null);
        return result;
    }

    /**
     * 尝试对象加载器加载对象
     * @param aKey 关键字
     * @param aContext 上下文
     * @return 缓存对象
     */
    private T loadObject1(String aKey, C aContext)
    {
        if (fObjectLoader == null)
        {
            return null;
        }
        LockInfo  fLockInfo = getLockInfo1(aKey);
        T result = null;
        fCallCount.incrementAndGet();
        try
        {
            synchronized (fLockInfo)
            {
                // A record that already holds data is reused unless testOutTime, applied to its
                // load time with a 4000 ms limit, reports it stale; a stale record falls through
                // to a fresh load.
                if (fLockInfo.fData.get() != null)
                {//已经被别的线程加载了
                    if (CacheManagerUtils.testOutTime(fLockInfo.fLockTime, System.currentTimeMillis(), 4000))
                    {
                        CacheEngine.setDebugStateIfNull("from local cache reloaded");
                    }
                    else
                    {
                        CacheEngine.setDebugStateIfNull("from local cache on loaded");
                        // The not-found marker lets waiting threads share a miss and return null
                        // without calling the loader.
                        if (NotFoundObj.isNotFoundObj(fLockInfo.fData.get()))
                        {
                            return null;
                        }
                        return  (T)fLockInfo.fData.get();
                    }
                }
                result = fObjectLoader.loadObject(aKey, aContext);
                CacheEngine.setDebugStateIfNull("local loaded");
                if (result == null)
                {
                    // A miss stores the marker but leaves fLockTime unchanged, so staleness is
                    // still measured from record creation or the last successful load.
                    fLockInfo.fData.set(NotFoundObj.getNotFound());
                }
                else
                {
                    fLockInfo.fData.set(result);
                    fLockInfo.fLockTime = System.currentTimeMillis();
                }
            }
            if (result != null)
            {
                // The map insert happens after leaving the record's monitor; if another thread put
                // the key meanwhile, its entry stays and this call still returns its own loaded
                // object.
                LRUMap_putIfAbsent(aKey, result);
            }
            return result;
        }
        finally
        {
            if (fCallCount.decrementAndGet() == 0)
            {
                fLockHash.clear();
            }
        }
    }
    

    /**
     * 撤消初始化缓存控制器。
     */
    @Override
    public void unInit() throws Exception
    {
        // Clears cached data and load bookkeeping; the loader field is left as it is.
        fCacheMap.clear();
        fLockHash.clear();
        fCallCount.set(0);
    }

}
