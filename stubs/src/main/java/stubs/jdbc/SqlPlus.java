package stubs.jdbc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for Oracle's SQL*Plus (started by stubs/bin/sqlplus): "sqlplus [-S] user/password[@connect]
 * [as sysdba]" (or "sqlplus [-S] /nolog" with that logon in a "connect ..." line of its input)
 * reads SQL statements (ended by ';' or a '/' line), "column X format aN" and "exit"
 * from its standard input and runs them on the Oracle stand-in (OracleStandInDriver), printing
 * query results in SQL*Plus's layout: a blank line, the column headings, a line of dashes under
 * each, one line per row; errors as "ERROR:" / "ORA-nnnnn: ...".
 * The connect identifier is "host:port/service" or "//host:port/service", or a tnsnames.ora alias
 * (in $TNS_ADMIN, else $ORACLE_HOME/network/admin); without one, the instance $ORACLE_SID is the
 * tnsnames.ora entry of that name (the real SQL*Plus attaches to a local instance, the stand-in's
 * instances are H2 servers reached over TCP).
 */
public class SqlPlus {

    // column name (upper case) -> width from "column X format aN"
    private final Map<String, Integer> widths = new HashMap<String, Integer>();
    private Connection conn;

    public static void main(String[] args) throws Exception {
        String logon = null;
        for (int i = 0; i < args.length; i++) {
            // A trailing "as sysdba" is dropped here and in a connect line, unlike SQL*Plus, which
            // then connects with the SYSDBA privilege.
            if (!args[i].startsWith("-") && logon == null) {
                logon = args[i];
            }
        }
        System.exit(new SqlPlus().run(logon, new BufferedReader(new InputStreamReader(System.in))));
    }

    int run(String logon, BufferedReader in) throws Exception {
        if ("/nolog".equalsIgnoreCase(logon)) {
            // the logon comes on the input: "connect user/password[@connect] [as sysdba]"
            logon = null;
            String l;
            while (logon == null && (l = in.readLine()) != null) {
                String[] words = l.trim().split("\\s+");
                if (words[0].equalsIgnoreCase("connect") || words[0].equalsIgnoreCase("conn")) {
                    logon = words.length > 1 ? words[1] : "";
                }
            }
        }
        if (logon == null || logon.indexOf('/') < 0) {
            error("ORA-01017: invalid username/password; logon denied");
            return 1;
        }
        String user = logon.substring(0, logon.indexOf('/'));
        String rest = logon.substring(logon.indexOf('/') + 1);
        String password = rest;
        String connect = null;
        if (rest.indexOf('@') >= 0) {
            password = rest.substring(0, rest.indexOf('@'));
            connect = rest.substring(rest.indexOf('@') + 1);
        }
        String url;
        try {
            url = url(connect);
        } catch (Exception e) {
            error(e.getMessage());
            return 1;
        }
        try {
            conn = DriverManager.getConnection(url, user, password);
        } catch (SQLException e) {
            error(oraMessage(e));
            return 1;
        }
        StringBuffer sql = new StringBuffer();
        String line;
        while ((line = in.readLine()) != null) {
            String t = line.trim();
            if (sql.length() == 0) {
                String lower = t.toLowerCase();
                // "exit" with a status still ends with 0 here, while SQL*Plus exits with the
                // status given.
                if (lower.equals("exit") || lower.equals("quit") || lower.startsWith("exit ")) {
                    break;
                }
                if (lower.startsWith("col ") || lower.startsWith("column ")) {
                    column(t);
                    continue;
                }
                // "set" lines are skipped, so heading, pagesize or feedback settings change
                // nothing, unlike in SQL*Plus.
                if (lower.length() == 0 || lower.startsWith("set ") || lower.startsWith("--")) {
                    continue;
                }
            }
            if (t.equals("/")) {
                execute(sql.toString());
                sql.setLength(0);
            } else if (t.endsWith(";")) {
                sql.append(t, 0, t.length() - 1);
                execute(sql.toString());
                sql.setLength(0);
            } else {
                sql.append(line).append('\n');
            }
        }
        conn.close();
        return 0;
    }

