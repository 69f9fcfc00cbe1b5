/* Stand-in for the platform's Redis handler: only the members this module calls. The settings come from the
 * stand-in host's settings (host.properties: redis.host, redis.port, optional redis.password and redis.db). */
package com.rentedex.ctp.common.cache.redis;

import com.rentedex.ctp.common.constants.SystemProperties;

public final class RedisHandler {

    private RedisHandler() {
    }

    /**
     * The Redis server the form platform's data cache uses, or null when the settings name no host
     * or no valid port (then the cache runs without Redis).
     */
    public static RedisConfig getRedisConfigForCAP() {
        SystemProperties fProperties = SystemProperties.getInstance();
        String fHost = fProperties.getProperty("redis.host");
        int fPort = toInt(fProperties.getProperty("redis.port"), -1);
        if (fHost == null || fHost.isEmpty() || fPort <= 0) {
            return null;
        }
        String fPassword = fProperties.getProperty("redis.password");
        if (fPassword != null && fPassword.isEmpty()) {
            fPassword = null;
        }
        return new RedisConfig(fHost, fPort, fPassword, toInt(fProperties.getProperty("redis.db"), 0));
    }

    private static int toInt(String aValue, int aDefault) {
        if (aValue == null || aValue.isEmpty()) {
            return aDefault;
        }
        try {
            return Integer.parseInt(aValue);
        } catch (NumberFormatException ex) {
            return aDefault;
        }
    }
}
