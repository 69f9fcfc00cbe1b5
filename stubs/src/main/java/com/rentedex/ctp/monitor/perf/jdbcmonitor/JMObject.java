/* Stand-in for the platform's JDBC tracking: one node of a tag tree (a tag with call count and time, its child
 * tags and the statements run under it). Only the members this module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JMObject {

    private final String tag;
    private long callCount;
    private long callTime;
    private final Map<String, JMObject> childs = new LinkedHashMap<String, JMObject>();
    private final Map<String, long[]> sqls = new LinkedHashMap<String, long[]>();

    public JMObject(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public synchronized long getCallCount() {
        return callCount;
    }

    /** Milliseconds. */
    public synchronized long getCallTime() {
        return callTime;
    }

    /** A copy of the child list, in the order the tags first came. */
    public synchronized List<JMObject> getChilds() {
        return new ArrayList<JMObject>(childs.values());
    }

    public synchronized JMObject getChild(String aTag) {
        return childs.get(aTag);
    }

    synchronized JMObject getOrNewChild(String aTag) {
        JMObject result = childs.get(aTag);
        if (result == null) {
            result = new JMObject(aTag);
            childs.put(aTag, result);
        }
        return result;
    }

    /** Drops the oldest child and takes its totals off this node. */
    synchronized void removeFirstChild() {
        if (childs.isEmpty()) {
            return;
        }
        JMObject fFirst = childs.values().iterator().next();
        childs.remove(fFirst.getTag());
        callCount -= fFirst.getCallCount();
        callTime -= fFirst.getCallTime();
    }

    synchronized void addCall(long aTime) {
        callCount++;
        callTime += aTime;
    }

    /** Counts one call of aTime ms at this node and every node of aTags below it. */
    void addCall(String[] aTags, long aTime) {
        JMObject fNode = this;
        fNode.addCall(aTime);
        if (aTags != null) {
            for (String fTag : aTags) {
                fNode = fNode.getOrNewChild(fTag == null ? "" : fTag);
                fNode.addCall(aTime);
            }
        }
    }

    synchronized void addSQL(String aSQL, long aTime) {
        long[] fSum = sqls.get(aSQL);
        if (fSum == null) {
            fSum = new long[2];
            sqls.put(aSQL, fSum);
        }
        fSum[0]++;
        fSum[1] += aTime;
    }

    /** The statements run at this node: text to {count, milliseconds}. */
    public synchronized Map<String, long[]> getSQLs() {
        Map<String, long[]> result = new LinkedHashMap<String, long[]>();
        for (Map.Entry<String, long[]> fEntry : sqls.entrySet()) {
            result.put(fEntry.getKey(), fEntry.getValue().clone());
        }
        return result;
    }

    synchronized void clear() {
        callCount = 0;
        callTime = 0;
        childs.clear();
        sqls.clear();
    }

    /** A deep copy, detached from further counting. */
    public synchronized JMObject copy() {
        JMObject result = new JMObject(tag);
        result.callCount = callCount;
        result.callTime = callTime;
        result.sqls.putAll(getSQLs());
        for (JMObject fChild : childs.values()) {
            result.childs.put(fChild.getTag(), fChild.copy());
        }
        return result;
    }

    /** This node and its subtree as indented lines: tag, count, time. */
    public void outText(StringBuilder aOut, int aLevel) {
        for (int i = 0; i < aLevel; i++) {
            aOut.append("  ");
        }
        aOut.append(tag).append(" count=").append(getCallCount()).append(" time=").append(getCallTime())
                .append("ms\n");
        for (JMObject fChild : getChilds()) {
            fChild.outText(aOut, aLevel + 1);
        }
    }
}
