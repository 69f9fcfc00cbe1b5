/* Stand-in for the platform's JDBC proxy driver: only the members this module calls. */
package com.rentedex.ctp.monitor.perf.jdbcmonitor.proxyobj;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

import com.rentedex.ctp.monitor.perf.jdbcmonitor.JMManager;

/**
 * A JDBC driver for URLs "jdbc:jmproxy:&lt;real URL&gt;": it opens the real connection and wraps it
 * (wrapConnection does the same for a connection from elsewhere). Each statement run through a
 * wrapped connection is timed by JMManager (SQL sums, slow-SQL events) and passed to the table
 * tracking (getTrackCallback()); commit, rollback and close end the thread's announced writes.
 */
public class JMProxyDriver implements Driver {

    public static final String C_sUrlPrefix = "jdbc:jmproxy:";

    private static final JMTrackCallbackImpl TRACK_CALLBACK = new JMTrackCallbackImpl();
    private static volatile boolean used;

    static {
        try {
            DriverManager.registerDriver(new JMProxyDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    public static IJMTrackCallback getTrackCallback() {
        return TRACK_CALLBACK;
    }

    /** True once a connection has been wrapped, i.e. the program's JDBC runs through this driver. */
    public static boolean isUsed() {
        return used;
    }

    /** The connection wrapped so that its statements are timed and tracked. */
    public static Connection wrapConnection(Connection aCon) {
        if (aCon == null || Proxy.isProxyClass(aCon.getClass())
                && Proxy.getInvocationHandler(aCon) instanceof ConnectionHandler) {
            return aCon;
        }
        used = true;
        return (Connection) Proxy.newProxyInstance(JMProxyDriver.class.getClassLoader(),
                new Class<?>[] { Connection.class }, new ConnectionHandler(aCon));
    }

    @Override
    public Connection connect(String aUrl, Properties aInfo) throws SQLException {
        if (!acceptsURL(aUrl)) {
            return null;
        }
        return wrapConnection(DriverManager.getConnection(aUrl.substring(C_sUrlPrefix.length()), aInfo));
    }

    @Override
    public boolean acceptsURL(String aUrl) {
        return aUrl != null && aUrl.startsWith(C_sUrlPrefix);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String aUrl, Properties aInfo) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    private static Object call(Object aTarget, Method aMethod, Object[] aArgs) throws Throwable {
        try {
            return aMethod.invoke(aTarget, aArgs);
        } catch (InvocationTargetException ex) {
            throw ex.getCause();
        }
    }

    private static final class ConnectionHandler implements InvocationHandler {
        private final Connection target;

        private ConnectionHandler(Connection aTarget) {
            target = aTarget;
        }

        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable {
            String fName = aMethod.getName();
            Object result = call(target, aMethod, aArgs);
            if ("createStatement".equals(fName)) {
                return wrapStatement(aProxy, (Statement) result, Statement.class, null);
            }
            if ("prepareStatement".equals(fName)) {
                return wrapStatement(aProxy, (Statement) result, PreparedStatement.class, (String) aArgs[0]);
            }
            if ("prepareCall".equals(fName)) {
                return wrapStatement(aProxy, (Statement) result, CallableStatement.class, (String) aArgs[0]);
            }
            if ("commit".equals(fName) || "rollback".equals(fName) && (aArgs == null || aArgs.length == 0)
                    || "close".equals(fName)) {
                TRACK_CALLBACK.endTransaction();
            }
            return result;
        }
    }

    private static Object wrapStatement(Object aConProxy, Statement aTarget, Class<?> aType, String aSQL) {
        return Proxy.newProxyInstance(JMProxyDriver.class.getClassLoader(), new Class<?>[] { aType },
                new StatementHandler(aConProxy, aTarget, aSQL));
    }

    private static final class StatementHandler implements InvocationHandler {
        private final Object conProxy;
        private final Statement target;
        private final String sql;
        private final Map<Integer, Object> params = new TreeMap<Integer, Object>();
        private final List<String> batch = new ArrayList<String>();

        private StatementHandler(Object aConProxy, Statement aTarget, String aSQL) {
            conProxy = aConProxy;
            target = aTarget;
            sql = aSQL;
        }

        @Override
        public Object invoke(Object aProxy, Method aMethod, Object[] aArgs) throws Throwable {
            String fName = aMethod.getName();
            if ("getConnection".equals(fName)) {
                return conProxy;
            }
            if (fName.startsWith("set") && aArgs != null && aArgs.length >= 2 && aArgs[0] instanceof Integer) {
                params.put((Integer) aArgs[0], aArgs[1]);
            } else if ("clearParameters".equals(fName)) {
                params.clear();
            } else if ("addBatch".equals(fName) && aArgs != null && aArgs.length == 1 && aArgs[0] instanceof String) {
                batch.add((String) aArgs[0]);
            }
            if (!fName.startsWith("execute")) {
                return call(target, aMethod, aArgs);
            }
            String fSQL = aArgs != null && aArgs.length > 0 && aArgs[0] instanceof String ? (String) aArgs[0] : sql;
            if (fSQL == null && !batch.isEmpty()) {
                fSQL = batch.get(0);
            }
            JMTrackObjcet_SQLStatementItem fItem = JMManager.beginSQL(fSQL, params.isEmpty() ? "" : params.toString());
            try {
                return call(target, aMethod, aArgs);
            } finally {
                JMManager.endSQL(fItem);
                if ("executeBatch".equals(fName) && sql == null) {
                    for (String fBatchSQL : batch) {
                        TRACK_CALLBACK.onStatement(fBatchSQL);
                    }
                    batch.clear();
                } else {
                    TRACK_CALLBACK.onStatement(fSQL);
                }
            }
        }
    }
}
