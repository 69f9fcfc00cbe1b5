/*
 * Supplies IV5Environment settings held in plain fields that setters can change. At construction
 * it reads a UTF-8 classpath resource, parses it as JSON and imports every field from it; if
 * parsing yields null, the fields keep their defaults. The same key constants drive importFromJSon
 * and exportToJSon, so an exported object can be imported back. hasRedis requires only a non-blank
 * host and a positive port.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import org.songjian.utils.JSONUtils;
import org.songjian.utils.StreamUtils;
import org.songjian.utils.StringUtils;
import org.songjian.utils.json.IJSonIEObject;
import org.songjian.utils.json.JSONObject;

public class V5Environment_Test implements IV5Environment, IJSonIEObject {

    /**
     * JSON key names shared by importFromJSon and exportToJSon; renaming one changes the resource
     * format on both sides.
     */
    public static final String C_sValueName_ServerId = "serverid";
    public static final String C_sValueName_RedisHost = "redishost";
    public static final String C_sValueName_RedisPort = "redisport";
    public static final String C_sValueName_RedisPass = "redispass";
    public static final String C_sValueName_RedisServerName = "redisservername";
    public static final String C_sValueName_RedisDB = "redisdb";
    public static final String C_sValueName_NotifyHost = "notifyhost";
    public static final String C_sValueName_NotifyPort = "notifyport";
    public static final String C_sValueName_V5Cluster = "v5cluster";
    public static final String C_sValueName_LocalSavePath = "localsavepath";

    private String fServerId;
    private String fRedisHost;
    private int fRedisPort;
    private String fRedisPass;
    private String fRedisServerName;
    private int fRedisDB;
    private String fNotifyHost;
    private int fNotifyPort;
    private boolean fV5Cluster;
    private String fLocalSavePath;

    @Override
    public String getServerId() {
        return fServerId;
    }

    public void setServerId(String aServerId) {
        this.fServerId = aServerId;
    }

    @Override
    public String getRedisHost() {
        return fRedisHost;
    }

    public void setRedisHost(String aRedisHost) {
        this.fRedisHost = aRedisHost;
    }

    @Override
    public int getRedisPort() {
        return fRedisPort;
    }

    public void setRedisPort(int aRedisPort) {
        this.fRedisPort = aRedisPort;
    }

    @Override
    public String getRedisPass() {
        return fRedisPass;
    }

    public void setRedisPass(String aRedisPass) {
        this.fRedisPass = aRedisPass;
    }

    @Override
    public String getRedisServerName() {
        return fRedisServerName;
    }

    public void setRedisServerName(String aRedisServerName) {
        this.fRedisServerName = aRedisServerName;
    }

    @Override
    public int getRedisDB() {
        return fRedisDB;
    }

    public void setRedisDB(int aRedisDB) {
        this.fRedisDB = aRedisDB;
    }

    @Override
    public String getNotifyHost() {
        return fNotifyHost;
    }

    public void setNotifyHost(String aNotifyHost) {
        this.fNotifyHost = aNotifyHost;
    }

    @Override
    public int getNotifyPort() {
        return fNotifyPort;
    }

    public void setNotifyPort(int aNotifyPort) {
        this.fNotifyPort = aNotifyPort;
    }

    @Override
    public boolean hasV5Cluster() {
        return fV5Cluster;
    }

    public void setV5Cluster(boolean aV5Cluster) {
        this.fV5Cluster = aV5Cluster;
    }

    @Override
    public String getLocalSavePath() {
        return fLocalSavePath;
    }

    public void setLocalSavePath(String aLocalSavePath) {
        this.fLocalSavePath = aLocalSavePath;
    }

    /**
     * Overwrites every field from the JSON object, including those whose keys are absent, so an
     * import replaces all earlier values.
     */
    public void importFromJSon(JSONObject aJSON) {
        fServerId = aJSON.getString(C_sValueName_ServerId);
        fRedisHost = aJSON.getString(C_sValueName_RedisHost);
        fRedisPort = aJSON.getIntValue(C_sValueName_RedisPort);
        fRedisPass = aJSON.getString(C_sValueName_RedisPass);
        fRedisServerName = aJSON.getString(C_sValueName_RedisServerName);
        fRedisDB = aJSON.getIntValue(C_sValueName_RedisDB);
        fNotifyHost = aJSON.getString(C_sValueName_NotifyHost);
        fNotifyPort = aJSON.getIntValue(C_sValueName_NotifyPort);
        fV5Cluster = aJSON.getBooleanValue(C_sValueName_V5Cluster);
        fLocalSavePath = aJSON.getString(C_sValueName_LocalSavePath);
    }

    /**
     * Writes into the given object when one is passed, so a caller can add these keys to an
     * existing JSON object; otherwise a new object is filled and returned.
     */
    public JSONObject exportToJSon(JSONObject aJSONObject) {
        JSONObject result;
        if (aJSONObject == null) {
            result = new JSONObject();
        } else {
            result = aJSONObject;
        }
        result.put(C_sValueName_ServerId, fServerId);
        result.put(C_sValueName_RedisHost, fRedisHost);
        result.put(C_sValueName_RedisPort, fRedisPort);
        result.put(C_sValueName_RedisPass, fRedisPass);
        result.put(C_sValueName_RedisServerName, fRedisServerName);
        result.put(C_sValueName_RedisDB, fRedisDB);
        result.put(C_sValueName_NotifyHost, fNotifyHost);
        result.put(C_sValueName_NotifyPort, fNotifyPort);
        result.put(C_sValueName_V5Cluster, fV5Cluster);
        result.put(C_sValueName_LocalSavePath, fLocalSavePath);
        return result;
    }

    /**
     * Resets each field to its Java default, the same state as before a successful import.
     */
    public void clear() {
        fServerId = null;
        fRedisHost = null;
        fRedisPort = 0;
        fRedisPass = null;
        fRedisServerName = null;
        fRedisDB = 0;
        fNotifyHost = null;
        fNotifyPort = 0;
        fV5Cluster = false;
        fLocalSavePath = null;
    }

    public V5Environment_Test() {
        init();
    }

    @Override
    public boolean hasRedis() {
        // Unlike the runtime environment, this check ignores the server id and DB index, so a host
        // and a positive port are enough.
        if (StringUtils.isBlank(fRedisHost)) {
            return false;
        }
        if (fRedisPort <= 0) {
            return false;
        }
        return true;
    }

    private void init() {
        // The resource is found through the class path; when parsing yields null, the import is
        // skipped and every field keeps its default value.
        String ftemp = StreamUtils.readResourceText_UTF8("com/rentedex/cap4/cache/impl/redisobj/V5Environment_Test.properties");
        JSONObject fObj = JSONUtils.parseJSon(ftemp);
        if (fObj == null) {
            return;
        }
        importFromJSon(fObj);
    }
}
