/* Stand-in for the platform's cache factory: only the members this module calls. Caches are in-memory maps of this one
 * process, one set of named maps per owning class. */
package com.rentedex.ctp.common.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class CacheFactory {

    private static final ConcurrentMap<String, CacheAccessable> OWNERS = new ConcurrentHashMap<String, CacheAccessable>();

    private CacheFactory() {
    }

    /** The cache access of the owning class; the same one on every call for that class. */
    public static CacheAccessable getInstance(Class<?> owner) {
        String name = owner.getName();
        CacheAccessable access = OWNERS.get(name);
        if (access == null) {
            CacheAccessable made = new OwnerCaches(name);
            access = OWNERS.putIfAbsent(name, made);
            if (access == null) {
                access = made;
            }
        }
        return access;
    }

    /** Whether callers skip filling caches from the database: never in this one-process host. */
    public static boolean isSkipFillData() {
        return false;
    }

    private static final class OwnerCaches implements CacheAccessable {

        private final String owner;

        private final ConcurrentMap<String, CacheMap<?, ?>> maps = new ConcurrentHashMap<String, CacheMap<?, ?>>();

        OwnerCaches(String owner) {
            this.owner = owner;
        }

        @Override
        @SuppressWarnings("unchecked")
        public <K, V> CacheMap<K, V> createMap(String name) {
            CacheMap<?, ?> map = maps.get(name);
            if (map == null) {
                CacheMap<?, ?> made = new LocalCacheMap<K, V>(owner + "." + name);
                map = maps.putIfAbsent(name, made);
                if (map == null) {
                    map = made;
                }
            }
            return (CacheMap<K, V>) map;
        }
    }

    /** A map held in this process. Null keys and values are not kept (a null value removes the key). */
    static final class LocalCacheMap<K, V> implements CacheMap<K, V> {

        private final String name;

        private final ConcurrentMap<K, V> map = new ConcurrentHashMap<K, V>();

        LocalCacheMap(String name) {
            this.name = name;
        }

        @Override
        public V get(K key) {
            return key == null ? null : map.get(key);
        }

        @Override
        public V put(K key, V value) {
            if (key == null) {
                return null;
            }
            if (value == null) {
                return map.remove(key);
            }
            return map.put(key, value);
        }

        @Override
        public V remove(K key) {
            return key == null ? null : map.remove(key);
        }

        @Override
        public boolean contains(K key) {
            return containsKey(key);
        }

        @Override
        public boolean containsKey(K key) {
            return key != null && map.containsKey(key);
        }

        @Override
        public void clear() {
            map.clear();
        }

        @Override
        public boolean isEmpty() {
            return map.isEmpty();
        }

        @Override
        public int size() {
            return map.size();
        }

        @Override
        public Collection<V> values() {
            return new ArrayList<V>(map.values());
        }

        @Override
        public Set<K> keySet() {
            return new HashSet<K>(map.keySet());
        }

        @Override
        public String toString() {
            return "CacheMap[" + name + ", " + map.size() + " entries]";
        }
    }
}
