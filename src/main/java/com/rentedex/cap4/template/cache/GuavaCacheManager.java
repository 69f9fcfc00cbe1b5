/*
 * Two-level cache base. A Guava Cache in memory records the time of each key's last successful
 * write, while the value itself lives in a per-subclass table of the SQLite file cache_pool.db.
 * set makes sure the table exists, builds the Guava cache lazily through buildCache, writes the
 * row and only then stamps memory. get needs a memory entry and then reads the row. Subclasses
 * must assign BUSINESS_CACHE in setCacheName before any call, since every statement names that
 * table. Each SQLite helper opens and closes its own connection and reports SQLException as false
 * or null.
 */
package com.rentedex.cap4.template.cache;

import com.google.common.cache.Cache;
import com.google.common.cache.RemovalCause;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.rentedex.cap4.form.util.sqlite.CAPSQLiteUtil;
import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.DateUtil;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

public abstract class GuavaCacheManager<K, V> implements ICacheManager<K, V> {

    private static final String CACHE_POOL = "cache_pool.db";
    private static final String KEY = "KEY";
    private static final String VALUE = "VALUE";
    private static final String LAST_TIME = "LAST_TIME";
    /**
     * Raw Guava cache that maps each key to the formatted time of its last write, not to its
     * value. It is null until set first calls buildCache.
     */
    protected Cache cache = null;
    /**
     * Table name inside cache_pool.db; it is null until setCacheName runs.
     */
    protected String BUSINESS_CACHE = null;
    private static final Log LOGGER = CtpLogFactory.getLog(GuavaCacheManager.class);

    /**
     * Returns the memory entry, which is the timestamp string that set stored, cast to V. It never
     * reads SQLite.
     */
    public V getCache(K k) {
        return this.cache != null ? (V) this.cache.getIfPresent(k) : null;
    }

    /**
     * Example: after set("a","x"), memory holds a mapped to a timestamp and the row holds x, so
     * get("a") returns "x". If the row has gone since then, the memory entry is dropped too and
     * null comes back.
     */
    public V get(K k) {
        if (this.cache != null && this.cache.getIfPresent(k) != null) {
            Object rs = this.getPersistentContainer(k);
            if (rs == null) {
                this.cache.invalidate(k);
            }

            return (V) rs;
        } else {
            return null;
        }
    }

    /**
     * If the table cannot be created, the method only logs. If buildCache leaves cache null, the
     * value still reaches SQLite, but get will return null because it needs a memory entry.
     */
    public void set(K k, V v) {
        if (this.createPersistentContainer()) {
            if (this.cache == null) {
                this.buildCache();
            }

            // No memory entry means any leftover row is deleted, then insert. An entry without a row also means insert. An entry
            // with a row means update of VALUE and LAST_TIME.
            if (this.cache == null || this.cache.getIfPresent(k) == null) {
                this.removePersistentContainer(k);
                if (!this.putPersistentContainer(k, v)) {
                    LOGGER.error("GuavaCacheManager set fail," + k + ":" + v);
                } else if (this.cache != null) {
                    // Memory is stamped only after the row write succeeds, so a failed insert
                    // leaves no memory entry behind.
                    this.cache.put(k, DateUtil.formatDateTime(new Date()));
                }
            } else if (this.getPersistentContainer(k) == null) {
                if (!this.putPersistentContainer(k, v)) {
                    LOGGER.error("GuavaCacheManager set fail," + k + ":" + v);
                } else if (this.cache != null) {
                    this.cache.put(k, DateUtil.formatDateTime(new Date()));
                }
            } else if (!this.updatePersistentContainer(k, v)) {
                LOGGER.error("GuavaCacheManager update fail," + k + ":" + v);
            } else if (this.cache != null) {
                // A put over an existing key counts as a REPLACED removal, which the listener
                // ignores, so the updated row survives.
                this.cache.put(k, DateUtil.formatDateTime(new Date()));
            }
        }

    }

