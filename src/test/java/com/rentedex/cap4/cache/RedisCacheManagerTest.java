package com.rentedex.cap4.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentedex.cap4.cache.CacheTestSupport.TestLoader;
import com.rentedex.cap4.cache.CacheTestSupport.TestObj;
import com.rentedex.cap4.cache.impl.CAP4DataCacheManager;
import com.rentedex.cap4.cache.impl.redisobj.V5Environment_Run;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * The form-data cache manager, set up as the shipped settings set it up (V5Environment_Run, Redis
 * from host.properties), keeps its objects in the local Redis; containsKey is not supported there
 * (false); synchronizeSigns drops the listed keys.
 */
class RedisCacheManagerTest {

    @Test
    void putGetRemoveThroughRedis() throws Exception {
        Jedis fJedis = new Jedis("127.0.0.1", 6379);
        try {
            // A data-async mark left in Redis by an earlier run would make every read bypass Redis.
            fJedis.del("#dataasync");
            CAP4DataCacheManager<TestObj, String> fManager = new CAP4DataCacheManager<TestObj, String>();
            fManager.init(CacheTestSupport.item("{\"cachename\":\"" + TestObj.class.getName() + "\",\"cachetype\":\"custom\","
                    + "\"custominfo\":{\"v5envclass\":\"" + V5Environment_Run.class.getName() + "\"},"
                    + "\"localcacheinfo\":{\"maxsize\":100},"
                    + "\"remotecacheinfo\":{\"objectloadername\":\"" + TestLoader.class.getName() + "\",\"ttl\":60}}"));
            // RedisConnection's worker makes the object it is woken on when it starts running: give it the time
            Thread.sleep(500L);
            try {
                assertEquals("redis", fManager.getCAP4DataCacheMonitor().getCacheType());
                String fKey = CacheTestSupport.unique("r");

                fManager.put2Cache(fKey, new TestObj(fKey, "g1", "put", "s1"));
                // Entries are stored under "#data@" plus the cache key, with the loader's JSON as
                // the value.
                assertTrue(fJedis.get("#data@" + fKey).contains("\"value\":\"put\""));
                int fLoads = TestLoader.LOADS.get();
                assertEquals("put", fManager.getFromCache(fKey, "ctx").getValue());
                assertEquals(fLoads, TestLoader.LOADS.get());
                // containsKey reports false here even right after a put.
                assertFalse(fManager.containsKey(fKey));

                fManager.remove(fKey);
                // The delete reaches Redis only after a delay; wait up to 5 s in 50 ms steps so
                // the next read is a real miss.
                long fEnd = System.currentTimeMillis() + 5000;
                while (fJedis.exists("#data@" + fKey) && System.currentTimeMillis() < fEnd) {
                    Thread.sleep(50);
                }
                assertEquals("loaded:" + fKey + ":ctx", fManager.getFromCache(fKey, "ctx").getValue());
                assertEquals(fLoads + 1, TestLoader.LOADS.get());

                fManager.put2Cache(fKey, new TestObj(fKey, "g1", "put2", "s1"));
                SynchronizeSignInfo fSign = new SynchronizeSignInfo();
                fSign.setKey(fKey);
                fSign.setSign("s2");
                // The sign "s2" against the stored "s1" deletes the Redis entry at once; the check
                // below does not wait.
                fManager.synchronizeSigns(Collections.singletonList(fSign));
                assertFalse(fJedis.exists("#data@" + fKey));
            } finally {
                // unInit runs in finally so the manager's Redis connection stops even when an
                // assert fails.
                fManager.unInit();
            }
        } finally {
            fJedis.close();
        }
    }
}
