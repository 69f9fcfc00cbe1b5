/* Stand-in for the platform's JDBC tracking: the kind of a SQL statement. Only the members this module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj;

public enum JMSQLOperation {
    Select, Insert, Update, Delete, Other;

    /** The kind of a statement from its first word (WITH counts as a select). */
    public static JMSQLOperation parse(String aSQL) {
        if (aSQL == null) {
            return Other;
        }
        String fText = aSQL.trim();
        int fEnd = 0;
        while (fEnd < fText.length() && Character.isLetter(fText.charAt(fEnd))) {
            fEnd++;
        }
        String fWord = fText.substring(0, fEnd).toLowerCase();
        if ("select".equals(fWord) || "with".equals(fWord)) {
            return Select;
        }
        if ("insert".equals(fWord) || "replace".equals(fWord)) {
            return Insert;
        }
        if ("update".equals(fWord)) {
            return Update;
        }
        if ("delete".equals(fWord)) {
            return Delete;
        }
        return Other;
    }
}
