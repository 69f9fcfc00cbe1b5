/* Stand-in for the platform's JDBC table-tracking settings: only the members this module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Table tracking is off until enableTrackTable(). With matchTableNames, only statements on a
 * tracked table (a name starting with one of the added prefixes, ignoring case; every table when
 * none is added) reach the listeners; with nullTableName, statements whose tables can't be read
 * reach them too (with null table names).
 */
public class JMTrackTableCfg {

    private static final JMTrackTableCfg INSTANCE = new JMTrackTableCfg();

    private volatile boolean trackTableEnabled;
    private volatile boolean matchTableNames;
    private volatile boolean nullTableName;
    private volatile String conUrl;
    private volatile int dbType = 1;
    private final List<String> trackTables = new CopyOnWriteArrayList<String>();

    JMTrackTableCfg() {
    }

    static JMTrackTableCfg getInstance() {
        return INSTANCE;
    }

    /**
     * aPos with its stack trace cut by the aSkip innermost frames, so that it points at the code that
     * ran the statement rather than at the tracking itself.
     */
    public static Exception getTrackPos(Exception aPos, int aSkip) {
        StackTraceElement[] fTrace = aPos.getStackTrace();
        if (aSkip > 0 && fTrace.length > aSkip) {
            aPos.setStackTrace(Arrays.copyOfRange(fTrace, aSkip, fTrace.length));
        }
        return aPos;
    }

    public void enableTrackTable() {
        trackTableEnabled = true;
    }

    public boolean isTrackTableEnabled() {
        return trackTableEnabled;
    }

    public boolean isMatchTableNames() {
        return matchTableNames;
    }

    public void setMatchTableNames(boolean aMatchTableNames) {
        matchTableNames = aMatchTableNames;
    }

    public boolean isNullTableName() {
        return nullTableName;
    }

    public void setNullTableName(boolean aNullTableName) {
        nullTableName = aNullTableName;
    }

    /** The JDBC URL of the store for tracking records. */
    public void setConUrl(String aConUrl) {
        conUrl = aConUrl;
    }

    /** The database kind: Oracle 0, MySQL 1, SQL Server 2, PostgreSQL 3. */
    public int getDbType() {
        return dbType;
    }

    public void setDbType(int aDbType) {
        dbType = aDbType;
    }

    /** Adds a tracked table-name prefix. */
    public void addTrackTable(String aTablePrefix) {
        if (aTablePrefix != null && !aTablePrefix.trim().isEmpty() && !trackTables.contains(aTablePrefix.trim())) {
            trackTables.add(aTablePrefix.trim());
        }
    }

    public void clearTrackTables() {
        trackTables.clear();
    }

    /** True when no prefix is added or one of the tables starts with an added prefix. */
    public boolean isTrackTable(List<String> aTableNames) {
        if (trackTables.isEmpty()) {
            return true;
        }
        if (aTableNames == null) {
            return false;
        }
        for (String fName : aTableNames) {
            for (String fPrefix : trackTables) {
                if (ProxyDriverUtils.startWithIgnoreCase(fName, fPrefix)) {
                    return true;
                }
            }
        }
        return false;
    }
}
