/*
 * Marks cacheable objects, each of which exposes a sign string.
 */
package com.rentedex.cap4.cache.inf;

public interface ICacheObj {

    String getSign();
}
