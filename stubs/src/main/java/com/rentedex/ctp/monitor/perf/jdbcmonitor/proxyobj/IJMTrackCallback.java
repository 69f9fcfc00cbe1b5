/* Stand-in for the platform's JDBC tracking callback: only the members this module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj;

/**
 * Table tracking. Code that writes tables announces the write first (putTrackTableInfo) and may tag
 * the returned info; when the proxy driver then runs a select, insert, update or delete, the
 * listeners get the statement's table info carrying the tags of this thread's announcements of the
 * same operation that name one of its tables (announcements last until the thread's transaction
 * ends). Table tracking runs only while JMTrackTableCfg has it enabled.
 */
public interface IJMTrackCallback {

    /** Told of every tracked statement. */
    interface ITrackTableEvent {
        void onTrackTable(JMTrackTableInfo aTableInfo);
    }

    void addTrackTableListener(ITrackTableEvent aListener);

    void removeTrackTableListener(ITrackTableEvent aListener);

    /**
     * Announces that this thread is about to run aOperation on the tables; returns the info to tag,
     * or null when table tracking is off.
     */
    JMTrackTableInfo putTrackTableInfo(JMSQLOperation aOperation, String... aTableNames);
}
