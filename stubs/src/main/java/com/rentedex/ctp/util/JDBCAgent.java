/* Stand-in for the platform's plain-SQL agent: only the members this module calls. Runs SQL over the host's
 * connection pool (bean "dataSource"): inside a request on the request transaction's connection, otherwise (and
 * always with new JDBCAgent(true)) on a connection of its own in auto-commit. */
package com.rentedex.ctp.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.dialect.Dialect;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

import com.rentedex.ctp.common.AppContext;
import com.rentedex.ctp.common.SystemEnvironment;
import com.rentedex.ctp.common.exceptions.BusinessException;

public class JDBCAgent {

    /** The database type names the module compares with (MariaDB answers as MySQL). */
    private static final String DB_TYPE = "MySQL";

    private final boolean ownConnection;

    private Connection connection;

    private Statement statement;

    private ResultSet resultSet;

    /** SQL on the current transaction's connection when there is one. */
    public JDBCAgent() {
        this(false);
    }

    /** With true, SQL on a connection of its own, committed statement by statement. */
    public JDBCAgent(boolean ownConnection) {
        this.ownConnection = ownConnection;
    }

    public static DataSource getDataSource() {
        DataSource ds = (DataSource) AppContext.getBean("dataSource");
        if (ds == null) {
            throw new IllegalStateException("No dataSource bean: the host has not started");
        }
        return ds;
    }

    /** A connection of the pool (the current transaction's one inside a transaction); the caller closes it. */
    public static Connection getConnection() {
        return DataSourceUtils.getConnection(getDataSource());
    }

    /** A connection of the pool, outside any transaction, in auto-commit; the caller closes it. */
    public static Connection getRawConnection() throws SQLException {
        Connection c = getDataSource().getConnection();
        c.setAutoCommit(true);
        return c;
    }

    public static String getDBType() {
        return DB_TYPE;
    }

    public Dialect getDialect() {
        return SystemEnvironment.getDialect();
    }

    /** On the transaction's connection, the Hibernate session's pending writes go first, so the SQL sees them. */
    private Connection connection() throws SQLException {
        if (!ownConnection) {
            Object sf = AppContext.getBean("sessionFactory");
            Object holder = sf == null ? null : TransactionSynchronizationManager.getResource(sf);
            if (holder instanceof SessionHolder) {
                ((SessionHolder) holder).getSession().flush();
            }
        }
        if (connection == null) {
            connection = ownConnection ? getRawConnection() : DataSourceUtils.getConnection(getDataSource());
        }
        return connection;
    }

    private void closeResult() {
        if (resultSet != null) {
            try {
                resultSet.close();
            } catch (SQLException e) {
                // closing a finished result; nothing to recover
            }
            resultSet = null;
        }
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                // closing a finished statement; nothing to recover
            }
            statement = null;
        }
    }

    /** Runs one statement; a query's rows are read with getQueryResult/resultSetToList/resultSetToMap.
     *  Returns the update count (-1 for a query). */
    public int execute(String sql) throws SQLException {
        closeResult();
        statement = connection().createStatement();
        if (statement.execute(sql)) {
            resultSet = statement.getResultSet();
            return -1;
        }
        return statement.getUpdateCount();
    }

    /** As execute(sql), with "?" parameters. */
    public int execute(String sql, List<?> params) throws SQLException {
        closeResult();
        PreparedStatement ps = connection().prepareStatement(sql);
        statement = ps;
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
        }
        if (ps.execute()) {
            resultSet = ps.getResultSet();
            return -1;
        }
        return ps.getUpdateCount();
    }

    /** Runs the statements as one batch; their update counts. */
    public int[] executeBatch(List<String> sqls) throws BusinessException, SQLException {
        closeResult();
        statement = connection().createStatement();
        for (String sql : sqls) {
            statement.addBatch(sql);
        }
        return statement.executeBatch();
    }

    /** Starts a batch of one statement with "?" parameters. */
    public void batch1Prepare(String sql) throws SQLException {
        closeResult();
        statement = connection().prepareStatement(sql);
    }

    /** Adds one set of parameters to the batch. */
    public void batch2Add(List<?> params) throws SQLException {
        PreparedStatement ps = (PreparedStatement) statement;
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        ps.addBatch();
    }

    /** Runs the batch; the number of rows it touched. */
    public int batch3Execute() throws SQLException {
        int total = 0;
        for (int n : statement.executeBatch()) {
            if (n > 0) {
                total += n;
            } else if (n == Statement.SUCCESS_NO_INFO) {
                total++;
            }
        }
        return total;
    }

    /** The rows of the last query. */
    public ResultSet getQueryResult() {
        return resultSet;
    }

    /** The remaining rows of the last query, each a map from lower-case column label to value. */
    public List<Map<String, Object>> resultSetToList() throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        if (resultSet == null) {
            return rows;
        }
        ResultSetMetaData md = resultSet.getMetaData();
        int n = md.getColumnCount();
        while (resultSet.next()) {
            Map<String, Object> row = new LinkedHashMap<String, Object>();
            for (int i = 1; i <= n; i++) {
                row.put(md.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The next row of the last query (an empty map when there is none). */
    public Map<String, Object> resultSetToMap() throws SQLException {
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        if (resultSet != null && resultSet.next()) {
            ResultSetMetaData md = resultSet.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                row.put(md.getColumnLabel(i).toLowerCase(), resultSet.getObject(i));
            }
        }
        return row;
    }

    /** One page of a query's rows into the FlipInfo (its total and data); returns the page's rows. */
    public List<Map<String, Object>> findByPaging(String sql, List<?> params, FlipInfo fi) throws SQLException {
        execute("select count(*) from (" + sql + ") t_count", params);
        int total = resultSet != null && resultSet.next() ? resultSet.getInt(1) : 0;
        String pageSql = sql;
        int size = fi.getSize();
        if (size > 0 && size < Integer.MAX_VALUE) {
            int page = Math.max(1, fi.getPage());
            pageSql = sql + " limit " + size + " offset " + ((long) (page - 1) * size);
        }
        execute(pageSql, params);
        List<Map<String, Object>> rows = resultSetToList();
        fi.setTotal(total);
        fi.setData(rows);
        return rows;
    }

    /** Frees the statement and gives the connection back (a transaction's connection stays with it). */
    public void close() {
        closeResult();
        if (connection != null) {
            if (ownConnection) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    // the pool takes the connection back anyway
                }
            } else {
                DataSourceUtils.releaseConnection(connection, getDataSource());
            }
            connection = null;
        }
    }
}
