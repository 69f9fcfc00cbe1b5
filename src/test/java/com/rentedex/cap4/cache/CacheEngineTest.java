/*
 * Checks that the engine singleton, initialised from settings served through a swapped context
 * class loader, builds a local manager of the named class with the named loader. It also checks
 * that lookups for a class with no entry return null.
 */
package com.rentedex.cap4.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentedex.cap4.cache.CacheTestSupport.TestLoader;
import com.rentedex.cap4.cache.CacheTestSupport.TestObj;
import com.rentedex.cap4.cache.impl.LocalCacheManager_Id2;
import com.rentedex.cap4.cache.inf.ICacheManager;

import org.junit.jupiter.api.Test;

/** CacheEngine.getInstance().init() builds the managers its settings file names; getCacheManager finds them. */
class CacheEngineTest {

    static final String CONFIG = "com/rentedex/cap4/cache/CacheEngineConfig.properties";

    @Test
    void initBuildsTheConfiguredManagers() throws Exception {
        CacheTestSupport.useRunEnvironment();
        String fConfig = "{\"congfiglist\":[{\"cachename\":\"" + TestObj.class.getName() + "\",\"cachetype\":\"local\","
                + "\"localcacheinfo\":{\"maxsize\":100,\"managerclassname\":\"" + LocalCacheManager_Id2.class.getName()
                + "\",\"objectloadername\":\"" + TestLoader.class.getName() + "\"},"
                + "\"remotecacheinfo\":{\"ttl\":3600}}]}";
        ClassLoader fOld = Thread.currentThread().getContextClassLoader();
        // init reads CONFIG through the context class loader, so serving it here replaces the
        // settings file. The old loader is restored in finally so later code sees the real
        // resource.
        Thread.currentThread().setContextClassLoader(CacheTestSupport.serving(CONFIG, fConfig));
        try {
            CacheEngine.getInstance().init();
        } finally {
            Thread.currentThread().setContextClassLoader(fOld);
        }

        ICacheManager<TestObj, String> fManager = CacheEngine.getInstance().getCacheManager(TestObj.class, String.class);
        assertTrue(fManager instanceof LocalCacheManager_Id2);
        // The miss goes to TestLoader, which builds "loaded:" + key + ":" + context. The value
        // then stays cached, which containsKey confirms.
        assertEquals("loaded:k1:ctx", fManager.getFromCache("k1", "ctx").getValue());
        assertTrue(fManager.containsKey("k1"));
        // Unregistered extends TestObj but has no entry of its own, so the lookup by that subclass
        // finds nothing.
        assertNull(CacheEngine.getInstance().getCacheManager(CacheEngineTest.Unregistered.class, String.class));
    }

    static class Unregistered extends TestObj {
    }
}
