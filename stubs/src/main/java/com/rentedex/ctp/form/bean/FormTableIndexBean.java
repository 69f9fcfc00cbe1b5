/* Stand-in for the platform's form table index helper: only the members this module calls. */
package com.rentedex.ctp.form.bean;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.rentedex.ctp.common.exceptions.BusinessException;
import com.rentedex.ctp.util.JDBCAgent;

public class FormTableIndexBean {

    /** The name given to the single-column index of a form column. */
    public String getColumnIndexName(String tableName, String field) {
        return ("idx_" + tableName + "_" + field).toLowerCase();
    }

    /** Whether the table already has the column's index (MariaDB information schema). */
    public boolean checkIndex(JDBCAgent jdbc, String tableName, String field) throws BusinessException {
        List<Object> params = new ArrayList<Object>();
        params.add(tableName);
        params.add(getColumnIndexName(tableName, field));
        try {
            jdbc.execute("select count(1) as c from information_schema.statistics where table_schema = database()"
                    + " and table_name = ? and index_name = ?", params);
            Map<String, Object> row = jdbc.resultSetToMap();
            Object c = row == null ? null : (row.containsKey("c") ? row.get("c") : row.get("C"));
            return c instanceof Number && ((Number) c).intValue() > 0;
        } catch (SQLException e) {
            throw new BusinessException(e.getMessage(), e);
        }
    }

    public String createColumnIndexSql(String tableName, String field) {
        return "create index " + getColumnIndexName(tableName, field) + " on " + tableName + " (" + field + ")";
    }

    public String dropColumnIndexSql(String tableName, String field) {
        return "drop index " + getColumnIndexName(tableName, field) + " on " + tableName;
    }
}
