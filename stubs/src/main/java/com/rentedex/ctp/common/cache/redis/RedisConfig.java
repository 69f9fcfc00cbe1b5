/* Stand-in for the platform's Redis connection settings: only the members this module calls. */
package com.rentedex.ctp.common.cache.redis;

/** Address, password and database index of one Redis server. */
public class RedisConfig {

    private String ipAddress;
    private int port;
    private String password;
    private int dbIndex;

    public RedisConfig(String ipAddress, int port, String password, int dbIndex) {
        this.ipAddress = ipAddress;
        this.port = port;
        this.password = password;
        this.dbIndex = dbIndex;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getPort() {
        return port;
    }

    /** Null when the server needs no password. */
    public String getPassword() {
        return password;
    }

    public int getDbIndex() {
        return dbIndex;
    }
}
