/*
 * Pins rules the cache code depends on: the shipped settings file's single entry, the error for an
 * unknown cache type, local eviction and sign synchronisation, out-of-step detection from
 * unannounced form-table writes through the proxy driver, and the loader fallback when Redis is
 * down. Tests that change shared state restore it in finally blocks. That state is the context
 * class loader, the Redis environment and the track listeners.
 */
package com.rentedex.cap4.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentedex.cap4.cache.CacheTestSupport.TestLoader;
import com.rentedex.cap4.cache.CacheTestSupport.TestObj;
import com.rentedex.cap4.cache.impl.LocalCacheManager_Id2;
import com.rentedex.cap4.cache.impl.RedisCacheManager;
import com.rentedex.cap4.cache.impl.redisobj.IV5Environment;
import com.rentedex.cap4.cache.impl.redisobj.RedisUtils;
import com.rentedex.ctp.boot.HostTestSupport;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMProxyDriver;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMSQLOperation;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.songjian.utils.StreamUtils;

/** The rules the cache jobs rest on. */
class CacheRulesTest {

    /** The shipped settings give the form-data cache to CAP4DataCacheManager in the platform's environment. */
    @Test
    void shippedSettingsNameTheFormDataCache() {
        CacheEngineConfig fConfig = new CacheEngineConfig();
        // Reads the real resource from the classpath with no swapped loader, so this test fails if
        // the shipped file changes.
        fConfig.importFromJSon(org.songjian.utils.JSONUtils.parseJSon(StreamUtils.readResourceText_UTF8(CacheEngineTest.CONFIG)));
        assertEquals(1, fConfig.getCongfigList().size());
        ConfigItem fItem = fConfig.getCongfigList().get(0);
        assertEquals("com.rentedex.cap4.form.modules.engin.base.formData.CAPFormDataPojo", fItem.getCacheName());
        // The type string goes through str2CacheType, so whatever spelling the parser maps to the
        // custom type passes.
        assertEquals(CacheType.C_iCacheType_Custom, CacheType.str2CacheType(fItem.getCacheType()));
        assertEquals("com.rentedex.cap4.cache.impl.CAP4DataCacheManager", fItem.getCustomManagerClass());
        assertEquals("com.rentedex.cap4.cache.impl.redisobj.V5Environment_Run", fItem.getCustomInfo().getString("v5envclass"));
        assertTrue(fItem.getRemoteCacheInfo().getTTL() > 0);
    }

    /** An unknown cache type stops init with an error. */
    @Test
    void unknownCacheTypeFailsInit() {
        String fConfig = "{\"congfiglist\":[{\"cachename\":\"x.Y\",\"cachetype\":\"nosuch\"}]}";
        ClassLoader fOld = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(CacheTestSupport.serving(CacheEngineTest.CONFIG, fConfig));
        try {
            // Only the message text is checked, so any exception type carrying "error cache type"
            // passes.
            Exception fEx = assertThrows(Exception.class, () -> CacheEngine.getInstance().init());
            assertTrue(fEx.getMessage().contains("error cache type"));
        } finally {
            Thread.currentThread().setContextClassLoader(fOld);
        }
    }

    /** The local cache drops its least recently used entry when full, and entries whose sign changed. */
    @Test
    void localCacheEvictsAndSynchronizesSigns() throws Exception {
        CacheTestSupport.useRunEnvironment();
        LocalCacheManager_Id2<TestObj, String> fManager = new LocalCacheManager_Id2<TestObj, String>();
        fManager.init(CacheTestSupport.localItem(2));
        fManager.put2Cache("a", new TestObj("a", "g1", "a", "s1"));
        fManager.put2Cache("b", new TestObj("b", "g1", "b", "s1"));
        // Reading "a" makes it more recent than "b". Adding "c" to the full cache of two therefore
        // evicts "b" and keeps "a".
        fManager.getFromCache("a", "ctx");
        fManager.put2Cache("c", new TestObj("c", "g1", "c", "s1"));
        assertTrue(fManager.containsKey("a"));
        assertFalse(fManager.containsKey("b"));

        SynchronizeSignInfo fSame = new SynchronizeSignInfo();
        fSame.setKey("a");
        fSame.setSign("s1");
        SynchronizeSignInfo fChanged = new SynchronizeSignInfo();
        fChanged.setKey("c");
        fChanged.setSign("s2");
        // Key "a" still reports s1 and stays. Key "c" was stored with s1 but now reports s2, so it
        // is dropped.
        fManager.synchronizeSigns(Arrays.asList(fSame, fChanged));
        assertTrue(fManager.containsKey("a"));
        assertFalse(fManager.containsKey("c"));
    }

