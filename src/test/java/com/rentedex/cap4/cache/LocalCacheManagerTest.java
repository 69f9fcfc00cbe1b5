/*
 * Tests two local cache managers built from CacheTestSupport settings with a maximum size of 100,
 * TestObj values and TestLoader, whose LOADS counter records loader calls. One test covers put,
 * get, containsKey, remove and removal by Id2 group on LocalCacheManager_Id2. Another covers
 * containsValue on LocalCacheManager1. The last reads private fields by reflection to check how
 * Id2 groups list keys, and uses a zero TTL with a monitor to check that idle groups are dropped.
 */
package com.rentedex.cap4.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentedex.cap4.cache.CacheTestSupport.TestLoader;
import com.rentedex.cap4.cache.CacheTestSupport.TestObj;
import com.rentedex.cap4.cache.impl.CAP4DataCacheMonitor;
import com.rentedex.cap4.cache.impl.LocalCacheManager1;
import com.rentedex.cap4.cache.impl.LocalCacheManager_Id2;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Map;

import com.alibaba.fastjson.JSON;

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
        // The counter is read before the hit so the next assertion can show that a cached key
        // never reaches the loader.
        int fLoads = TestLoader.LOADS.get();
        assertSame(fPut, fManager.getFromCache("a", "ctx"));
        assertEquals(fLoads, TestLoader.LOADS.get());

        // A miss calls the loader exactly once with the key and context, and the loaded object is
        // then cached, so containsKey("b") turns true.
        assertEquals("loaded:b:ctx", fManager.getFromCache("b", "ctx").getValue());
        assertEquals(fLoads + 1, TestLoader.LOADS.get());
        assertTrue(fManager.containsKey("b"));

        fManager.remove("a");
        assertFalse(fManager.containsKey("a"));
        // Dropping group g1 must also drop the loaded "b", so the loader files it under that
        // group.
        fManager.removeAllId2Keys("g1");
        assertFalse(fManager.containsKey("b"));
        // A key the loader yields nothing for returns null and leaves no entry behind.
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

    /** A key reloaded under its Id2 is listed once; an Id2 group idle past the TTL leaves the map. */
    @Test
    void id2GroupsListKeysOnceAndExpire() throws Exception {
        CacheTestSupport.useRunEnvironment();
        LocalCacheManager_Id2<TestObj, String> fManager = new LocalCacheManager_Id2<TestObj, String>();
        fManager.init(CacheTestSupport.localItem(100));
        // Three load and remove rounds of "a" must leave the key listed once in its group, not
        // once per load.
        for (int i = 0; i < 3; i++) {
            fManager.getFromCache("a", "ctx");
            fManager.remove("a");
        }
        // fId2HashMap.fMap maps each Id2 to a group object whose fList holds that group's keys.
        Map<?, ?> fGroups = (Map<?, ?>) field(field(fManager, "fId2HashMap"), "fMap");
        assertEquals(1, ((Collection<?>) field(fGroups.get("g1"), "fList")).size());

        CAP4DataCacheMonitor fMonitor = new CAP4DataCacheMonitor();
        LocalCacheManager_Id2<TestObj, String> fShort = new LocalCacheManager_Id2<TestObj, String>(null, fMonitor);
        // ttl 0 makes every group idle past its lifetime as soon as any time has passed.
        fShort.init(CacheTestSupport.item("{\"cachename\":\"" + TestObj.class.getName() + "\",\"cachetype\":\"local\","
                + "\"localcacheinfo\":{\"maxsize\":100},\"remotecacheinfo\":{\"objectloadername\":\""
                + TestLoader.class.getName() + "\",\"ttl\":0}}"));
        fShort.put2Cache("x", new TestObj("x", "f1", "x", "s1"));
        fShort.put2Cache("y", new TestObj("y", "f2", "y", "s1"));
        // The sleep lets the groups f1 and f2 outlive the zero TTL before the next calls.
        Thread.sleep(5L);
        assertNull(fShort.getFromCache("missing2", "ctx"));
        assertFalse(fShort.containsKey("x"));
        fShort.put2Cache("z", new TestObj("z", "f3", "z", "s1"));
        // After the expiry and one more put, the monitor's run info reports a form_count of 1.
        assertEquals(1, JSON.parseObject(fMonitor.getRunInfo()).getIntValue("form_count"));
    }

    private static Object field(Object aObj, String aName) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass would throw NoSuchFieldException.
        Field fField = aObj.getClass().getDeclaredField(aName);
        fField.setAccessible(true);
        return fField.get(aObj);
    }
}
