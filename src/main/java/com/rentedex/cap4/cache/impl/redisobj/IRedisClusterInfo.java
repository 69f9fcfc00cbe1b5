/*
 * Declares a Redis cluster contract: two Jedis-based boolean calls, three result-recording calls,
 * three String key lookups and an ICacheMonitor getter and setter.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import com.rentedex.cap4.cache.impl.ICacheMonitor;

import redis.clients.jedis.Jedis;

public interface IRedisClusterInfo
{
	
	public boolean sendHeartBeat(Jedis aJedis);
	
	public boolean initStartId(Jedis aJedis);
	
	public void saveOnErrorInfo(long aRet, Exception aEx);

	public void saveDataAsyncInfo(boolean aRet, long aRet2, Exception aEx);

	public void saveDisConnectInfo(long aRet);
	
	public String getDataKey(String aKey);
	
	public String getId2Key(String aKey);
	
	public String getDataAsyncKey();
	
	public ICacheMonitor getCacheMonitor();
	
	public void setCacheMonitor(ICacheMonitor aCacheMonitor);
}
