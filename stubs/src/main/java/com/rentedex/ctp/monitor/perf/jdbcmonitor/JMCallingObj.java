/* Stand-in for the platform's JDBC tracking: one timed call (a form operation) with its tag path. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor;

import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackUtils;

/** Started when made; end() counts it in the time groups (JMTrackUtils.getJmTimeGroup()) once. */
public class JMCallingObj {

    private final String[] tags;
    private final long startTime;
    private volatile long endTime;

    public JMCallingObj(String... tags) {
        this.tags = tags == null ? new String[0] : tags.clone();
        this.startTime = System.currentTimeMillis();
    }

    public String[] getTags() {
        return tags.clone();
    }

    public long getStartTime() {
        return startTime;
    }

    /** Ends the call (the first time only) and returns its milliseconds. */
    public synchronized long end() {
        if (endTime == 0) {
            endTime = System.currentTimeMillis();
            JMTrackUtils.getJmTimeGroup().addCall(tags, endTime, endTime - startTime);
        }
        return endTime - startTime;
    }
}
