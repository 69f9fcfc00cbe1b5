/*
 * Maps a DBTypes value to a new SQLExplainService instance on every call; a null type throws
 * NullPointerException at the first equals check.
 */
package com.rentedex.cap4.monitor.perf.service;

/**
 * @Title SQLExplainFactory
 */
public class SQLExplainFactory {

    public static SQLExplainService getService(DBTypes type) {
        SQLExplainService service = null;
        if (type.equals(DBTypes.MySQL)) {
            service = new MySQLExplainServiceImpl();
        } else if (type.equals(DBTypes.Oracle)) {
            service = new OracleSQLExplainServiceImpl();
        } else if (type.equals(DBTypes.SQLServer)) {
            service = new SQLServerSQLExplainServiceImpl();
        } else if (type.equals(DBTypes.PostgreSQL)) {
            service = new PostgreSQLExplainServiceImpl();
        }
        // Stays null only for a DBTypes value not matched by the branches above.
        return service;
    }

}
