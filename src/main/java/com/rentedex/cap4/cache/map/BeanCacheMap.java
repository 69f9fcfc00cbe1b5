/*
 * A ConcurrentMap that fills itself on a miss. On a miss, get turns the key into a string and
 * passes it with the stored context to the loader. A non-null result is kept in the backing
 * ConcurrentHashMap; a null or failed load is not kept, so the next get loads again. A per-thread
 * set of keys being loaded stops a loader that looks up the same key again from recursing, and no
 * load runs while the form cache reports it is initialising. The other map methods work on the
 * backing map alone and never load.
 */
package com.rentedex.cap4.cache.map;

import com.rentedex.cap4.cache.bean.BeanCacheObject;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;
import com.rentedex.cap4.form.service.CAP4FormCacheManager;
import com.rentedex.ctp.common.AppContext;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 表单缓存的Map：取不到时通过加载器（key转成字符串）加载，加载结果放入缓存。
 * 加载结果为null时不缓存，下次取值时重新加载。
 *
 * @param <K> key
 * @param <V> 缓存的值
 */
public class BeanCacheMap<K, V> extends AbstractMap<K, V> implements ConcurrentMap<K, V> {

    private static final Log LOGGER = LogFactory.getLog(BeanCacheMap.class);

    /**
     * Holds only values that were put or successfully loaded; keySet, values and entrySet expose
     * it directly, so they never show entries that have not been loaded yet.
     */
    private final ConcurrentHashMap<K, V> store = new ConcurrentHashMap<K, V>();

    private final ICacheObjectLoader<? extends BeanCacheObject<V>, Object> loader;

    private final Object context;

    /**
     * 本线程正在加载的key：加载器在加载中又查同一个key（如containsKey）时只看已放入的值，不再加载
     */
    private final ThreadLocal<Set<Object>> loading = new ThreadLocal<Set<Object>>() {
        @Override
        protected Set<Object> initialValue() {
            return new HashSet<Object>();
        }
    };

    @SuppressWarnings("unchecked")
    public <T extends BeanCacheObject<V>, C> BeanCacheMap(ICacheObjectLoader<T, C> loader, C context) {
        // The double cast through ICacheObjectLoader<?, ?> erases C to Object so loadObject can
        // take the Object-typed context field; it is unchecked.
        this.loader = (ICacheObjectLoader<? extends BeanCacheObject<V>, Object>) (ICacheObjectLoader<?, ?>) loader;
        this.context = context;
    }

    /**
     * 通过加载器加载，key为null或没有加载器时返回null
     */
    protected V load(Object key) {
        if (key == null || loader == null) {
            return null;
        }
        // The loader always receives the key as text, so a Long key 42 is looked up as "42".
        BeanCacheObject<V> cacheObject = loader.loadObject(String.valueOf(key), context);
        return cacheObject == null ? null : cacheObject.getV();
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        if (key == null) {
            return null;
        }
        V value = store.get(key);
        if (value != null) {
            return value;
        }
        Set<Object> keys = loading.get();
        // Set.add returns false when this thread is already loading the key, so a nested lookup
        // made by the loader returns null instead of loading again.
        if (initialising(key) || !keys.add(key)) {
            return null;
        }
        try {
            value = load(key);
        } catch (RuntimeException e) {
            LOGGER.error("load cache object error, key=" + key, e);
            return null;
        } finally {
            // Removing in finally stops a key from staying marked after a failed load; otherwise
            // every later get of that key on this thread would return null.
            keys.remove(key);
        }
        if (value == null) {
            return null;
        }
        // 并发加载时以先放入的为准
        V old = store.putIfAbsent((K) key, value);
        return old == null ? value : old;
    }

    /**
     * 表单缓存初始化中不加载：启动时全部表单（initTag），或本线程正在初始化的表单（currentInitForm）；
     * 其部件已由初始化放入，取不到的即没有
     */
    private boolean initialising(Object key) {
        // Because && binds tighter than ||, this is true when the context is a
        // CAP4FormCacheManager with initTag set, or, for any context, when the key's string form
        // equals the thread's currentInitForm value.
        return context instanceof CAP4FormCacheManager && ((CAP4FormCacheManager) context).initTag
                || String.valueOf(key).equals(AppContext.getThreadContext("currentInitForm"));
    }

    @Override
    public boolean containsKey(Object key) {
        // Goes through get, so asking about an absent key may run the loader and leave the loaded
        // value in the map.
        return get(key) != null;
    }

    @Override
    public boolean containsValue(Object value) {
        return store.containsValue(value);
    }

    @Override
    public V put(K key, V value) {
        // Null keys and values are dropped and report no previous value, since the backing
        // ConcurrentHashMap does not accept nulls.
        if (key == null || value == null) {
            return null;
        }
        return store.put(key, value);
    }

    @Override
    public V remove(Object key) {
        if (key == null) {
            return null;
        }
        return store.remove(key);
    }

    @Override
    public void clear() {
        store.clear();
    }

    @Override
    public int size() {
        return store.size();
    }

    @Override
    public boolean isEmpty() {
        return store.isEmpty();
    }

    @Override
    public Set<K> keySet() {
        return store.keySet();
    }

    @Override
    public Collection<V> values() {
        return store.values();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        return store.entrySet();
    }

    @Override
    public V putIfAbsent(K key, V value) {
        // Unlike put, passes nulls straight to ConcurrentHashMap, which throws
        // NullPointerException for them.
        return store.putIfAbsent(key, value);
    }

    @Override
    public boolean remove(Object key, Object value) {
        return store.remove(key, value);
    }

    @Override
    public boolean replace(K key, V oldValue, V newValue) {
        return store.replace(key, oldValue, newValue);
    }

    @Override
    public V replace(K key, V value) {
        return store.replace(key, value);
    }
}
