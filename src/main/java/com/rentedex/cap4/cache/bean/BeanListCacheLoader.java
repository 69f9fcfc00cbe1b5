/*
 * Narrows BeanCacheLoader to values that are lists of B, adding no behavior.
 */
package com.rentedex.cap4.cache.bean;

import java.util.List;

public abstract class BeanListCacheLoader<T extends BeanCacheObject<V>, V extends List<B>, B, C>
		extends BeanCacheLoader<T, V, C> {
}
