/*
 * Read-only Redis connection settings: name, host, port, password, a TTL in seconds and a validity
 * flag.
 */
package com.rentedex.cap4.cache.impl.redisobj;

public interface IRedisConfigObj
{
	public String getName();
	
	public String getHost();
	
	public int getPort();
	
	public String getPassword();
	
	/**  相对时间 */
	public int getTTLSec();

	public boolean isVaild();
}
