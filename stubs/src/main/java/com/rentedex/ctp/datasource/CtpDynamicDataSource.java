/* Stand-in for the platform's routing data source: only the members this module calls. */
package com.rentedex.ctp.datasource;

/**
 * The data source key of the current thread: the platform routes database work by it. This program has one
 * database, which every key reaches, so the key is not kept.
 */
public final class CtpDynamicDataSource {

    private CtpDynamicDataSource() {
    }

    public static void setDataSourceKey(String key) {
    }

    public static void clearDataSourceKey() {
    }
}
