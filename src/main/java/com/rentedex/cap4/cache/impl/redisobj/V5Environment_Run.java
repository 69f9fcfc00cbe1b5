/*
 * Supplies the runtime Redis and server settings through IV5Environment. Construction reads the
 * Redis configuration from RedisHandler and then loads a persistent server id, creating and saving
 * one on first use. Redis getters fall back to null or -1 when no configuration was returned.
 * hasRedis decides whether those settings are complete enough to use, and cluster mode and the
 * save folder come straight from SystemEnvironment.
 */
package com.rentedex.cap4.cache.impl.redisobj;

import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.cache.redis.RedisConfig;
import com.rentedex.ctp.common.cache.redis.RedisHandler;

import java.io.File;
import java.io.IOException;

import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.StreamUtils;
import org.songjian.utils.StringUtils;

public class V5Environment_Run implements IV5Environment {

    private RedisConfig fRedisConfig;
    private String fNotifyHost;
    private int fNotifyPort;
    private String fServerId;

    // 获取ServerId
    @Override
    public String getServerId() {
        return fServerId;
    }

    public V5Environment_Run() {
        init();
    }

    @Override
    public String getRedisHost() {
        // Returns null here and -1 for the port and DB when RedisHandler gave no configuration,
        // which hasRedis also treats as unusable.
        return fRedisConfig == null ? null : fRedisConfig.getIpAddress();
    }

    @Override
    public int getRedisPort() {
        return fRedisConfig == null ? -1 : fRedisConfig.getPort();
    }

    @Override
    public String getRedisPass() {
        return fRedisConfig == null ? null : fRedisConfig.getPassword();
    }

    @Override
    public String getRedisServerName() {
        return "CAP4_DataCache";
    }

    @Override
    public int getRedisDB() {
        return fRedisConfig == null ? -1 : fRedisConfig.getDbIndex();
    }

    @Override
    public String getNotifyHost() {
        return fNotifyHost;
    }

    @Override
    public int getNotifyPort() {
        return fNotifyPort;
    }

    @Override
    public boolean hasV5Cluster() {
        return SystemEnvironment.isClusterEnabled();
    }

    @Override
    public String getLocalSavePath() {
        // 返回数据根目录
        return SystemEnvironment.getBaseFolder();
    }

    /**
     * Usable only with a configuration, a non-blank host and server id, a port above 0 and a DB
     * index of 0 or more.
     */
    @Override
    public boolean hasRedis() {
        // 需要判断参数的情况，包含
        if (fRedisConfig == null) {
            return false;
        }
        // RedisHost，参数为空
        if (StringUtils.isBlank(fRedisConfig.getIpAddress())) {
            return false;
        }
        // ServerId信息，参数为空
        if (StringUtils.isBlank(fServerId)) {
            return false;
        }
        // RedisHost，参数为空
        if (StringUtils.isBlank(fRedisConfig.getIpAddress())) {
            return false;
        }
        // Redis端口小于等于0
        if (fRedisConfig.getPort() <= 0) {
            return false;
        }
        // RedisDB信息小于0
        if (fRedisConfig.getDbIndex() < 0) {
            return false;
        }
        return true;
    }

    private final void init() {
        // The configuration is read first; initServerId does not depend on it, but both must run
        // before any getter is used.
        fRedisConfig = RedisHandler.getRedisConfigForCAP();
        // 初始化ServerId信息
        fServerId = initServerId();
    }

    /**
     * Writes the current millisecond time in base 62, least significant digit first, using 0-9,
     * then A-Z for 10-35 and a-z for 36-61; e.g. 100 gives 100%62=38 as 'c', then 1 as '1', so
     * "c1".
     */
    private static final String getTimeStampStr() {
        StringBuilder result = new StringBuilder(10);
        long fTime = System.currentTimeMillis();
        int ftemp;
        do {
            ftemp = (int) (fTime % 62);
            fTime = fTime / 62;
            if (ftemp < 10) {
                ftemp = '0' + ftemp;
            } else if (ftemp < 36) {
                ftemp = 'A' + ftemp - 10;
            } else {
                ftemp = 'a' + ftemp - 36;
            }
            result.append((char) ftemp);
        } while (fTime != 0);
        return result.toString();
    }

    // 初始化ServerID，从上次保存的捡查找ServerId信息，
    // 找到则返回ServerId
    // 如果小于找到或者ServerId为空则创建一个ServerId信息并返回。
    // 可以考虑同步捡查数据库中的ServerId判断数据是有重复
    private final String initServerId() {
        String result = null;

        // The id lives in {base folder}/capcache/serverid.properties; the folder is created first
        // so the later write has a parent directory.
        File fServerIdFile = new File(SystemEnvironment.getBaseFolder());
        fServerIdFile = new File(fServerIdFile, "capcache");
        if (!fServerIdFile.exists()) {
            fServerIdFile.mkdirs();
        }
        fServerIdFile = new File(fServerIdFile, "serverid.properties");
        if (fServerIdFile.exists()) {
            // 保存ServerId的文件{数据}/capcache/serverid.properties，
            result = StringUtils.readFileString(fServerIdFile, "UTF-8").trim();
        }
        // A missing or whitespace-only file yields a new id: a StringUtils value name followed by
        // the base-62 time. It is saved so later starts reuse it, and a write failure is rethrown
        // through ExceptionUtils.
        if (StringUtils.isBlank(result)) {
            result = StringUtils.createValueName(10) + getTimeStampStr();
            try {
                // 将ServerId保存进文件
                StreamUtils.writeStringToFile(fServerIdFile.getPath(), result, "UTF-8");
            } catch (IOException ex) {
                ExceptionUtils.raiseException(ex);
            }
        }
        return result;
    }
}
