package stubs.jdbc;

/**
 * Stands in for Oracle's JDBC thin driver (ojdbc), for the jdbc:oracle:thin: URLs
 * "@host:port:SID", "@//host:port/service" and "@host:port/service". The Oracle server is an H2
 * TCP server at host:port whose database named by the SID or service holds the tables of
 * stubs/jdbc/oracle-schema.sql (v$instance, v$session, dba_jobs, ...); the connection is H2's, in
 * its Oracle mode.
 */
public class OracleStandInDriver extends H2HandOn {

    static {
        try {
            java.sql.DriverManager.registerDriver(new OracleStandInDriver());
        } catch (java.sql.SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    protected String h2Url(String url) {
        if (url == null || !url.startsWith("jdbc:oracle:thin:@")) {
            return null;
        }
        String address = url.substring("jdbc:oracle:thin:@".length());
        // host:port:SID, else host:port/service
        String[] hpn = hostPortName(address, ':');
        if (hpn == null || hpn[2].indexOf('/') >= 0) {
            hpn = hostPortName(address, '/');
        }
        // A (DESCRIPTION=...) descriptor or an address without a port gives null here; Oracle's
        // thin driver accepts both.
        if (hpn == null) {
            return null;
        }
        // VALUE is a column of v$sysstat and v$parameter, a keyword of H2
        return "jdbc:h2:tcp://" + hpn[0] + ":" + hpn[1] + "/" + hpn[2] + ";MODE=Oracle;NON_KEYWORDS=VALUE";
    }

    /**
     * Oracle's numbers are decimals, so 5/(24*60) is a fraction of a day there; H2 divides integer
     * literals as integers. A whole-number literal that is divided is written as a decimal.
     */
    protected String toH2Sql(String sql) {
        StringBuffer out = new StringBuffer(sql.length() + 8);
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                // a string or a quoted name, copied as it is
                int end = sql.indexOf(c, i + 1);
                end = end < 0 ? n : end + 1;
                out.append(sql, i, end);
                i = end;
            } else if (Character.isDigit(c) && (i == 0 || !isNamePart(sql.charAt(i - 1)))) {
                int end = i;
                while (end < n && Character.isDigit(sql.charAt(end))) {
                    end++;
                }
                out.append(sql, i, end);
                int next = end;
                while (next < n && sql.charAt(next) == ' ') {
                    next++;
                }
                if (next < n && sql.charAt(next) == '/' && (end >= n || !isNamePart(sql.charAt(end)))) {
                    out.append(".0");
                }
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' || c == '.';
    }
}
