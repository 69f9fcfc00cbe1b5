/*
 * Executes MySQL EXPLAIN on the given SQL over a connection from ConnectionUtil and maps each
 * result row into a MySQLExplain. Columns that some servers omit are first probed through the
 * result set metadata. SQL errors are logged and reported as null. The statement, result set and
 * connection are closed on every path once a connection was obtained.
 */
package com.rentedex.cap4.monitor.perf.dao;

import com.rentedex.cap4.monitor.perf.po.MySQLExplain;
import com.rentedex.cap4.monitor.perf.po.SQLExplain;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * @Title MySQLExplainDaoImpl
 */
public class MySQLExplainDaoImpl implements MySQLExplainDao {

    private static final Log LOGGER = CtpLogFactory.getLog(MySQLExplainDaoImpl.class);

    @Override
    public List<SQLExplain> getSQLExplain(String sql) {
        Connection conn = ConnectionUtil.getConn();
        // No connection means no plan; callers treat null as a failed analysis, distinct from an
        // empty list.
        if (conn == null) {
            return null;
        }
        PreparedStatement ps = null;
        ResultSet rs = null;
        try {
            // The SQL text is appended verbatim after explain, so it must be a single statement
            // MySQL can explain.
            ps = conn.prepareStatement("explain " + sql);
            rs = ps.executeQuery();
            List<SQLExplain> ses = new ArrayList<SQLExplain>();
            while (rs.next()) {
                MySQLExplain se = new MySQLExplain();
                // getInt returns 0 for SQL NULL, so the null check leaves id unset for rows such
                // as UNION RESULT that carry no id.
                if (rs.getObject("id") != null) {
                    se.setId(rs.getInt("id"));
                }
                se.setSelectType(rs.getString("select_type"));
                se.setTable(rs.getString("table"));
                se.setPartitions(hasColumn(rs, "partitions") ? rs.getString("partitions") : null);
                se.setType(rs.getString("type"));
                se.setPossibleKeys(rs.getString("possible_keys"));
                se.setKey(rs.getString("key"));
                if (rs.getObject("key_len") != null) {
                    se.setKeyLen(rs.getInt("key_len"));
                }
                se.setRef(rs.getString("ref"));
                if (rs.getObject("rows") != null) {
                    se.setRows(rs.getLong("rows"));
                }
                // filtered is read only when the column exists and is non-null; otherwise the
                // field keeps its default.
                if (hasColumn(rs, "filtered") && rs.getObject("filtered") != null) {
                    se.setFiltered(rs.getInt("filtered"));
                }
                se.setExtra(rs.getString("Extra"));
                ses.add(se);
            }
            // An empty list means EXPLAIN produced no rows; null is returned only on no connection
            // or a SQLException.
            return ses;
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        } finally {
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                    LOGGER.error(e.getMessage(), e);
                }
            }
            // Reached on success and failure alike, so each call opens and closes its own
            // connection.
            ConnectionUtil.close(conn);
        }
        return null;
    }

    // MariaDB's plain EXPLAIN has no partitions and filtered columns (MySQL 5.7+ has them).
    private static boolean hasColumn(ResultSet rs, String name) throws SQLException {
        // Matches by column label ignoring case; the metadata is read again on each pass and for
        // every row.
        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
            if (name.equalsIgnoreCase(rs.getMetaData().getColumnLabel(i))) {
                return true;
            }
        }
        return false;
    }

}
