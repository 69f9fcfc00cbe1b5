/*
 * Cache entry that wraps a value together with the signature string that sign synchronization
 * compares.
 */
package com.rentedex.cap4.cache.bean;

import com.rentedex.cap4.cache.inf.ICacheObj;
import com.rentedex.ctp.common.po.BasePO;

public class BeanCacheObject<V> extends BasePO implements ICacheObj {

	private V		v;
	private String	sign;

	public V getV() {
		return v;
	}

	public void setV(V v) {
		this.v = v;
	}

	@Override
	public String getSign() {
		return sign;
	}

	public void setSign(String sign) {
		this.sign = sign;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean equals(Object value) {
		// Two entries are equal when this entry's value is non-null and equals the other entry's
		// value. Otherwise the comparison falls back to BasePO equality.
		if (value instanceof BeanCacheObject) {
			BeanCacheObject<V> obj = (BeanCacheObject<V>)value;
			if (this.v != null) {
				return v.equals(obj.getV());
			}
		}
		return super.equals(value);
	}
}
