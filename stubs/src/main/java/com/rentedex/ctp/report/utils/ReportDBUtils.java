/* Stand-in for the report engine's database helper: only the members this module calls. Answers from the type of the
   database the platform runs on (MariaDB, which counts as MySQL). */
package com.rentedex.ctp.report.utils;

import com.rentedex.ctp.util.JDBCAgent;

public class ReportDBUtils {

    private static String dbType() {
        String t = JDBCAgent.getDBType();
        return t == null ? "" : t.toLowerCase();
    }

    /** MySQL or MariaDB. */
    public static boolean isMySQLRuntime() {
        String t = dbType();
        return t.contains("mysql") || t.contains("mariadb");
    }

    public static boolean isOracleRuntime() {
        return dbType().contains("oracle");
    }

    public static boolean isSQLServerRuntime() {
        String t = dbType();
        return t.contains("sqlserver") || t.contains("sql server");
    }

    public static boolean isPostgreSQLRuntime() {
        String t = dbType();
        return t.contains("postgre");
    }

    /** The DM (Dameng) database. */
    public static boolean isDMSQLRuntime() {
        String t = dbType();
        return t.equals("dm") || t.startsWith("dm") || t.contains("dameng");
    }
}
