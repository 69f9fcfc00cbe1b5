/*
 * Caches up to a fixed number of key-value pairs, keeping them in a HashMap for lookup and in a
 * doubly linked list ordered from most recently used (head) to least recently used (last); on a
 * miss it asks the subclass's load for the value. Each public method takes the shared lock and
 * then delegates to a NoLock helper. move relinks a node to the head on every hit or write.
 * removeLast unlinks the tail when a new key arrives at capacity. The map, the list and
 * currentSize must always change together.
 */
package com.rentedex.cap4.template.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * LRU(Least Recently Used)，最近最少使用：如果数据最近被访问但是相对于其他数据来说仍然是最少使用的数据，则将其从缓存中移除 算法：如果一个数据在最近一段时间没有被访问到，那么在将来它被访问的可能性依然不大（局部性原理）
 * 用双向链表记录访问顺序，把最新访问或新添加的数据放在链表的头部，缓存满时从尾部淘汰最旧的数据
 *
 */
public abstract class LRUCacheManager<K, V> implements ICacheManager<K, V> {

    /**
     * Capacity used by the no-argument constructor: 100 entries.
     */
    private Integer defaultCapacity = 100;
    private Integer cacheSize;
    /**
     * Grows only when a new key is added below capacity; an eviction swaps one entry for another
     * and leaves it unchanged.
     */
    private Integer currentSize;

    /**
     * Static, so one lock is shared by every instance of every subclass, and calls on separate
     * caches wait for each other.
     */
    private static final Lock lock = new ReentrantLock();

    /**
     * Holds exactly the nodes that are linked into the list between head and last.
     */
    private Map<K, CacheNode> nodes;
    /**
     * Most recently used node; head and last are both null when the cache is empty.
     */
    private CacheNode head;
    private CacheNode last;

    class CacheNode {
        CacheNode prev;
        CacheNode next;
        V value;
        K key;
    }

    public LRUCacheManager() {
        currentSize = 0;
        cacheSize = defaultCapacity;
        nodes = new HashMap<K, CacheNode>(defaultCapacity);
    }

    /**
     * The capacity sets both the eviction threshold and the map's initial size.
     */
    public LRUCacheManager(Integer capacity) {
        currentSize = 0;
        cacheSize = capacity;
        nodes = new HashMap<K, CacheNode>(capacity);
    }

    public V get(K key) {
        try {
            lock.lock();
            return getNoLock(key);
        } finally {
            lock.unlock();
        }
    }

    public List<V> gets(List<K> keys) {
        try {
            lock.lock();
            List<V> values = new ArrayList<V>();
            for (K key : keys) {
                V v = getNoLock(key);
                if (v != null) {
                    values.add(v);
                }
            }
            return values;
        } finally {
            lock.unlock();
        }
    }

    /**
     * On a miss the loaded value is stored through set, which takes the lock again; this works
     * only because ReentrantLock lets the holding thread re-enter. A null from load is returned
     * but not cached, so the next get calls load again.
     */
    private V getNoLock(K key) {
        CacheNode node = nodes.get(key);
        if (node == null) {
            V value = load(key);
            if (value != null) {
                set(key, value);
            }
            return value;
        }
        move(node);
        return node.value;
    }

    /**
     * Supplies the value for a key that is not cached; returning null stores nothing.
     */
    public abstract V load(K key);

    public void set(K key, V value) {
        try {
            lock.lock();
            setNoLock(key, value);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Keys and values are paired by index, and the loop runs over keys.size().
     */
    public void sets(List<K> keys, List<V> values) {
        try {
            lock.lock();
            for (int i = 0; i < keys.size(); i++) {
                setNoLock(keys.get(i), values.get(i));
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * For an existing key it replaces the value and moves the node to the front without changing
     * the size. For a new key at capacity it first drops the tail from both the map and the list,
     * then inserts at the head. For example, with capacity 2 holding B (head) and A (last),
     * setting C evicts A and leaves C, B.
     */
    public void setNoLock(K key, V value) {
        CacheNode node = nodes.get(key);
        if (node != null) {
            node.value = value;
            move(node);
            nodes.put(key, node);
        } else {
            node = new CacheNode();
            if (currentSize >= cacheSize) {
                // The tail's key must leave the map before removeLast moves last to its
                // predecessor.
                if (last != null) {
                    nodes.remove(last.key);
                }
                removeLast();
            } else {
                currentSize++;
            }
            node.key = key;
            node.value = value;
            move(node);
            nodes.put(key, node);
        }
    }

    public void remove(K key) {
        try {
            lock.lock();
            removeNoLock(key);
        } finally {
            lock.unlock();
        }
    }

    public void removes(List<K> keys) {
        try {
            lock.lock();
            for (K key : keys) {
                removeNoLock(key);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlinks the node from its neighbours and moves head or last inward when the node sits at
     * either end; a key that is absent changes nothing, including currentSize.
     */
    private void removeNoLock(K key) {
        CacheNode cacheNode = nodes.get(key);
        if (cacheNode != null) {
            if (cacheNode.prev != null) {
                cacheNode.prev.next = cacheNode.next;
            }
            if (cacheNode.next != null) {
                cacheNode.next.prev = cacheNode.prev;
            }
            if (last == cacheNode) {
                last = cacheNode.prev;
            }
            if (head == cacheNode) {
                head = cacheNode.next;
            }
            nodes.remove(key);
            currentSize--;
        }
    }

    public void clear() {
        try {
            lock.lock();
            head = null;
            last = null;
            nodes.clear();
            currentSize = 0;
        } finally {
            lock.unlock();
        }
    }

    public boolean containsKey(K key) {
        try {
            lock.lock();
            return nodes.containsKey(key);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Detaches the tail by clearing its predecessor's next link; when the tail was the only node,
     * head is cleared too. Removing the key from the map is left to the caller.
     */
    private void removeLast() {
        if (last != null) {
            if (last.prev != null) {
                last.prev.next = null;
            } else {
                head = null;
            }
            last = last.prev;
        }
    }

    /**
     * A node already at the head needs nothing. Otherwise it is spliced out, last is moved back if
     * the node was the tail, and the node is pushed in front of the old head. A fresh node has
     * null links, so the splice steps are skipped. If last is still null afterwards, the list was
     * empty and the node is both ends.
     */
    private void move(CacheNode node) {
        if (node == head) {
            return;
        }
        if (node.prev != null) {
            node.prev.next = node.next;
        }
        if (node.next != null) {
            node.next.prev = node.prev;
        }
        if (last == node) {
            last = node.prev;
        }
        if (head != null) {
            node.next = head;
            head.prev = node;
        }
        head = node;
        node.prev = null;
        if (last == null) {
            last = head;
        }
    }
}
