/* Stand-in for the platform's JDBC tracking: the table-tracking callback the proxy driver calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** See IJMTrackCallback. Announcements are kept per thread until its transaction ends. */
class JMTrackCallbackImpl implements IJMTrackCallback {

    private static final Log LOGGER = LogFactory.getLog(JMTrackCallbackImpl.class);
    /** Announcements kept per thread at most (the oldest go first), for threads that never end a transaction. */
    private static final int C_iMaxAnnounced = 100;

    private final List<ITrackTableEvent> listeners = new CopyOnWriteArrayList<ITrackTableEvent>();
    private final ThreadLocal<List<JMTrackTableInfo>> announced = new ThreadLocal<List<JMTrackTableInfo>>() {
        @Override
        protected List<JMTrackTableInfo> initialValue() {
            return new ArrayList<JMTrackTableInfo>();
        }
    };

    @Override
    public void addTrackTableListener(ITrackTableEvent aListener) {
        if (aListener != null) {
            listeners.add(aListener);
        }
    }

    @Override
    public void removeTrackTableListener(ITrackTableEvent aListener) {
        listeners.remove(aListener);
    }

    @Override
    public JMTrackTableInfo putTrackTableInfo(JMSQLOperation aOperation, String... aTableNames) {
        if (!JMTrackTableCfg.getInstance().isTrackTableEnabled()) {
            return null;
        }
        JMTrackTableInfo result = new JMTrackTableInfo(aOperation,
                aTableNames == null ? null : Arrays.asList(aTableNames));
        List<JMTrackTableInfo> fAnnounced = announced.get();
        if (fAnnounced.size() >= C_iMaxAnnounced) {
            fAnnounced.remove(0);
        }
        fAnnounced.add(result);
        return result;
    }

    /** Called by the proxy driver for each statement it runs; only selects, inserts, updates and deletes are tracked. */
    void onStatement(String aSQL) {
        JMTrackTableCfg fCfg = JMTrackTableCfg.getInstance();
        if (!fCfg.isTrackTableEnabled() || listeners.isEmpty() || aSQL == null) {
            return;
        }
        JMSQLOperation fOperation = JMSQLOperation.parse(aSQL);
        if (fOperation == JMSQLOperation.Other) {
            return;
        }
        List<String> fTables = ProxyDriverUtils.getTableNames(aSQL);
        if (fTables == null && !fCfg.isNullTableName()) {
            return;
        }
        if (fTables != null && fCfg.isMatchTableNames() && !fCfg.isTrackTable(fTables)) {
            return;
        }
        JMTrackTableInfo fInfo = new JMTrackTableInfo(fOperation, fTables);
        for (JMTrackTableInfo fAnnounced : announced.get()) {
            if (fAnnounced.getOperation() == fOperation && fAnnounced.sharesTable(fTables)) {
                fInfo.copyTagsFrom(fAnnounced);
            }
        }
        for (ITrackTableEvent fListener : listeners) {
            try {
                fListener.onTrackTable(fInfo);
            } catch (RuntimeException ex) {
                LOGGER.error(ex.getMessage(), ex);
            }
        }
    }

    /** Called by the proxy driver when this thread's transaction ends. */
    void endTransaction() {
        announced.get().clear();
    }
}
