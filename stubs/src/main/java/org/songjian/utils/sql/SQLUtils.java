/* Stand-in for the utility library's JDBC helpers: only the members this module calls. */
package org.songjian.utils.sql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.songjian.utils.ExceptionUtils;
import org.songjian.utils.StreamUtils;
import org.songjian.utils.StringUtils;

public final class SQLUtils {

    /** Sets one item's parameters on the prepared statement. */
    public interface ISQLTask<C, T> {
        void doTask(C aContext, PreparedStatement aPs, T aItem) throws Exception;
    }

    private SQLUtils() {
    }

    public static ResultSet queryPs(PreparedStatement aPs) throws SQLException {
        return aPs.executeQuery();
    }

    /**
     * Runs the SQL script in the resource beside aClass. With arguments, the script is first
     * formatted by String.format (so table names can carry a suffix); statements are split on ';'
     * and blank ones are skipped. The caller owns the transaction.
     */
    public static void execResourceSQLFmt(Connection aCon, Class<?> aClass, String aResourceName, Object... aArgs)
            throws SQLException {
        String fScript = StreamUtils.readResourceText_UTF8(StreamUtils.getPackageResourceName(aClass, aResourceName));
        if (aArgs != null && aArgs.length > 0) {
            fScript = String.format(fScript, aArgs);
        }
        Statement fSt = aCon.createStatement();
        try {
            for (String fSQL : fScript.split(";")) {
                if (StringUtils.isBlank(fSQL)) {
                    continue;
                }
                fSt.execute(fSQL.trim());
            }
        } finally {
            fSt.close();
        }
    }

    /**
     * Prepares aSQL once and runs it as one batch, one row per non-null item of aList, aTask
     * setting each row's parameters. A null or empty list does nothing.
     */
    public static <C, T> void doSQLListItem(List<? extends T> aList, Connection aCon, String aSQL, C aContext,
            ISQLTask<C, T> aTask) throws Exception {
        ExceptionUtils.checkNull(aTask, "task");
        if (aList == null || aList.isEmpty()) {
            return;
        }
        PreparedStatement fPs = aCon.prepareStatement(aSQL);
        try {
            for (T fItem : aList) {
                if (fItem == null) {
                    continue;
                }
                fPs.clearParameters();
                aTask.doTask(aContext, fPs, fItem);
                fPs.addBatch();
            }
            fPs.executeBatch();
        } finally {
            fPs.close();
        }
    }
}
