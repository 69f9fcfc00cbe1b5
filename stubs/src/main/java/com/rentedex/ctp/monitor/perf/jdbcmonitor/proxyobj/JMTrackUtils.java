/* Stand-in for the platform's JDBC tracking helpers: only the members this module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMManager;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMObject;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMSumObject;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMTimeGroup;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMTimeObject;
import com.rentedex.ctp.monitor.perf.jdbcmonitor.OutSumInfo;

/**
 * Per-thread tag paths (what the statements a thread runs are counted under; the time a path is set is counted
 * under it in the timed-call trees), the table-tracking settings, and text reports of the SQL tag tree and the
 * timed-call trees.
 */
public final class JMTrackUtils {

    /** The timed-call trees, by segment length. */
    public enum TimeObj {
        m10("m10", 10L * 60 * 1000), h1("h1", 60L * 60 * 1000), d1("d1", 24L * 60 * 60 * 1000);

        private final String name;
        private final long segmentMillis;

        TimeObj(String name, long segmentMillis) {
            this.name = name;
            this.segmentMillis = segmentMillis;
        }

        public String getName() {
            return name;
        }

        public long getSegmentMillis() {
            return segmentMillis;
        }
    }

    private static final ThreadLocal<String[]> CURRENT = new ThreadLocal<String[]>();
    /** When this thread's tag path was set: the time until clearTrack() is counted under it. */
    private static final ThreadLocal<Long> STARTED = new ThreadLocal<Long>();
    private static final JMTimeGroup TIME_GROUP = new JMTimeGroup();
    private static volatile boolean needSqlMonitor = true;

    static {
        for (TimeObj fObj : TimeObj.values()) {
            TIME_GROUP.addTimeObj(new JMTimeObject(fObj.getName(), fObj.getSegmentMillis()));
        }
    }

    private JMTrackUtils() {
    }

    /** Sets this thread's tag path and returns it; the time until the next path or clearTrack() is counted under it. */
    public static String[] getAndNew(String... aTags) {
        endTimedPath();
        String[] result = aTags == null ? new String[0] : aTags.clone();
        CURRENT.set(result);
        STARTED.set(Long.valueOf(System.currentTimeMillis()));
        return result;
    }

    /** Counts the time since the tag path was set in the timed-call trees (m10, h1, d1). */
    private static void endTimedPath() {
        Long fStart = STARTED.get();
        String[] fTags = CURRENT.get();
        STARTED.remove();
        if (fStart == null || fTags == null) {
            return;
        }
        long fNow = System.currentTimeMillis();
        for (TimeObj fObj : TimeObj.values()) {
            TIME_GROUP.getTimeObj(fObj.getName()).addCall(fTags, fNow, fNow - fStart.longValue());
        }
    }

    /** This thread's tag path, or null when none is set. */
    public static String[] get() {
        return CURRENT.get();
    }

    /** This thread's tag path, empty when none is set. */
    public static String[] getCurrentTags() {
        String[] result = CURRENT.get();
        return result == null ? new String[0] : result.clone();
    }

    /** Ends this thread's tag path (its time is counted) and forgets it. */
    public static void clearTrack() {
        endTimedPath();
        CURRENT.remove();
    }

    /** True when the program's JDBC runs through the proxy driver. */
    public static boolean isProxyDriverOk() {
        return JMProxyDriver.isUsed();
    }

    public static JMTrackTableCfg getTrackTableCfg() {
        return JMTrackTableCfg.getInstance();
    }

    public static void setNeedSqlMonitor(boolean aNeed) {
        needSqlMonitor = aNeed;
    }

    public static boolean isNeedSqlMonitor() {
        return needSqlMonitor;
    }

    public static JMTimeGroup getJmTimeGroup() {
        return TIME_GROUP;
    }

    /**
     * The sums of each depth aFromLevel..aToLevel of the tag tree under aRoot (depth 1 = its
     * children): one OutSumInfo per depth, one JMSumObject per node of that depth.
     */
    public static List<OutSumInfo> getSumOutList(JMObject aRoot, int aFromLevel, int aToLevel) {
        List<OutSumInfo> result = new ArrayList<OutSumInfo>();
        for (int fLevel = aFromLevel; fLevel <= aToLevel; fLevel++) {
            List<JMSumObject> fData = new ArrayList<JMSumObject>();
            collect(aRoot, new ArrayList<String>(), 0, fLevel, fData);
            result.add(new OutSumInfo(fLevel, fData));
        }
        return result;
    }

    private static void collect(JMObject aNode, List<String> aPath, int aDepth, int aLevel, List<JMSumObject> aOut) {
        if (aDepth == aLevel) {
            aOut.add(new JMSumObject(aPath, aNode.getCallCount(), aNode.getCallTime()));
            return;
        }
        for (JMObject fChild : aNode.getChilds()) {
            aPath.add(fChild.getTag());
            collect(fChild, aPath, aDepth + 1, aLevel, aOut);
            aPath.remove(aPath.size() - 1);
        }
    }

    /** The SQL tag tree as indented lines (tag, count, milliseconds). */
    public static String outTrackSQLInfo() {
        StringBuilder result = new StringBuilder();
        JMManager.getSQLTrackRoot().copy().outText(result, 0);
        return result.toString();
    }

    /** The timed-call trees as indented lines. */
    public static String outTrackTimeInfo() {
        return TIME_GROUP.outText();
    }

    /** The statements counted under the tag path (tags compared ignoring case), one per line; "" when none. */
    public static String printTrackSQLInfo(String[] aTags) {
        JMObject fNode = JMManager.getSQLTrackRoot();
        for (String fTag : aTags) {
            JMObject fNext = null;
            for (JMObject fChild : fNode.getChilds()) {
                if (fChild.getTag().equalsIgnoreCase(fTag.trim())) {
                    fNext = fChild;
                    break;
                }
            }
            if (fNext == null) {
                return "";
            }
            fNode = fNext;
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, long[]> fEntry : fNode.getSQLs().entrySet()) {
            result.append(fEntry.getKey()).append(" count=").append(fEntry.getValue()[0]).append(" time=")
                    .append(fEntry.getValue()[1]).append("ms\n");
        }
        return result.toString();
    }

    /** Forgets the counted statements and timed calls. */
    public static void dataClear() {
        JMManager.clearSQLTrack();
        TIME_GROUP.clear();
    }
}
