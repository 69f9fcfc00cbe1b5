/*
 * Lists a MySQL table's indexes by querying information_schema.statistics for the current database
 * through a JDBC connection obtained from ConnectionUtil. Each result row becomes one IndexInfo
 * holding the index name, the column, its position within the index and the uniqueness flag.
 * Errors are logged rather than thrown, and the result set, statement and connection are closed in
 * a finally block.
 */
package com.rentedex.cap4.monitor.perf.dao;

import com.rentedex.cap4.monitor.perf.po.IndexInfo;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * @Title MySQLIndexDaoImpl
 */
public class MySQLIndexDaoImpl implements MySQLIndexDao {

    private static final Log LOGGER = CtpLogFactory.getLog(MySQLIndexDaoImpl.class);

    /**
     * Reads the table's indexes from information_schema (one IndexInfo per indexed column, in index
     * order); an empty list when the table has none or the query fails.
     */
    @Override
    public List<IndexInfo> getIndexs(String tableName) {
        List<IndexInfo> iis = new ArrayList<IndexInfo>();
        // A null connection returns the empty list before any statement is prepared, so the
        // finally block never runs with a null connection.
        Connection conn = ConnectionUtil.getConn();
        if (conn == null) {
            return iis;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // Limiting to table_schema = database() keeps same-named tables in other schemas out
            // of the result, and ordering by index name and then seq_in_index groups each index's
            // columns in their position order.
            ps = conn.prepareStatement("select table_name, index_name, column_name, seq_in_index, non_unique"
                    + " from information_schema.statistics where table_schema = database() and table_name = ?"
                    + " order by index_name, seq_in_index");
            // The table name is bound as a parameter rather than concatenated into the SQL text.
            ps.setString(1, tableName);
            rs = ps.executeQuery();
            while (rs.next()) {
                IndexInfo ii = new IndexInfo();
                ii.setTableName(rs.getString(1));
                ii.setIndexName(rs.getString(2));
                ii.setColumnName(rs.getString(3));
                ii.setSeqInIndex(rs.getInt(4));
                // MySQL reports non_unique as 0 for unique indexes, including the primary key, so
                // 0 maps to unique = true.
                ii.setUnique(rs.getInt(5) == 0);
                iis.add(ii);
            }
        } catch (SQLException e) {
            // The exception is logged and swallowed; any rows added before the failure stay in the
            // returned list, so the result can be partial as well as empty.
            LOGGER.error(e.getMessage(), e);
        } finally {
            // Closes in reverse order of opening, result set, then statement, then connection,
            // each in its own try so a failure closing one still lets the others close.
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            ConnectionUtil.close(conn);
        }
        return iis;
    }

}
