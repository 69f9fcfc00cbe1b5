/* Stand-in for the platform's stored procedure caller: only the members this module calls. */
package com.rentedex.ctp.util;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/** Calls a stored procedure on the current transaction's connection (or a pool connection outside one). */
public final class StoredProcedureCaller {

    private StoredProcedureCaller() {
    }

    /**
     * Calls the procedure ("{call name(?,?,?)}"): the given values fill the first placeholders as IN parameters, the
     * one placeholder after them is a BIGINT OUT parameter whose value is returned (as a Long). With no placeholder
     * left, returns null.
     */
    public static Object execute(String call, Object... params) throws SQLException {
        int marks = 0;
        for (int i = 0; i < call.length(); i++) {
            if (call.charAt(i) == '?') {
                marks++;
            }
        }
        int in = params == null ? 0 : params.length;
        DataSource ds = JDBCAgent.getDataSource();
        Connection c = DataSourceUtils.getConnection(ds);
        try {
            CallableStatement cs = c.prepareCall(call);
            try {
                for (int i = 0; i < in; i++) {
                    cs.setObject(i + 1, params[i]);
                }
                boolean hasOut = marks > in;
                if (hasOut) {
                    cs.registerOutParameter(in + 1, Types.BIGINT);
                }
                cs.execute();
                if (!hasOut) {
                    return null;
                }
                long v = cs.getLong(in + 1);
                return cs.wasNull() ? null : Long.valueOf(v);
            } finally {
                cs.close();
            }
        } finally {
            DataSourceUtils.releaseConnection(c, ds);
        }
    }
}
