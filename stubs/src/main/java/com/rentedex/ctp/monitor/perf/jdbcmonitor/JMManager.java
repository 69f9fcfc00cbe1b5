/* Stand-in for the platform's JDBC tracking manager: only the members this module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackObjcet_SQLStatementItem;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackUtils;

/**
 * Times the statements the proxy driver runs. Once regTrackCallback() has run, each ended statement
 * is counted in the SQL tag tree (getSQLTrackRoot()) under its thread's tag path, while
 * JMTrackUtils says SQL is monitored. A statement that runs longer than the SQL time-out is reported
 * once to the time-out event: by the time-out thread while it still runs, or when it ends.
 */
public final class JMManager {

    private static final Log LOGGER = LogFactory.getLog(JMManager.class);

    private static final JMObject SQL_ROOT = new JMObject("root");
    private static final Map<JMTrackObjcet_SQLStatementItem, Boolean> RUNNING =
            new ConcurrentHashMap<JMTrackObjcet_SQLStatementItem, Boolean>();
    private static volatile boolean callbackRegistered;
    private static volatile long sqlTimeOut = 3000L;
    private static volatile IOnSQLTimeOutTrack timeOutEvent;
    private static Thread timeOutThread;

    private JMManager() {
    }

    /** Starts counting statements in the SQL tag tree. */
    public static void regTrackCallback() {
        callbackRegistered = true;
    }

    /** The SQL time-out in milliseconds; null keeps the current one. */
    public static void setSQLTimeOut(Long aTimeOut) {
        if (aTimeOut != null) {
            sqlTimeOut = aTimeOut;
        }
    }

    public static void setSQLTimeOutEvent(IOnSQLTimeOutTrack aEvent) {
        timeOutEvent = aEvent;
    }

    public static JMObject getSQLTrackRoot() {
        return SQL_ROOT;
    }

    /** Called by the proxy driver when a statement starts. */
    public static JMTrackObjcet_SQLStatementItem beginSQL(String aSQL, String aParams) {
        JMTrackObjcet_SQLStatementItem result = new JMTrackObjcet_SQLStatementItem(aSQL, aParams,
                JMTrackUtils.getCurrentTags());
        RUNNING.put(result, Boolean.FALSE);
        return result;
    }

    /** Called by the proxy driver when a statement ends. */
    public static void endSQL(JMTrackObjcet_SQLStatementItem aItem) {
        aItem.end();
        Boolean fReported = RUNNING.remove(aItem);
        if (callbackRegistered && JMTrackUtils.isNeedSqlMonitor()) {
            String[] fTags = aItem.getTags();
            SQL_ROOT.addCall(fTags, aItem.getUseTime());
            JMObject fNode = SQL_ROOT;
            for (String fTag : fTags) {
                fNode = fNode.getOrNewChild(fTag == null ? "" : fTag);
            }
            fNode.addSQL(aItem.getSQL(), aItem.getUseTime());
        }
        if (!Boolean.TRUE.equals(fReported) && aItem.getUseTime() > sqlTimeOut) {
            fireTimeOut(aItem);
        }
    }

    private static void fireTimeOut(JMTrackObjcet_SQLStatementItem aItem) {
        IOnSQLTimeOutTrack fEvent = timeOutEvent;
        if (fEvent == null) {
            return;
        }
        try {
            fEvent.onTrack(aItem.getTags(), aItem);
        } catch (RuntimeException ex) {
            LOGGER.error(ex.getMessage(), ex);
        }
    }

    /** Checks the running statements against the time-out every half second; does nothing when it already runs. */
    public static synchronized void startTimeOutThread() {
        if (timeOutThread != null) {
            return;
        }
        final Thread fThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (isTimeOutThread(Thread.currentThread())) {
                    for (Map.Entry<JMTrackObjcet_SQLStatementItem, Boolean> fEntry : RUNNING.entrySet()) {
                        JMTrackObjcet_SQLStatementItem fItem = fEntry.getKey();
                        if (!fEntry.getValue() && !fItem.isEnded() && fItem.getUseTime() > sqlTimeOut
                                && RUNNING.replace(fItem, Boolean.FALSE, Boolean.TRUE)) {
                            fireTimeOut(fItem);
                        }
                    }
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        }, "JMSQLTimeOut");
        fThread.setDaemon(true);
        timeOutThread = fThread;
        fThread.start();
    }

    private static synchronized boolean isTimeOutThread(Thread aThread) {
        return timeOutThread == aThread;
    }

    /** Stops the time-out thread and waits until an event it is running has ended. */
    public static void waitSQLTimeOutEventEnd() {
        Thread fThread;
        synchronized (JMManager.class) {
            fThread = timeOutThread;
            timeOutThread = null;
        }
        if (fThread == null) {
            return;
        }
        try {
            fThread.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /** Forgets every counted statement. */
    public static void clearSQLTrack() {
        SQL_ROOT.clear();
    }
}
