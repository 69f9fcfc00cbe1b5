/*
 * Drives a local manager into the out-of-step state with a uniquely marked exception. It then
 * checks that the next read goes to the loader, and that the mark reaches the SQLite log file once
 * in the dataasync table and once in the day's connect log table. Those rows appear
 * asynchronously, so the test polls for them rather than reading once.
 */
package com.rentedex.cap4.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rentedex.cap4.cache.CacheTestSupport.TestLoader;
import com.rentedex.cap4.cache.CacheTestSupport.TestObj;
import com.rentedex.cap4.cache.impl.LocalCacheManager_Id2;
import com.rentedex.cap4.cache.impl.redisobj.CacheLogUtils;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.songjian.utils.BackgroundExecutor;

/**
 * A manager that learns its data is out of step logs it to the SQLite file under the base folder
 * (monitor/capcache/cacheinfo.db) and from then on reads through the loader.
 */
class CacheLogTest {

    @Test
    void dataAsyncIsLoggedInSQLite() throws Exception {
        CacheTestSupport.useRunEnvironment();
        // Started before anything is logged, because the checks below poll for rows that are
        // written in the background.
        BackgroundExecutor.getBackgroundExecutor().start();
        LocalCacheManager_Id2<TestObj, String> fManager = new LocalCacheManager_Id2<TestObj, String>();
        fManager.init(CacheTestSupport.localItem(100));
        String fFile = CacheLogUtils.makeSaveFile();
        assertTrue(new File(fFile).isFile());
        assertTrue(fFile.replace('\\', '/').endsWith("monitor/capcache/cacheinfo.db"));

        // The nanoTime suffix keeps this run's rows apart from rows earlier runs left in the
        // shared file, so each count below can be exactly 1.
        String fMark = CacheTestSupport.unique("untagged write ");
        fManager.put2Cache("a", new TestObj("a", "g1", "put", "s1"));
        fManager.postDataAsync(new Exception(fMark));

        int fLoads = TestLoader.LOADS.get();
        assertEquals("loaded:a:ctx", fManager.getFromCache("a", "ctx").getValue());
        // Even though "a" was just put, the read loads again: one extra load, with the value
        // coming from the loader.
        assertEquals(fLoads + 1, TestLoader.LOADS.get());

        // The table is named from the current date in yyyy_MM_dd form.
        String fTable = "connectlog_" + new SimpleDateFormat("yyyy_MM_dd").format(new Date());
        Connection fCon = DriverManager.getConnection("jdbc:sqlite:" + fFile);
        try {
            long fEnd = System.currentTimeMillis() + 10000;
            int fPos = 0;
            int fLog = 0;
            // Polls every 100 ms for up to 10 s until both rows are found. On timeout, the asserts
            // below fail with the last counts seen.
            while ((fPos == 0 || fLog == 0) && System.currentTimeMillis() < fEnd) {
                Thread.sleep(100);
                fPos = count(fCon, "select count(*) from dataasync where pos like ?", "%" + fMark + "%");
                fLog = count(fCon, "select count(*) from " + fTable + " where dstate=? and ddata like ?", "dataasync",
                        "%" + fMark + "%");
            }
            assertEquals(1, fPos);
            assertEquals(1, fLog);
        } finally {
            fCon.close();
        }
    }

    private static int count(Connection aCon, String aSQL, String... aArgs) throws Exception {
        PreparedStatement fPs = aCon.prepareStatement(aSQL);
        try {
            for (int i = 0; i < aArgs.length; i++) {
                fPs.setString(i + 1, aArgs[i]);
            }
            ResultSet fRs = fPs.executeQuery();
            // A query that returns no row counts as 0.
            return fRs.next() ? fRs.getInt(1) : 0;
        } finally {
            fPs.close();
        }
    }
}
