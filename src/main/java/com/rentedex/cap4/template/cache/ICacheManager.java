/*
 * Contract shared by the cache managers: read, write, remove, clear and a presence check, each
 * keyed by K.
 */
package com.rentedex.cap4.template.cache;

public abstract interface ICacheManager<K, V>{
	public abstract V get(K k);
	public abstract void set(K k, V v);
	public abstract void remove(K k);
	public abstract void clear();
	public abstract boolean containsKey(K k);
}
