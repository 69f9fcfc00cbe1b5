/* Stand-in for the utility library's bounded LRU map: only the members this module calls. */
package org.songjian.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * A map that holds at most maxSize entries and drops the least recently used one when full (a
 * maxSize of 0 or less means no bound). Every call takes the map's read or write lock; callers may
 * hold the write lock around several calls (the lock is reentrant). Reads that touch the use order
 * (get) take the write lock. keySet, values and entrySet return copies.
 */
public class LRUMap_ReadWriteLock<K, V> implements Map<K, V> {

    private final ReentrantReadWriteLock fLock = new ReentrantReadWriteLock();
    private final int fMaxSize;
    private final LinkedHashMap<K, V> fMap;

    public LRUMap_ReadWriteLock(int aMaxSize) {
        fMaxSize = aMaxSize;
        fMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
            private static final long serialVersionUID = 1L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> aEldest) {
                return fMaxSize > 0 && size() > fMaxSize;
            }
        };
    }

    public Lock getWriteLock() {
        return fLock.writeLock();
    }

    /** The value under aKey; when there is none, a new one from aCreater is stored and returned. */
    public V getAndNew(K aKey, IClassCreater<V> aCreater) {
        fLock.writeLock().lock();
        try {
            V result = fMap.get(aKey);
            if (result == null) {
                result = aCreater.createObject();
                fMap.put(aKey, result);
            }
            return result;
        } finally {
            fLock.writeLock().unlock();
        }
    }

    @Override
    public V get(Object aKey) {
        fLock.writeLock().lock();
        try {
            return fMap.get(aKey);
        } finally {
            fLock.writeLock().unlock();
        }
    }

    @Override
    public V put(K aKey, V aValue) {
        fLock.writeLock().lock();
        try {
            return fMap.put(aKey, aValue);
        } finally {
            fLock.writeLock().unlock();
        }
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> aMap) {
        fLock.writeLock().lock();
        try {
            for (Map.Entry<? extends K, ? extends V> fEntry : aMap.entrySet()) {
                fMap.put(fEntry.getKey(), fEntry.getValue());
            }
        } finally {
            fLock.writeLock().unlock();
        }
    }

    @Override
    public V remove(Object aKey) {
        fLock.writeLock().lock();
        try {
            return fMap.remove(aKey);
        } finally {
            fLock.writeLock().unlock();
        }
    }

    @Override
    public void clear() {
        fLock.writeLock().lock();
        try {
            fMap.clear();
        } finally {
            fLock.writeLock().unlock();
        }
    }

    @Override
    public boolean containsKey(Object aKey) {
        fLock.readLock().lock();
        try {
            return fMap.containsKey(aKey);
        } finally {
            fLock.readLock().unlock();
        }
    }

    @Override
    public boolean containsValue(Object aValue) {
        fLock.readLock().lock();
        try {
            return fMap.containsValue(aValue);
        } finally {
            fLock.readLock().unlock();
        }
    }

    @Override
    public int size() {
        fLock.readLock().lock();
        try {
            return fMap.size();
        } finally {
            fLock.readLock().unlock();
        }
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public Set<K> keySet() {
        fLock.readLock().lock();
        try {
            return new HashSet<K>(fMap.keySet());
        } finally {
            fLock.readLock().unlock();
        }
    }

    @Override
    public Collection<V> values() {
        fLock.readLock().lock();
        try {
            return new ArrayList<V>(fMap.values());
        } finally {
            fLock.readLock().unlock();
        }
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        fLock.readLock().lock();
        try {
            return new HashSet<Map.Entry<K, V>>(new LinkedHashMap<K, V>(fMap).entrySet());
        } finally {
            fLock.readLock().unlock();
        }
    }
}
