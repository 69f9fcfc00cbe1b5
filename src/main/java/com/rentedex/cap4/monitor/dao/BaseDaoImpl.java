/*
 * Helper for DAO query builders that turns a two-element "createTime" list in a parameter map into
 * HQL range conditions. The text is appended to an HQL string that already has a WHERE clause, so
 * each condition starts with AND. The map is changed in place: the list is swapped for Date-valued
 * start and end parameters.
 */
package com.rentedex.cap4.monitor.dao;

import com.rentedex.ctp.util.DateUtil;
import com.rentedex.ctp.util.Strings;

import java.util.List;
import java.util.Map;

public class BaseDaoImpl {
    public void handleCreateTime(StringBuilder hql, Map<String, Object> params, String tableName, String timeColName) {
        // Only a List value triggers the range; any other value, or no key, leaves both hql and
        // params unchanged.
        if (params.containsKey("createTime") && params.get("createTime") instanceof List) {
            String tableNameIn = "ss";
            String timeColNameIn = "createTime";
            // Expects index 0 as the start and index 1 as the end; an empty string at either index
            // skips that bound, so a list of "", "x" adds only the upper limit.
            List times = (List) params.get("createTime");
            // The raw list is dropped so it is not bound as a parameter that has no placeholder in
            // the query.
            params.remove("createTime");
            if (Strings.isNotEmpty(tableName)) {
                tableNameIn = tableName;
            }
            if (Strings.isNotEmpty(timeColName)) {
                timeColNameIn = timeColName;
            }
            if (Strings.isNotEmpty(times.get(0).toString())) {
                hql.append(" AND " + tableNameIn + "." + timeColNameIn + " >= :createTimeStart");
                params.put("createTimeStart", DateUtil.toDate(times.get(0).toString()));
            }
            if (Strings.isNotEmpty(times.get(1).toString())) {
                hql.append(" AND " + tableNameIn + "." + timeColNameIn + " <= :createTimeEnd");
                params.put("createTimeEnd", DateUtil.toDate(times.get(1).toString()));
            }
        }
    }

    /**
     * Defaults to alias "ss" and column "createTime".
     */
    public void handleCreateTime(StringBuilder hql, Map<String, Object> params) {
        handleCreateTime(hql, params, null, null);
    }
}
