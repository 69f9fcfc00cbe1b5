package com.rentedex.cap4.cache;

import com.rentedex.cap4.cache.impl.redisobj.IV5Environment;
import com.rentedex.cap4.cache.impl.redisobj.RedisUtils;
import com.rentedex.cap4.cache.impl.redisobj.V5Environment_Run;
import com.rentedex.cap4.cache.inf.ICacheObjId2;
import com.rentedex.cap4.cache.inf.ICacheObjectLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import com.alibaba.fastjson.JSON;

/**
 * Cached objects, a loader and config items shared by the cache tests.
 */
public final class CacheTestSupport {

    private CacheTestSupport() {
    }

    /** A cached value with an id2 group and a sign. */
    public static class TestObj implements ICacheObjId2 {
        private String key;
        private String id2;
        private String value;
        private String sign;

        /**
         * The no-argument constructor and the setters let fastjson build the object in
         * jsonStr2Object.
         */
        public TestObj() {
        }

        TestObj(String key, String id2, String value, String sign) {
            this.key = key;
            this.id2 = id2;
            this.value = value;
            this.sign = sign;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        @Override
        public String getId2() {
            return id2;
        }

        public void setId2(String id2) {
            this.id2 = id2;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public String getSign() {
            return sign;
        }

        public void setSign(String sign) {
            this.sign = sign;
        }
    }

    /** Loads "loaded:<key>:<context>" in id2 group "g1"; keys starting with "missing" load nothing. */
    public static class TestLoader implements ICacheObjectLoader<TestObj, String> {
        /**
         * LOADS is shared by all tests and never reset, so tests compare it with a value read just
         * before the call, never with a fixed number.
         */
        static final AtomicInteger LOADS = new AtomicInteger();

        @Override
        public TestObj loadObject(String aKey, String aContext) {
            LOADS.incrementAndGet();
            // A null result lets tests check that a miss with nothing to load stores nothing.
            if (aKey.startsWith("missing")) {
                return null;
            }
            // Loaded objects get group g1 and sign s1, the same as the objects tests put, so
            // removeAllId2Keys("g1") and sign checks treat both alike.
            return new TestObj(aKey, "g1", "loaded:" + aKey + ":" + aContext, "s1");
        }

        @Override
        public String object2JsonStr(TestObj aValue) {
            return JSON.toJSONString(aValue);
        }

        @Override
        public TestObj jsonStr2Object(String aValue) {
            return JSON.parseObject(aValue, TestObj.class);
        }

        @Override
        public byte[] object2Bytes(TestObj aValue) {
            // The bytes are the UTF-8 JSON text, so bytes2Object reverses this exactly.
            return object2JsonStr(aValue).getBytes(StandardCharsets.UTF_8);
        }

        @Override
        public TestObj bytes2Object(byte[] aValue) {
            return jsonStr2Object(new String(aValue, StandardCharsets.UTF_8));
        }
    }

    /** The environment the platform runs in (settings from host.properties). */
    static void useRunEnvironment() {
        // Replaces the environment held in RedisUtils for every later caller; tests that swap in
        // another one put the previous one back.
        RedisUtils.setV5Environment(new V5Environment_Run());
    }

    /** A config item as the engine reads it from JSON. */
    static ConfigItem item(String aJson) {
        ConfigItem result = new ConfigItem();
        result.importFromJSon(org.songjian.utils.JSONUtils.parseJSon(aJson));
        return result;
    }

    /** A local-cache item with the test loader as local and remote loader. */
    static ConfigItem localItem(int aMaxSize) {
        // The same loader serves the local and the remote side, so every miss on either side
        // counts in LOADS.
        return item("{\"cachename\":\"" + TestObj.class.getName() + "\",\"cachetype\":\"local\","
                + "\"localcacheinfo\":{\"maxsize\":" + aMaxSize + ",\"objectloadername\":\"" + TestLoader.class.getName()
                + "\"},\"remotecacheinfo\":{\"objectloadername\":\"" + TestLoader.class.getName() + "\",\"ttl\":3600}}");
    }

    /** Unique keys per run, so shared stores (Redis, SQLite) hold no leftovers for them. */
    static String unique(String aPrefix) {
        // unique("r") gives "r" followed by the current nanoTime digits, so keys differ between
        // calls and between runs.
        return aPrefix + System.nanoTime();
    }

    /** A class loader that serves aText for one resource name and delegates the rest. */
    static ClassLoader serving(final String aName, final String aText) {
        // The parent is this class's loader, so classes and all other resources load normally;
        // only getResourceAsStream is overridden, so getResource for aName still reaches the
        // parent.
        return new ClassLoader(CacheTestSupport.class.getClassLoader()) {
            @Override
            public InputStream getResourceAsStream(String aResName) {
                if (aName.equals(aResName)) {
                    // A new stream on every call, so the text can be read more than once.
                    return new ByteArrayInputStream(aText.getBytes(StandardCharsets.UTF_8));
                }
                return super.getResourceAsStream(aResName);
            }
        };
    }

    /** An environment like the platform's, but with Redis on a port nothing listens on. */
    static class DeadRedisEnvironment implements IV5Environment {
        /**
         * Everything except the Redis address and the notify settings comes from the run
         * environment.
         */
        private final IV5Environment fRun = new V5Environment_Run();

        @Override
        public String getServerId() {
            return fRun.getServerId();
        }

        @Override
        public String getRedisHost() {
            return "127.0.0.1";
        }

        @Override
        public int getRedisPort() {
            // Port 1 on localhost: connections are refused instead of reaching a real server.
            return 1;
        }

        @Override
        public String getRedisPass() {
            return null;
        }

        @Override
        public String getRedisServerName() {
            return fRun.getRedisServerName();
        }

        @Override
        public int getRedisDB() {
            return 0;
        }

        @Override
        public String getNotifyHost() {
            return null;
        }

        @Override
        public int getNotifyPort() {
            return 0;
        }

        @Override
        public boolean hasV5Cluster() {
            return false;
        }

        @Override
        public String getLocalSavePath() {
            return fRun.getLocalSavePath();
        }

        @Override
        public boolean hasRedis() {
            // Reporting Redis as present makes the manager try to connect and so take its fallback
            // path.
            return true;
        }
    }
}
