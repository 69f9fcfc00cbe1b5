/* Stand-in for the platform's JDBC tracking: the sums of one level of the statement tag tree. Only the members
 * this module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor;

import java.util.List;

public class OutSumInfo {

    private final int level;
    private final List<JMSumObject> levelData;

    public OutSumInfo(int level, List<JMSumObject> levelData) {
        this.level = level;
        this.levelData = levelData;
    }

    /** The depth: 1 for the outermost tags. */
    public int getLevel() {
        return level;
    }

    /** One sum per tag path of this depth. */
    public List<JMSumObject> getLevelData() {
        return levelData;
    }
}