    /**
     * With table tracking on, a write to a form table through the proxy driver that was not announced
     * puts the cache out of step (reads then go to the loader); an announced write does not.
     */
    @Test
    void unannouncedFormTableWritePutsCacheOutOfStep() throws Exception {
        CacheTestSupport.useRunEnvironment();
        // The proxy driver class is loaded by name before the jmproxy connection below is opened.
        Class.forName(JMProxyDriver.class.getName());
        LocalCacheManager_Id2<TestObj, String> fManager = new LocalCacheManager_Id2<TestObj, String>();
        fManager.init(CacheTestSupport.localItem(100));
        TrackTableListener_CAP4Dynamic fListener = new TrackTableListener_CAP4Dynamic();
        fListener.setCacheManager(fManager);
        HostTestSupport.host(); // the monitor's start turns table tracking on
        JMProxyDriver.getTrackCallback().addTrackTableListener(fListener);
        // Each run uses a fresh file under the base folder, which is deleted in finally.
        File fDb = new File(SystemEnvironment.getBaseFolder(), CacheTestSupport.unique("track") + ".db");
        // The jmproxy prefix wraps the SQLite URL, so each statement passes through the proxy and
        // its track callback.
        Connection fCon = DriverManager.getConnection("jdbc:jmproxy:jdbc:sqlite:" + fDb.getPath());
        try {
            Statement fSt = fCon.createStatement();
            // The table is created before the put, so "a" is cached afterwards whatever the create
            // does.
            fSt.execute("create table formmain_0001 (id integer, field0001 varchar(20))");
            fManager.put2Cache("a", new TestObj("a", "g1", "put", "s1"));

            // The insert is announced before it runs, so "a" is still served from memory and the
            // load count does not change.
            TrackTableListener_CAP4Dynamic.putTrackTableInfo(JMSQLOperation.Insert, "formmain_0001");
            fSt.executeUpdate("insert into formmain_0001 (id, field0001) values (1, 'x')");
            int fLoads = TestLoader.LOADS.get();
            assertEquals("put", fManager.getFromCache("a", "ctx").getValue());
            assertEquals(fLoads, TestLoader.LOADS.get());

            // This update was not announced, so the next read skips the cached "put" value and
            // loads again, adding one load.
            fSt.executeUpdate("update formmain_0001 set field0001 = 'y' where id = 1");
            assertEquals("loaded:a:ctx", fManager.getFromCache("a", "ctx").getValue());
            assertEquals(fLoads + 1, TestLoader.LOADS.get());
            fSt.close();
        } finally {
            fCon.close();
            // The listener is removed so that later writes through the proxy do not reach this
            // manager.
            JMProxyDriver.getTrackCallback().removeTrackTableListener(fListener);
            fDb.delete();
        }
    }

    /** When Redis can't be reached, reads come from the loader. */
    @Test
    void unreachableRedisFallsBackToTheLoader() throws Exception {
        IV5Environment fOld = RedisUtils.getV5Environment();
        // With port 1 on localhost and hasRedis returning true, the manager tries Redis and cannot
        // connect.
        RedisUtils.setV5Environment(new CacheTestSupport.DeadRedisEnvironment());
        RedisCacheManager<TestObj, String> fManager = new RedisCacheManager<TestObj, String>();
        try {
            fManager.init(CacheTestSupport.item("{\"cachename\":\"" + TestObj.class.getName() + "\",\"cachetype\":\"remote\","
                    + "\"remotecacheinfo\":{\"objectloadername\":\"" + TestLoader.class.getName() + "\",\"ttl\":60}}"));
            int fLoads = TestLoader.LOADS.get();
            // The read still succeeds, served by the loader with one extra load.
            assertEquals("loaded:k:ctx", fManager.getFromCache("k", "ctx").getValue());
            assertEquals(fLoads + 1, TestLoader.LOADS.get());
        } finally {
            // RedisConnection's worker makes its shutdown hook when it starts running: give it the time
            Thread.sleep(500L);
            fManager.unInit();
            // The previous environment is put back so other tests see the platform's Redis
            // settings.
            RedisUtils.setV5Environment(fOld);
        }
    }
}
