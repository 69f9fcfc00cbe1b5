/* Stand-in for the platform's named cache map: only the members this module calls. */
package com.rentedex.ctp.common.cache;

import java.util.Collection;
import java.util.Set;

public interface CacheMap<K, V> {

    V get(K key);

    V put(K key, V value);

    V remove(K key);

    boolean contains(K key);

    boolean containsKey(K key);

    void clear();

    boolean isEmpty();

    int size();

    /** A copy of the values at the time of the call. */
    Collection<V> values();

    /** A copy of the keys at the time of the call. */
    Set<K> keySet();
}
