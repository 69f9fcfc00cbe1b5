/*
 * A cacheable object that also exposes a secondary id2 string.
 */
package com.rentedex.cap4.cache.inf;

public interface ICacheObjId2 extends ICacheObj {
    String getId2();
}
