/* Stand-in for the platform's per-owner cache access: only the members this module calls. */
package com.rentedex.ctp.common.cache;

public interface CacheAccessable {

    /** The owner's map of that name, made empty on first use. */
    <K, V> CacheMap<K, V> createMap(String name);
}
