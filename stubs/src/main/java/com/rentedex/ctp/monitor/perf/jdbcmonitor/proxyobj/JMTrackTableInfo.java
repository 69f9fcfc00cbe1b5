/* Stand-in for the platform's JDBC tracking: the tables one statement (or one announced write) touches, with
 * tags that listeners set and read. Only the members this module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JMTrackTableInfo {

    private final JMSQLOperation operation;
    private final List<String> tableNames;
    private final Map<String, Object> tags = new ConcurrentHashMap<String, Object>();

    public JMTrackTableInfo(JMSQLOperation operation, List<String> tableNames) {
        this.operation = operation;
        this.tableNames = tableNames == null ? null : Collections.unmodifiableList(new ArrayList<String>(tableNames));
    }

    public JMSQLOperation getOperation() {
        return operation;
    }

    /** The table names, or null when the statement names none that could be read. */
    public List<String> getTableNames() {
        return tableNames;
    }

    /** The tag's value when it is of aClass, otherwise null. */
    public <T> T getTagValue(String aName, Class<T> aClass) {
        Object fValue = tags.get(aName);
        return aClass.isInstance(fValue) ? aClass.cast(fValue) : null;
    }

    /** Sets a tag; a null value removes it. */
    public void setTagValue(String aName, Object aValue) {
        if (aValue == null) {
            tags.remove(aName);
        } else {
            tags.put(aName, aValue);
        }
    }

    void copyTagsFrom(JMTrackTableInfo aOther) {
        tags.putAll(aOther.tags);
    }

    /** True when this and aTableNames name a table in common (ignoring case). */
    boolean sharesTable(List<String> aTableNames) {
        if (tableNames == null || aTableNames == null) {
            return false;
        }
        for (String fName : aTableNames) {
            for (String fOwn : tableNames) {
                if (fOwn.equalsIgnoreCase(fName)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return operation + " " + tableNames + " " + tags;
    }
}
