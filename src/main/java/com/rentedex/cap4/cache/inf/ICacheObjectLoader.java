/*
 * Loads cache objects by key and parameter, and converts them to and from JSON strings and bytes.
 */
package com.rentedex.cap4.cache.inf;

public interface ICacheObjectLoader<T extends ICacheObj, C extends Object> {

    T loadObject(String key, C param);

    String object2JsonStr(T value);

    T jsonStr2Object(String value);

    byte[] object2Bytes(T value);

    T bytes2Object(byte[] value);
}