    /**
     * The row is deleted even when no memory cache exists yet. With a listener attached,
     * invalidate also deletes the row, and the second delete then matches nothing.
     */
    public void remove(K k) {
        if (this.cache != null) {
            this.cache.invalidate(k);
        }

        this.removePersistentContainer(k);
    }

    /**
     * Checks memory only, so true does not promise a row, and get may still return null.
     */
    public boolean containsKey(K k) {
        return this.cache != null && this.cache.getIfPresent(k) != null;
    }

    /**
     * Drops the whole table, not just its rows. The next set recreates it through
     * createPersistentContainer.
     */
    public void clear() {
        if (this.cache != null) {
            this.cache.invalidateAll();
        }

        this.deletePersistentContainer();
    }

    /**
     * The shown subclasses implement this as setCacheName followed by clear.
     */
    public abstract void init();

    /**
     * Must assign cache. set calls it only while cache is still null.
     */
    public abstract void buildCache();

    public abstract void setCacheName();

    /**
     * Creates the table with KEY CHAR(64), VALUE TEXT and LAST_TIME CHAR(20) only when it is
     * missing, so the call made on every set is mostly an existence check. Returns false on
     * SQLException.
     */
    private boolean createPersistentContainer() {
        Connection conn = null;

        boolean success;
        try {
            conn = CAPSQLiteUtil.getConnection("cache_pool.db");
            if (!CAPSQLiteUtil.isExistTable(conn, this.BUSINESS_CACHE)) {
                List<String> fields = new ArrayList();
                fields.add("KEY CHAR(64)");
                fields.add("VALUE TEXT");
                fields.add("LAST_TIME CHAR(20)");
                String create_table_sql = CAPSQLiteUtil.getCreateTableSql(this.BUSINESS_CACHE, fields);
                CAPSQLiteUtil.createTable(conn, create_table_sql);
            }

            success = true;
        } catch (SQLException e) {
            LOGGER.error("GuavaCacheManager createPersistentContainer error:", e);
            return false;
        } finally {
            CAPSQLiteUtil.closeConnection(conn);
        }

        return success;
    }

    private boolean deletePersistentContainer() {
        Connection conn = null;

        boolean success;
        try {
            conn = CAPSQLiteUtil.getConnection("cache_pool.db");
            if (CAPSQLiteUtil.isExistTable(conn, this.BUSINESS_CACHE)) {
                CAPSQLiteUtil.deleteTable(conn, this.BUSINESS_CACHE);
            }

            success = true;
        } catch (SQLException e) {
            LOGGER.error("GuavaCacheManager deletePersistentContainer error:", e);
            return false;
        } finally {
            CAPSQLiteUtil.closeConnection(conn);
        }

        return success;
    }

    /**
     * Inserts one row of key, value and current time, in the same order as the field list. It does
     * not check that the table exists and relies on set having created it.
     */
    private boolean putPersistentContainer(K k, V v) {
        Connection conn = null;

        boolean success;
        try {
            conn = CAPSQLiteUtil.getConnection("cache_pool.db");
            List<String> fields = new ArrayList();
            fields.add("KEY");
            fields.add("VALUE");
            fields.add("LAST_TIME");
            String insert_sql = CAPSQLiteUtil.getInsertDataSql(this.BUSINESS_CACHE, fields);
            List<Object> data = new ArrayList();
            List<List<Object>> datas = new ArrayList(1);
            datas.add(data);
            data.add(k);
            data.add(v);
            data.add(DateUtil.formatDateTime(new Date()));
            CAPSQLiteUtil.updateBatch(conn, insert_sql, datas);
            success = true;
        } catch (SQLException e) {
            LOGGER.error("GuavaCacheManager putPersistentContainer error:", e);
            return false;
        } finally {
            CAPSQLiteUtil.closeConnection(conn);
        }

        return success;
    }

