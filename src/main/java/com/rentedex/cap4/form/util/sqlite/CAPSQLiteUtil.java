package com.rentedex.cap4.form.util.sqlite;

import com.rentedex.ctp.common.constants.SystemProperties;
import com.rentedex.ctp.common.log.CtpLogFactory;

import java.io.File;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;

/**
 * Small SQLite databases the module keeps as files under the base folder (folder "sqlite"): the
 * cache log, unique-index results, batch import staging. Every value travels as a parameter; table
 * and column names must be plain identifiers.
 */
public final class CAPSQLiteUtil {

    private static final Log LOGGER = CtpLogFactory.getLog(CAPSQLiteUtil.class);

    private static final String FOLDER = "sqlite";

    private static final Pattern IDENTIFIER = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private static final Pattern COLUMN_TYPE = Pattern.compile("[A-Za-z][A-Za-z0-9_(), ]*");

    private CAPSQLiteUtil() {
    }

    static {
        try {
            // Loading the class registers the driver with DriverManager. A failure is only logged,
            // so later getConnection calls throw SQLException.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            LOGGER.error("SQLite驱动不可用", e);
        }
    }

    /** The database file of the given name (".db" added when missing), its folder made on demand. */
    public static File getDbFile(String dbName) {
        String base = SystemProperties.getInstance().getProperty("base.folder", System.getProperty("java.io.tmpdir"));
        File folder = new File(base, FOLDER);
        // A failure here is only logged and the file is still returned.
        if (!folder.exists() && !folder.mkdirs()) {
            LOGGER.warn("无法创建SQLite目录：" + folder.getAbsolutePath());
        }
        String name = dbName.endsWith(".db") ? dbName : dbName + ".db";
        // Only the last path segment is kept, so "x/../y" becomes sqlite/y.db and the file always
        // lies in the sqlite folder.
        return new File(folder, new File(name).getName());
    }

    /** A connection to the named database (the file is made when it does not exist). */
    public static Connection getConnection(String dbName) throws SQLException {
        return DriverManager.getConnection("jdbc:sqlite:" + getDbFile(dbName).getAbsolutePath());
    }

    public static void closeConnection(Connection connection) {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            LOGGER.error("关闭SQLite连接失败", e);
        }
    }

    /** Deletes the named database file. */
    public static boolean deleteDbFile(String dbName) {
        File f = getDbFile(dbName);
        // Gives true also when the file was already absent. It gives false only when the delete
        // fails.
        return !f.exists() || f.delete();
    }

    private static String checkName(String name) {
        // Names are spliced into the SQL text, so only plain identifiers pass. Null, empty, or
        // names with spaces or quotes throw.
        if (name == null || !IDENTIFIER.matcher(name).matches()) {
            throw new IllegalArgumentException("非法的表名或字段名：" + name);
        }
        return name;
    }

    /** Whether the database has a table of that name. */
    public static boolean isExistTable(Connection connection, String tableName) throws SQLException {
        DatabaseMetaData meta = connection.getMetaData();
        // JDBC treats the name as a LIKE pattern, so '_' matches any single character.
        ResultSet rs = meta.getTables(null, null, tableName, new String[] { "TABLE" });
        try {
            return rs.next();
        } finally {
            rs.close();
        }
    }

    /**
     * CREATE TABLE of a table with the given columns: each a name ("KEY", a text column) or a name
     * with its type ("KEY CHAR(64)").
     */
    public static String getCreateTableSql(String tableName, List<String> fields) {
        StringBuilder sb = new StringBuilder("create table ").append(checkName(tableName)).append(" (");
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String f = fields.get(i).trim();
            // The split is at the first space: "KEY CHAR(64)" gives name KEY and type CHAR(64).
            int sp = f.indexOf(' ');
            if (sp < 0) {
                sb.append(checkName(f)).append(" text");
            } else {
                String type = f.substring(sp + 1).trim();
                // The type is spliced into the SQL too. Only letters, digits, '_', parentheses,
                // commas and spaces pass, e.g. "DECIMAL(10, 2)".
                if (!COLUMN_TYPE.matcher(type).matches()) {
                    throw new IllegalArgumentException("非法的字段类型：" + type);
                }
                sb.append(checkName(f.substring(0, sp))).append(' ').append(type);
            }
        }
        return sb.append(")").toString();
    }

    /** INSERT of one row into the given columns, with a parameter per column. */
    public static String getInsertDataSql(String tableName, List<String> fields) {
        StringBuilder cols = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            if (i > 0) {
                cols.append(", ");
                marks.append(", ");
            }
            cols.append(checkName(fields.get(i)));
            marks.append('?');
        }
        return "insert into " + checkName(tableName) + " (" + cols + ") values (" + marks + ")";
    }

    public static void createTable(Connection connection, String createSql) throws SQLException {
        Statement st = connection.createStatement();
        try {
            st.executeUpdate(createSql);
        } finally {
            st.close();
        }
    }

    /** Drops the table when it exists. */
    public static void deleteTable(Connection connection, String tableName) throws SQLException {
        Statement st = connection.createStatement();
        try {
            st.executeUpdate("drop table if exists " + checkName(tableName));
        } finally {
            st.close();
        }
    }

    /** Runs one statement with its parameters; the number of rows changed. */
    public static int execute(Connection connection, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            bind(ps, params);
            return ps.executeUpdate();
        } finally {
            ps.close();
        }
    }

    /**
     * Runs the statement once per parameter row, in one transaction (a statement without rows runs
     * once, without parameters).
     */
    public static void updateBatch(Connection connection, String sql, List<List<Object>> rows) throws SQLException {
        // Without rows the SQL runs as a plain statement, so it must hold no '?' placeholders.
        if (rows == null || rows.isEmpty()) {
            Statement st = connection.createStatement();
            try {
                st.execute(sql);
            } finally {
                st.close();
            }
            return;
        }
        // The previous auto-commit mode is restored in finally, so the caller's connection keeps
        // its mode.
        boolean auto = connection.getAutoCommit();
        connection.setAutoCommit(false);
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            for (List<Object> row : rows) {
                bind(ps, row);
                ps.addBatch();
            }
            ps.executeBatch();
            connection.commit();
        } catch (SQLException e) {
            // The rollback keeps a partial batch from staying, and the original exception is
            // rethrown.
            connection.rollback();
            throw e;
        } finally {
            ps.close();
            connection.setAutoCommit(auto);
        }
    }

    /** The rows of a query, each as column name -> value. */
    public static List<Map<String, Object>> select(Connection connection, String sql, List<Object> params) throws SQLException {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        PreparedStatement ps = connection.prepareStatement(sql);
        try {
            bind(ps, params);
            ResultSet rs = ps.executeQuery();
            try {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        // Keys are the lowercased column labels (aliases), so "select KEY as K"
                        // gives key "k". When labels repeat, the later column overwrites the
                        // earlier one in the row map.
                        row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
                    }
                    list.add(row);
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
        return list;
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        if (params == null) {
            // Null params bind nothing, for statements without placeholders.
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            Object v = params.get(i);
            // JDBC indices start at 1. Any java.util.Date that is not already a Timestamp
            // (java.sql.Date included) is bound as a Timestamp with the same milliseconds.
            ps.setObject(i + 1, v instanceof java.util.Date && !(v instanceof java.sql.Timestamp) ? new java.sql.Timestamp(((java.util.Date) v).getTime()) : v);
        }
    }
}
