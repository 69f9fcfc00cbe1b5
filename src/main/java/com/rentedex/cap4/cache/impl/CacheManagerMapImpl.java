/*
 * In-memory key-value cache on a concurrent map, with optional per-key timeouts in seconds held in
 * a second map. A put with a positive timeout records an expiry time and starts a background
 * sweeper thread unless one is marked running. The sweeper removes expired keys and exits once no
 * timed keys remain. get and getList treat expired keys as missing even before the sweeper removes
 * them.
 */
package com.rentedex.cap4.cache.impl;

import com.rentedex.cap4.cache.inf.CacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheManagerMapImpl implements CacheManager, Runnable {
	/**
	 * Base sweep interval in milliseconds, which is 10 seconds.
	 */
	private final static long scantime = 10 * 1000;
	private ConcurrentHashMap<Object, Object> dataMap;
	private ConcurrentHashMap<Object, Long> timeMap;

	/**
	 * The sweeper thread sets this while it runs, and start only creates a thread when it is
	 * false.
	 */
	private boolean running;

	public CacheManagerMapImpl() {
		dataMap = new ConcurrentHashMap<Object, Object>();
		timeMap = new ConcurrentHashMap<Object, Long>();
	}

	@Override
	public <K> boolean contains(K key) {
		// Does not check expiry, so an expired key that has not been swept yet still counts as
		// present.
		return dataMap.containsKey(key);
	}

	@Override
	public <K, V> boolean put(K key, V value) {
		dataMap.put(key, value);
		return true;
	}

	@Override
	public <K, V> boolean putList(K key, List<V> values) {
		dataMap.put(key, values);
		return true;
	}

	@Override
	public <K, V> boolean put(K key, V value, Long timeout) {
		setTimeout(key, timeout);
		start();
		return put(key, value);
	}

	private <K> void setTimeout(K key, Long timeout) {
		// A null, zero or negative timeout leaves any earlier expiry in place. For example, a
		// timeout of 30 at time t gives an expiry of t + 30000 ms.
		if (null != timeout && timeout > 0) {
			timeMap.put(key, timeout * 1000 + System.currentTimeMillis());
		}
	}
	private void start(){
		if(!running){
			new Thread(this).start();
		}
	}
	@Override
	public void run() {
		running=true;
		// The loop ends once every timed key has been removed; running then resets, and the next
		// timed put starts a new thread.
		while(!timeMap.isEmpty()){
			List<Object>temps=new ArrayList<Object>();
			for (Map.Entry<Object, Long> et : timeMap.entrySet()) {
				if(et.getValue()<System.currentTimeMillis()){
					temps.add(et.getKey());
				}
			}
			if(!temps.isEmpty()){
				for (Object key : temps) {
					remove(key);
				}
			}
			try {
				// The interval grows with the number of timed keys: 25,000 timed keys give 10 s ×
				// (2 + 1) = 30 s.
				Thread.sleep(scantime * ((timeMap.size() / 10000) + 1));
			} catch (InterruptedException e) {
			}
		}
		running=false;
	}

	@Override
	public <K, V> boolean putList(K key, List<V> values, Long timeout) {
		setTimeout(key, timeout);
		start();
		return putList(key, values);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> V get(K key, Class<V> type) {
		// An expired key returns null even though its value may stay in the map until the next
		// sweep. Keys with no timeout never expire.
		if (!isTimeout(key)) {
			Object val = dataMap.get(key);
			if (null != val) {
				return (V) val;
			}
		}

		return null;
	}

	private <K> boolean isTimeout(K key) {
		Long time = timeMap.get(key);
		if (null != time) {
			if (time < System.currentTimeMillis()) {
				return true;
			}
		}
		return false;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <K, V> List<V> getList(K key, Class<V> type) {
		if (!isTimeout(key)) {
			Object val = dataMap.get(key);
			if (null != val) {
				return (List<V>) val;
			}
		}
		return null;
	}

	@Override
	public <K> boolean remove(K key) {
		// Drops both the value and its expiry, so a later put without a timeout does not inherit
		// the old expiry.
		dataMap.remove(key);
		timeMap.remove(key);
		return true;
	}
}
