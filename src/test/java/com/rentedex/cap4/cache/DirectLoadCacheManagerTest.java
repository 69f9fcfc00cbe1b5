/*
 * Checks that the direct-load cache manager keeps nothing and reads through its loader on every
 * call. A put is not kept. Two reads raise TestLoader's load count by two, each carrying its own
 * context into the value. containsKey answers false, and a read after remove still loads.
 */
package com.rentedex.cap4.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.rentedex.cap4.cache.CacheTestSupport.TestLoader;
import com.rentedex.cap4.cache.CacheTestSupport.TestObj;
import com.rentedex.cap4.cache.impl.DirectLoadCacheManager_Id2;

import org.junit.jupiter.api.Test;

/** The direct-load manager reads the source on every call and keeps nothing. */
class DirectLoadCacheManagerTest {

    @Test
    void everyGetLoadsAndNothingIsKept() throws Exception {
        DirectLoadCacheManager_Id2<TestObj, String> fManager = new DirectLoadCacheManager_Id2<TestObj, String>();
        fManager.init(CacheTestSupport.localItem(100));

        fManager.put2Cache("d", new TestObj("d", "g1", "put", "s1"));
        // The count lives on TestLoader, outside this test, so a baseline is taken and only the
        // increase of two is asserted.
        int fLoads = TestLoader.LOADS.get();
        assertEquals("loaded:d:x", fManager.getFromCache("d", "x").getValue());
        assertEquals("loaded:d:y", fManager.getFromCache("d", "y").getValue());
        assertEquals(fLoads + 2, TestLoader.LOADS.get());
        assertFalse(fManager.containsKey("d"));
        fManager.remove("d");
        assertEquals("loaded:d:z", fManager.getFromCache("d", "z").getValue());
    }
}
