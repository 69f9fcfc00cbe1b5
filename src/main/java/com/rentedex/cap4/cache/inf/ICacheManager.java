/*
 * String-keyed cache contract for ICacheObj values, set up with a ConfigItem by init and torn down
 * by unInit. Reads take an extra parameter of type C, the same type the attached
 * ICacheObjectLoader's loadObject accepts, and the cached class can be configured.
 */
package com.rentedex.cap4.cache.inf;

import com.rentedex.cap4.cache.ConfigItem;
import com.rentedex.cap4.cache.SynchronizeSignInfo;

import java.util.List;

public interface ICacheManager<T extends ICacheObj, C extends Object> {

    void init(ConfigItem configItem) throws Exception;

    void unInit() throws Exception;

    T getFromCache(String key, C param);

    void put2Cache(String key, T value);

    void remove(String key);

    boolean containsKey(String key);

    boolean containsValue(Object value);

    void synchronizeSigns(List<SynchronizeSignInfo> lssi);

    ICacheObjectLoader<T, C> getObjectLoader();

    void setObjectLoader(ICacheObjectLoader<T, C> objectLoader);

    Class<T> getCacheObjectClass();

    void setCacheObjectClass(Class<T> cacheObjectClass);
}
