/*
 * Stores one pair of local and server clock readings and converts between the two clocks using
 * their difference.
 */
package com.rentedex.cap4.cache.impl.redisobj;

public class RedisServerTime {
  private volatile long fServerTime;
  private volatile long fLastUpdate;

  public RedisServerTime() {
    super();
    fServerTime = 0;
    fLastUpdate = 0;
  }

  /**
   * Example: after updateServerTime(1000, 1600), server time 2000 maps to local time 1400.
   */
  public final long toLocalTime(long aServerTime) {
    return aServerTime + fLastUpdate - fServerTime;
  }

  public final long toServerTime(long aLocalTime) {
    return aLocalTime - fLastUpdate + fServerTime;
  }

  public final long getServerTime() {
    return toServerTime(System.currentTimeMillis());
  }

  public final void updateServerTime(long aLocalTime, long aServerTime) {
    synchronized (this) {
      fServerTime = aServerTime;
      fLastUpdate = aLocalTime;
    }
  }
}
