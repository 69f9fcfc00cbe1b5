/* Stand-in for the platform's JDBC tracking: the slow-statement event. Only the members this module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor;

import com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj.JMTrackObjcet_SQLStatementItem;

public interface IOnSQLTimeOutTrack {
    /** A statement has run longer than the SQL time-out; aTags is the tag path of its thread. */
    void onTrack(String[] aTags, JMTrackObjcet_SQLStatementItem aSQLItem);
}
