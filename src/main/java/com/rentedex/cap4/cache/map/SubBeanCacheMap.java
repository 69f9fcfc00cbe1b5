/*
 * Looks up a form's sub-objects by first calling the subclass's getBeanFromMasterMap with the form
 * id recorded for the key. It falls back to the locally stored object when no form is recorded or
 * the master lookup yields null. The two maps are kept apart: formIds can hold a key with no
 * stored bean, and size counts beans only.
 */
package com.rentedex.cap4.cache.map;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 表单下级对象（表、视图、字段、权限）的缓存：记录对象所属的表单，取值时先从表单缓存中的表单取，
 * 表单中取不到（或没有所属表单）时取放入的对象。
 *
 * @param <K> key
 * @param <V> 缓存的值
 */
public abstract class SubBeanCacheMap<K, V> {

    /**
     * key - 所属表单Id
     */
    private final ConcurrentHashMap<K, Long> formIds = new ConcurrentHashMap<K, Long>();

    /**
     * 放入的对象
     */
    private final ConcurrentHashMap<K, V> beans = new ConcurrentHashMap<K, V>();

    /**
     * 从主缓存（表单）中取对象，表单不在缓存中时返回null
     */
    public abstract V getBeanFromMasterMap(K key, Long formId);

    @SuppressWarnings("unchecked")
    public V get(Object key) {
        if (key == null) {
            return null;
        }
        Long formId = formIds.get(key);
        if (formId != null) {
            V bean = getBeanFromMasterMap((K) key, formId);
            if (bean != null) {
                return bean;
            }
        }
        return beans.get(key);
    }

    /**
     * 放入对象并记录其所属的表单
     */
    public void put(K key, V value, Long formId) {
        if (key == null) {
            return;
        }
        if (formId == null) {
            put(key, value);
            return;
        }
        formIds.put(key, formId);
        // A null value records only the form link and leaves any bean already stored under the key
        // in place.
        if (value != null) {
            beans.put(key, value);
        }
    }

    /**
     * 直接保存对象
     */
    public V put(K key, V value) {
        if (key == null || value == null) {
            return null;
        }
        // Dropping the form link makes later gets return this object instead of asking the master
        // map.
        formIds.remove(key);
        return beans.put(key, value);
    }

    public V remove(Object key) {
        if (key == null) {
            return null;
        }
        // Read before removing, so the returned value may come from the master form rather than
        // from the local map.
        V old = get(key);
        formIds.remove(key);
        beans.remove(key);
        return old;
    }

    public int size() {
        return beans.size();
    }

    public void clear() {
        formIds.clear();
        beans.clear();
    }
}