    /**
     * The JDBC URL of the connect identifier.
     */
    String url(String connect) throws Exception {
        if (connect != null && connect.indexOf(':') >= 0) {
            return "jdbc:oracle:thin:@" + connect;
        }
        String alias = connect;
        if (alias == null) {
            alias = System.getenv("ORACLE_SID");
        }
        String dir = System.getenv("TNS_ADMIN");
        if (dir == null) {
            dir = System.getenv("ORACLE_HOME") + "/network/admin";
        }
        File tns = new File(dir, "tnsnames.ora");
        StringBuffer text = new StringBuffer();
        if (tns.exists()) {
            BufferedReader r = new BufferedReader(new FileReader(tns));
            String l;
            while ((l = r.readLine()) != null) {
                if (!l.trim().startsWith("#")) {
                    text.append(l).append(' ');
                }
            }
            r.close();
        }
        // alias = (DESCRIPTION = ... (HOST = h) (PORT = p) ... (SID = s) or (SERVICE_NAME = s) ...)
        Matcher m = Pattern.compile("(?i)(?:^|\\)|\\s)" + Pattern.quote(alias == null ? "" : alias)
                + "\\s*=\\s*\\(").matcher(text);
        if (alias == null || !m.find()) {
            throw new Exception("ORA-12154: TNS:could not resolve the connect identifier specified");
        }
        String entry = text.substring(m.end());
        String host = value(entry, "HOST");
        String port = value(entry, "PORT");
        String sid = value(entry, "SID");
        if (sid != null) {
            return "jdbc:oracle:thin:@" + host + ":" + port + ":" + sid;
        }
        return "jdbc:oracle:thin:@//" + host + ":" + port + "/" + value(entry, "SERVICE_NAME");
    }

    private static String value(String entry, String key) {
        Matcher m = Pattern.compile("(?i)\\(\\s*" + key + "\\s*=\\s*([^)\\s]+)\\s*\\)").matcher(entry);
        return m.find() ? m.group(1) : null;
    }

    private void column(String cmd) {
        // col[umn] NAME for[mat] aN
        String[] words = cmd.split("\\s+");
        // Only character formats aN are kept; number formats such as 999.99 and other column
        // options are ignored, whereas SQL*Plus applies them.
        if (words.length >= 4 && words[2].toLowerCase().startsWith("for")
                && words[3].toLowerCase().startsWith("a")) {
            try {
                widths.put(words[1].toUpperCase(), Integer.valueOf(words[3].substring(1)));
            } catch (NumberFormatException e) {
            }
        }
    }

    private void execute(String sql) {
        if (sql.trim().length() == 0) {
            return;
        }
        Statement s = null;
        try {
            s = conn.createStatement();
            if (s.execute(sql)) {
                print(s.getResultSet());
            }
        } catch (SQLException e) {
            System.out.println("ERROR at line 1:");
            System.out.println(oraMessage(e));
        } finally {
            try {
                if (s != null) {
                    s.close();
                }
            } catch (SQLException e) {
            }
        }
        System.out.println();
    }

    private void print(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        int[] width = new int[n];
        StringBuffer heading = new StringBuffer();
        StringBuffer dashes = new StringBuffer();
        // Headings print once for all rows and every value is left-aligned, while SQL*Plus repeats
        // headings on each page and right-aligns numbers.
        for (int i = 0; i < n; i++) {
            String name = md.getColumnLabel(i + 1).toUpperCase();
            Integer w = widths.get(name);
            width[i] = w != null ? w.intValue() : Math.max(name.length(), Math.min(md.getColumnDisplaySize(i + 1), 40));
            if (i > 0) {
                heading.append(' ');
                dashes.append(' ');
            }
            heading.append(pad(name, width[i]));
            for (int j = 0; j < width[i]; j++) {
                dashes.append('-');
            }
        }
        System.out.println();
        System.out.println(rtrim(heading.toString()));
        System.out.println(dashes);
        int rows = 0;
        while (rs.next()) {
            StringBuffer row = new StringBuffer();
            for (int i = 0; i < n; i++) {
                String v = rs.getString(i + 1);
                if (i > 0) {
                    row.append(' ');
                }
                row.append(pad(v == null ? "" : v, width[i]));
            }
            System.out.println(rtrim(row.toString()));
            rows++;
        }
        if (rows == 0) {
            System.out.println();
            System.out.println("no rows selected");
        }
        rs.close();
    }

    private static String pad(String s, int w) {
        // Longer values are cut at the width here, whereas SQL*Plus wraps them onto further lines
        // by default.
        if (s.length() >= w) {
            return s.length() > w ? s.substring(0, w) : s;
        }
        StringBuffer b = new StringBuffer(s);
        while (b.length() < w) {
            b.append(' ');
        }
        return b.toString();
    }

    private static String rtrim(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }

    /**
     * The Oracle error that SQL*Plus shows for an H2 error.
     */
    static String oraMessage(SQLException e) {
        String state = e.getSQLState() == null ? "" : e.getSQLState();
        if (state.equals("28000")) {
            return "ORA-01017: invalid username/password; logon denied";
        }
        if (state.startsWith("08") || state.equals("90067")) {
            return "ORA-12541: TNS:no listener";
        }
        if (state.equals("90146") || state.equals("90013")) {
            return "ORA-12514: TNS:listener does not currently know of service requested in connect descriptor";
        }
        if (state.equals("42S02") || state.equals("42102") || state.equals("42104")) {
            return "ORA-00942: table or view does not exist";
        }
        return "ORA-00900: " + e.getMessage();
    }

    private static void error(String msg) {
        System.out.println("ERROR:");
        System.out.println(msg);
        System.out.println();
    }
}