    /**
     * Parameters follow the placeholder order: new value, time, then key. An UPDATE that matches
     * no row still returns true, which is why set calls this only after finding an existing row.
     */
    private boolean updatePersistentContainer(K k, V v) {
        Connection conn = null;

        boolean success;
        try {
            conn = CAPSQLiteUtil.getConnection("cache_pool.db");
            StringBuilder selectSql = (new StringBuilder("UPDATE ")).append(this.BUSINESS_CACHE).append(" SET ").append("VALUE").append(" = ?,").append("LAST_TIME").append(" = ? ").append(" WHERE ").append("KEY").append(" = ?");
            List<Object> data = new ArrayList();
            List<List<Object>> datas = new ArrayList(1);
            datas.add(data);
            data.add(v);
            data.add(DateUtil.formatDateTime(new Date()));
            data.add(k);
            CAPSQLiteUtil.updateBatch(conn, selectSql.toString(), datas);
            success = true;
        } catch (SQLException e) {
            LOGGER.error("GuavaCacheManager updatePersistentContainer error:", e);
            return false;
        } finally {
            CAPSQLiteUtil.closeConnection(conn);
        }

        return success;
    }

    /**
     * Skips the DELETE when the table is absent, as after clear, so a remove or listener call made
     * then only returns true.
     */
    private boolean removePersistentContainer(K k) {
        Connection conn = null;

        boolean success;
        try {
            conn = CAPSQLiteUtil.getConnection("cache_pool.db");
            if (CAPSQLiteUtil.isExistTable(conn, this.BUSINESS_CACHE)) {
                StringBuilder selectSql = (new StringBuilder("DELETE FROM ")).append(this.BUSINESS_CACHE).append(" WHERE ").append("KEY").append(" = ?");
                List<Object> data = new ArrayList();
                List<List<Object>> datas = new ArrayList(1);
                datas.add(data);
                data.add(k);
                CAPSQLiteUtil.updateBatch(conn, selectSql.toString(), datas);
            }

            success = true;
        } catch (SQLException e) {
            LOGGER.error("GuavaCacheManager removePersistentContainer error:", e);
            return false;
        } finally {
            CAPSQLiteUtil.closeConnection(conn);
        }

        return success;
    }

    /**
     * Returns VALUE from the first matching row, or null when no row matches or the query throws
     * SQLException. get treats every null the same way and drops the memory entry.
     */
    private Object getPersistentContainer(K k) {
        Connection conn = null;

        Object value;
        try {
            conn = CAPSQLiteUtil.getConnection("cache_pool.db");
            StringBuilder selectSql = (new StringBuilder("SELECT ")).append("VALUE").append(" FROM ").append(this.BUSINESS_CACHE).append(" WHERE ").append("KEY").append(" = ?");
            List<Object> data = new ArrayList();
            data.add(k);
            List<Map<String, Object>> selectDatas = CAPSQLiteUtil.select(conn, selectSql.toString(), data);
            if (!selectDatas.isEmpty() && selectDatas.size() >= 1) {
                Map<String, Object> selectData = selectDatas.get(0);
                // column names come back in lower case
                value = selectData.get("VALUE".toLowerCase());
                return value;
            }

            value = null;
        } catch (SQLException e) {
            LOGGER.error("GuavaCacheManager getPersistentContainer error:", e);
            return null;
        } finally {
            CAPSQLiteUtil.closeConnection(conn);
        }

        return value;
    }

    /**
     * An inner class, so it reaches the owning manager's table. It deletes the row for whatever
     * key Guava removes, unless the entry was only replaced by a newer timestamp.
     */
    protected class GuavaCacheRemovalListener implements RemovalListener {
        public GuavaCacheRemovalListener() {
        }

        /**
         * Example: with maximumSize 300, writing a 301st key evicts one entry with cause SIZE and
         * its row is deleted. An expiry or an invalidate deletes the row the same way.
         */
        public void onRemoval(RemovalNotification rn) {
            if (rn.getCause() != RemovalCause.REPLACED) {
                GuavaCacheManager.this.removePersistentContainer((K) rn.getKey());
            }
        }
    }
}
