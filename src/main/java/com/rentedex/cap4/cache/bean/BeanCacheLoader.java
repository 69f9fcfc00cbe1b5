/*
 * Adapts a subclass's load method, which returns a plain value, to the cache loader contract.
 * loadObject wraps the value, even null, in a new BeanCacheObject whose sign is left unset. Each
 * of the JSON and byte conversion methods returns null.
 */
package com.rentedex.cap4.cache.bean;

import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

public abstract class BeanCacheLoader<T extends BeanCacheObject<V>, V, C> implements
		ICacheObjectLoader<T, C> {

	public abstract V load(String aKey, C aContext);

	@Override
	public T loadObject(String aKey, C aContext) {
		V v = load(aKey, aContext);
		BeanCacheObject<V> cacheObject = new BeanCacheObject<V>();
		cacheObject.setV(v);
		return (T)cacheObject;
	}

	@Override
	public String object2JsonStr(T aObject) {
		return null;
	}

	@Override
	public T jsonStr2Object(String jsonStr) {
		return null;
	}

	@Override
	public byte[] object2Bytes(T aObject) {
		return null;
	}

	@Override
	public T bytes2Object(byte[] aBytes) {
		return null;
	}
}
