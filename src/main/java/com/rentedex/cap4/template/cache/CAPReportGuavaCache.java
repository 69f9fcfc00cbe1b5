/*
 * String-to-String cache whose values live in the REPORT_CACHE SQLite table. Its memory entries
 * expire one hour after their last write and are capped at 300 keys.
 */
package com.rentedex.cap4.template.cache;

import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class CAPReportGuavaCache extends GuavaCacheManager<String, String> {
    public static final CAPReportGuavaCache instance = new CAPReportGuavaCache();

    public CAPReportGuavaCache() {
    }

    public void buildCache() {
        // The removal listener deletes the row of each expired or evicted key, so stored reports
        // go away along with their memory entries.
        this.cache = CacheBuilder.newBuilder().expireAfterWrite(1L, TimeUnit.HOURS).maximumSize(300L).removalListener(new GuavaCacheManager.GuavaCacheRemovalListener()).build();
    }

    public void init() {
        this.setCacheName();
        this.clear();
    }

    public void setCacheName() {
        this.BUSINESS_CACHE = "REPORT_CACHE";
    }
}
