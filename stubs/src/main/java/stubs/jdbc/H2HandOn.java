package stubs.jdbc;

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
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Base of the stand-ins for the JDBC drivers of database servers that can't be had here (Oracle,
 * DB2). Such a "server" is an H2 TCP server (org.h2.tools.Server -tcp) on the host and port of
 * the URL; the database that the URL names (the Oracle SID or service, the DB2 database) is the
 * H2 database of that name, created from the stand-in's schema file (stubs/jdbc/*-schema.sql)
 * and filled by the tester. A driver turns its vendor URL into the H2 URL, in H2's compatibility
 * mode for that vendor, and hands the connection on to H2's own driver.
 */
public abstract class H2HandOn implements Driver {

    /**
     * The H2 URL for a URL of this driver; null when the URL is not one of its own.
     */
    protected abstract String h2Url(String url);

    /**
     * The SQL text as H2 must read it to give what the vendor's server gives; this one leaves it as
     * it is.
     */
    protected String toH2Sql(String sql) {
        return sql;
    }

    public Connection connect(String url, Properties info) throws SQLException {
        String h2 = h2Url(url);
        if (h2 == null) {
            return null;
        }
        Connection c = DriverManager.getConnection(h2, info);
        return (Connection) wrap(c, Connection.class);
    }

    public boolean acceptsURL(String url) {
        return h2Url(url) != null;
    }

    /**
     * No properties are described, where the vendors' drivers list the ones they take.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    /**
     * A fixed version 1.0, not the version of the driver stood in for.
     */
    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /**
     * A proxy of the connection or statement that passes the SQL of every call through toH2Sql and
     * wraps the statements it creates in turn.
     */
    private Object wrap(final Object target, Class type) {
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                if (args != null && args.length > 0 && args[0] instanceof String
                        && (m.getName().startsWith("execute") || m.getName().startsWith("prepare")
                                || m.getName().equals("addBatch") || m.getName().equals("nativeSQL"))) {
                    args[0] = toH2Sql((String) args[0]);
                }
                Object result;
                try {
                    result = m.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
                if (result instanceof CallableStatement) {
                    return wrap(result, CallableStatement.class);
                }
                if (result instanceof PreparedStatement) {
                    return wrap(result, PreparedStatement.class);
                }
                if (result instanceof Statement) {
                    return wrap(result, Statement.class);
                }
                return result;
            }
        });
    }

    /**
     * The host, port and database of a "//host:port/name" or "host:port/name" address; null when it
     * is not of that form.
     */
    static String[] hostPortName(String address, char nameSep) {
        if (address.startsWith("//")) {
            address = address.substring(2);
        }
        int colon = address.indexOf(':');
        int sep = address.indexOf(nameSep, colon + 1);
        if (colon <= 0 || sep < 0) {
            return null;
        }
        return new String[] {address.substring(0, colon), address.substring(colon + 1, sep), address.substring(sep + 1)};
    }
}
