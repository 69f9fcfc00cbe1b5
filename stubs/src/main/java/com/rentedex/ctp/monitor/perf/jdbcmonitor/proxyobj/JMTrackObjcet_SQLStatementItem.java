/* Stand-in for the platform's JDBC tracking: one statement run through the proxy driver. Only the members this
 * module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj;

public class JMTrackObjcet_SQLStatementItem {

    private final String sql;
    private final String params;
    private final long startTime;
    private final String[] tags;
    private volatile long endTime;

    public JMTrackObjcet_SQLStatementItem(String sql, String params, String[] tags) {
        this.sql = sql;
        this.params = params;
        this.tags = tags;
        this.startTime = System.currentTimeMillis();
    }

    public String getSQL() {
        return sql;
    }

    /** The bound parameters as text ("[1=a, 2=b]"), or "" when there are none. */
    public String getParams() {
        return params;
    }

    /** Epoch milliseconds when the statement started. */
    public long getStartTime() {
        return startTime;
    }

    /** Milliseconds used: up to now while it runs, up to its end once ended. */
    public long getUseTime() {
        long fEnd = endTime;
        return (fEnd == 0 ? System.currentTimeMillis() : fEnd) - startTime;
    }

    public boolean isEnded() {
        return endTime != 0;
    }

    /** The tag path of the thread that ran it (may be empty). */
    public String[] getTags() {
        return tags;
    }

    public void end() {
        endTime = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return sql + " params:" + params + " time:" + getUseTime() + "ms";
    }
}
