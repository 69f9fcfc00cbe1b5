/* Stand-in for the platform's JDBC tracking: timed calls grouped by time segment. Only the members this module
 * calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A tag tree whose first level is the time segment (its start, "yyyy-MM-dd HH:mm") a call ended in,
 * the levels below it the call's tags. Only the newest segments are kept.
 */
public class JMTimeObject {

    private static final int C_iKeepSegments = 24;

    private final String name;
    private final long segmentMillis;
    private final JMObject root;

    public JMTimeObject(String name, long segmentMillis) {
        this.name = name;
        this.segmentMillis = segmentMillis;
        this.root = new JMObject(name);
    }

    public String getName() {
        return name;
    }

    /** Counts one call of aTime ms that ended at aEndTime. */
    public void addCall(String[] aTags, long aEndTime, long aTime) {
        long fStart = aEndTime - aEndTime % segmentMillis;
        String fSegment = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(fStart));
        synchronized (root) {
            String[] fPath = new String[(aTags == null ? 0 : aTags.length) + 1];
            fPath[0] = fSegment;
            if (aTags != null) {
                System.arraycopy(aTags, 0, fPath, 1, aTags.length);
            }
            root.addCall(fPath, aTime);
            while (root.getChilds().size() > C_iKeepSegments) {
                root.removeFirstChild();
            }
        }
    }

    /** A detached copy of the tree (root, segments, then the tag levels). */
    public JMObject copyToReport() {
        synchronized (root) {
            return root.copy();
        }
    }

    public void clear() {
        synchronized (root) {
            root.clear();
        }
    }
}
