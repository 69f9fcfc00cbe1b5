/*
 * Adapts a cache manager to the object-loader interface so that it can act as another cache's
 * loader: loads go to the held manager's getFromCache, and conversion calls go to that manager's
 * own loader. fManager starts null, so setManager must be called before any other method.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.inf.ICacheManager;
import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

/**
 * 缓存对象加载器代理。在执行处理时这里会自动调用持有的缓存管理器的方法。
 */
public class ObjectLoaerBridgeManager<T extends ICacheObj, C> implements ICacheObjectLoader<T,C>
{
    /**
     * 持有的缓存管理器
     */
    private ICacheManager<T, C> fManager = null;
    
    /**
     * 供外部设置持有的缓存管理器
     * @param aManager 缓存管理器
     */
    public final void setManager(ICacheManager<T, C> aManager)
    {
        fManager = aManager;
    }
    
    /**
     * 代理到缓存管理器中调用getFromCache。
     * @param aKey 缓存对象关键字
     * @param aContext 上下文对象
     * @return 缓存对象。
     */
    @Override
    public T loadObject(String aKey, C aContext)
    {
        // A load here becomes a full cache lookup on the held manager, using its cache first and
        // falling back to its loader on a miss.
        return fManager.getFromCache(aKey, aContext);
    }
    
    @Override
    public byte[] object2Bytes(T aObject)
    {
        // The manager's loader is fetched on every call, so replacing that loader takes effect
        // immediately for all four conversions.
        return fManager.getObjectLoader().object2Bytes(aObject);
    }
    
    @Override
    public T bytes2Object(byte[] aBytes)
    {
        return fManager.getObjectLoader().bytes2Object(aBytes);
    }

    @Override
    public String object2JsonStr(T aObject)
    {
        return fManager.getObjectLoader().object2JsonStr(aObject);
    }

    @Override
    public T jsonStr2Object(String jsonStr)
    {
        return fManager.getObjectLoader().jsonStr2Object(jsonStr);
    }

}
