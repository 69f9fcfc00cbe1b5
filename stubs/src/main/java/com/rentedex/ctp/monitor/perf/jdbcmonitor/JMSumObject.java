/* Stand-in for the platform's JDBC tracking: the statement sum of one tag path. Only the members this module
 * calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JMSumObject {

    private final List<String> tags;
    private final long sumCount;
    private final long sumTime;

    public JMSumObject(List<String> tags, long sumCount, long sumTime) {
        this.tags = Collections.unmodifiableList(new ArrayList<String>(tags));
        this.sumCount = sumCount;
        this.sumTime = sumTime;
    }

    /** The tag path, outermost first. */
    public List<String> getTags() {
        return tags;
    }

    public long getSumCount() {
        return sumCount;
    }

    /** Milliseconds. */
    public long getSumTime() {
        return sumTime;
    }
}
