/*
 * Hands out JDBC connections for the explain DAO. It prefers the JDBCAgent data source and falls
 * back to a direct MySQL driver connection. Callers must check for null and release the connection
 * through close.
 */
package com.rentedex.cap4.monitor.perf.dao;

import com.rentedex.ctp.common.log.CtpLogFactory;
import com.rentedex.ctp.util.JDBCAgent;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.commons.logging.Log;

/**
 * @Title ConnectionUtil
 */
public class ConnectionUtil {

    private static final Log LOGGER = CtpLogFactory.getLog(ConnectionUtil.class);

    public static Connection getConn() {
        DataSource ds = JDBCAgent.getDataSource();
        Connection conn = null;
        if (ds != null) {
            conn = JDBCAgent.getConnection();
        }
        // Covers both a missing data source and JDBCAgent returning no connection; if the fallback
        // also fails, the method returns null.
        if (conn == null) {
            conn = getNewConn();
        }
        return conn;
    }

    private static Connection getNewConn() {
        try {
            Class.forName("com.mysql.jdbc.Driver");
            return DriverManager.getConnection("");
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Expects a non-null connection; a SQLException on close is logged, not rethrown.
     */
    public static void close(Connection conn) {
        try {
            conn.close();
        } catch (SQLException e) {
            LOGGER.error(e.getMessage(), e);
        }
    }

}
