package com.rentedex.cap4.form.bean;

import com.rentedex.ctp.util.JDBCAgent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds and checks the single-column indexes the module puts on form data tables (for the
 * unique-field groups). Index names are idx_&lt;table&gt;_&lt;field&gt;.
 */
public class FormTableIndexBean implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    /** The name of the index on one column of a form table. */
    public String getIndexName(String tableName, String fieldName) {
        // Table formmain_0001 with field field0003 gives idx_formmain_0001_field0003.
        return "idx_" + tableName + "_" + fieldName;
    }

    /** The statement that creates the index on the column. */
    public String createColumnIndexSql(String tableName, String fieldName) {
        return "create index " + getIndexName(tableName, fieldName) + " on " + tableName + " (" + fieldName + ")";
    }

    /**
     * The statement that drops the index on the column; {@code indexName} when given, else the
     * module's name for it.
     */
    public String dropColumnIndexSql(String indexName, String tableName, String fieldName) {
        // A blank name counts as none and falls back to the module's name for the index.
        String name = indexName == null || indexName.trim().isEmpty() ? getIndexName(tableName, fieldName) : indexName;
        return "drop index " + name + " on " + tableName;
    }

    /** Whether the column has an index (read from the database's metadata). */
    public boolean checkIndex(JDBCAgent jdbc, String tableName, String fieldName) throws SQLException {
        return !getIndexNames(jdbc, tableName, fieldName).isEmpty();
    }

    /** Names of the indexes whose first column is the given one. */
    public List<String> getIndexNames(JDBCAgent jdbc, String tableName, String fieldName) throws SQLException {
        List<String> names = new ArrayList<String>();
        List<Object> params = new ArrayList<Object>();
        params.add(tableName);
        params.add(fieldName);
        // Only the current database (database()) is searched. seq_in_index = 1 also keeps
        // multi-column indexes that start with the column.
        jdbc.execute("select index_name from information_schema.statistics where table_schema = database() and table_name = ? "
                + "and column_name = ? and seq_in_index = 1", params);
        for (java.util.Map<String, Object> row : jdbc.resultSetToList()) {
            // The case of the column label depends on the driver, so both spellings are tried.
            Object n = row.get("index_name");
            if (n == null) {
                n = row.get("INDEX_NAME");
            }
            if (n != null) {
                names.add(String.valueOf(n));
            }
        }
        return names;
    }
}
