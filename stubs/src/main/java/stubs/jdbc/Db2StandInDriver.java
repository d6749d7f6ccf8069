package stubs.jdbc;

/**
 * Stands in for IBM's DB2 JDBC driver (jcc), for jdbc:db2://host:port/database URLs (properties
 * after a ':' are ignored). The DB2 server is an H2 TCP server at host:port whose database of
 * that name has the catalog of stubs/jdbc/db2-schema.sql (SYSCAT.TABLES); the connection is H2's,
 * in its DB2 mode.
 */
public class Db2StandInDriver extends H2HandOn {

    static {
        try {
            java.sql.DriverManager.registerDriver(new Db2StandInDriver());
        } catch (java.sql.SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected String h2Url(String url) {
        if (url == null || !url.startsWith("jdbc:db2:")) {
            return null;
        }
        String[] hpn = hostPortName(url.substring("jdbc:db2:".length()), '/');
        if (hpn == null || !url.startsWith("jdbc:db2://")) {
            return null;
        }
        String db = hpn[2];
        // Properties after the name are dropped; IBM's driver applies them.
        if (db.indexOf(':') >= 0) {
            db = db.substring(0, db.indexOf(':'));
        }
        return "jdbc:h2:tcp://" + hpn[0] + ":" + hpn[1] + "/" + db + ";MODE=DB2";
    }
}
