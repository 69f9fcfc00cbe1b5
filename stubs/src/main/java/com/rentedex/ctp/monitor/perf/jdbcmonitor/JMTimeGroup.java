/* Stand-in for the platform's JDBC tracking: the set of timed-call trees, one per segment length. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor;

import java.util.LinkedHashMap;
import java.util.Map;

public class JMTimeGroup {

    private final Map<String, JMTimeObject> timeObjs = new LinkedHashMap<String, JMTimeObject>();

    public synchronized void addTimeObj(JMTimeObject aTimeObj) {
        timeObjs.put(aTimeObj.getName(), aTimeObj);
    }

    /** The tree of that name, or null. */
    public synchronized JMTimeObject getTimeObj(String aName) {
        return timeObjs.get(aName);
    }

    /** Counts one call in every tree. */
    public synchronized void addCall(String[] aTags, long aEndTime, long aTime) {
        for (JMTimeObject fObj : timeObjs.values()) {
            fObj.addCall(aTags, aEndTime, aTime);
        }
    }

    public synchronized void clear() {
        for (JMTimeObject fObj : timeObjs.values()) {
            fObj.clear();
        }
    }

    /** Each tree as indented text. */
    public synchronized String outText() {
        StringBuilder result = new StringBuilder();
        for (JMTimeObject fObj : timeObjs.values()) {
            fObj.copyToReport().outText(result, 0);
        }
        return result.toString();
    }
}
