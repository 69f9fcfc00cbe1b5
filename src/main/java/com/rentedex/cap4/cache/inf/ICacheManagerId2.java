/*
 * Extends the cache contract with bulk removal of keys by id2.
 */
package com.rentedex.cap4.cache.inf;

public interface ICacheManagerId2<T extends ICacheObj, C extends Object> extends ICacheManager<T, C> {
    void removeAllId2Keys(String id2);

    void postDataAsync(Exception e);
}
