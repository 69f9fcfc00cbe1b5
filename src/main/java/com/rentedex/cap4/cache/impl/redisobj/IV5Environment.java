/*
 * Supplies environment settings, including Redis connection values, a notify host and port, two
 * flags, and the local save path that CacheLogUtils.makeSaveFile builds on.
 */
package com.rentedex.cap4.cache.impl.redisobj;

public interface IV5Environment
{
	/**A6启动时有一个ID */
	public String getServerId();
	
	public String getRedisHost();
	
	public int getRedisPort();
	
	public String getRedisPass();
	
	public String getRedisServerName();
	
	public int getRedisDB();
	
	public String getNotifyHost();
	
	public int getNotifyPort();
	
	public boolean hasV5Cluster();
	
	public String getLocalSavePath();

	public boolean hasRedis();
}
