package com.rentedex.cap4.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentedex.cap4.cache.CacheTestSupport.TestLoader;
import com.rentedex.cap4.cache.CacheTestSupport.TestObj;
import com.rentedex.cap4.cache.impl.LocalCacheManager1;
import com.rentedex.cap4.cache.impl.LocalCacheManager_Id2;

import org.junit.jupiter.api.Test;

/** put/get/remove/containsKey through the local manager; a miss goes to the loader once. */
class LocalCacheManagerTest {

    @Test
    void putGetRemoveContainsKey() throws Exception {
        CacheTestSupport.useRunEnvironment();
        LocalCacheManager_Id2<TestObj, String> fManager = new LocalCacheManager_Id2<TestObj, String>();
        fManager.init(CacheTestSupport.localItem(100));

        TestObj fPut = new TestObj("a", "g1", "put", "s1");
        fManager.put2Cache("a", fPut);
        assertTrue(fManager.containsKey("a"));
        int fLoads = TestLoader.LOADS.get();
        assertSame(fPut, fManager.getFromCache("a", "ctx"));
        assertEquals(fLoads, TestLoader.LOADS.get());

        assertEquals("loaded:b:ctx", fManager.getFromCache("b", "ctx").getValue());
        assertEquals(fLoads + 1, TestLoader.LOADS.get());
        assertTrue(fManager.containsKey("b"));

        fManager.remove("a");
        assertFalse(fManager.containsKey("a"));
        fManager.removeAllId2Keys("g1");
        assertFalse(fManager.containsKey("b"));
        assertNull(fManager.getFromCache("missing1", "ctx"));
        assertFalse(fManager.containsKey("missing1"));
    }

    @Test
    void holderCacheFindsCachedValue() throws Exception {
        LocalCacheManager1<TestObj, String> fManager = new LocalCacheManager1<TestObj, String>();
        fManager.init(CacheTestSupport.localItem(100));
        TestObj fPut = new TestObj("a", "g1", "put", "s1");
        fManager.put2Cache("a", fPut);
        assertTrue(fManager.containsValue(fPut));
        assertFalse(fManager.containsValue(new TestObj("b", "g1", "other", "s1")));
    }
}
