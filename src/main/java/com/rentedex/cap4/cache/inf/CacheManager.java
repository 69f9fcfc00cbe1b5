/*
 * Generic key-value cache contract: store single values or lists, optionally with an expiry, read
 * them back typed by a Class, and test or remove keys.
 */
package com.rentedex.cap4.cache.inf;

import java.util.List;

public interface CacheManager {

    <K> boolean contains(K key);

    <K, V> boolean put(K key, V value);

    <K, V> boolean putList(K key, List<V> value);

    <K, V> boolean put(K key, V value, Long expired);

    <K, V> boolean putList(K key, List<V> value, Long expired);

    <K, V>V get(K key, Class<V> vClass);

    <K, V>List<V> getList(K key, Class<V> vClass);

    <K>boolean remove(K key);
}
