/*
 * Answers SAP logons and remote function calls from an H2 database reached at port 33NN of the
 * application host. logon opens that connection and checks the client and user, execute dispatches
 * each SapCall by name to a handler that fills its export and table parameters, and close releases
 * the connection. queryRows turns a query's result into maps of upper-case column label to text,
 * which several handlers copy into SapRows.
 */
package stubs.sap;

import java.io.BufferedReader;
import java.io.FileReader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Stands in for an SAP ABAP application server as SAP JCo 2 and JCo 3 reach it (their stand-ins
 * are com.sap.mw.jco.JCO and com.sap.conn.jco.*). The SAP system with system number NN on a host
 * is an H2 TCP server listening on port 33NN of that host (the port of the SAP gateway), whose
 * database "sap" (user sa, no password) holds the SAP tables of stubs/sap/sap-schema.sql, filled by
 * the tester:
 *
 *   java -cp h2.jar org.h2.tools.Server -tcp -tcpPort 3300 -baseDir dir -ifNotExists
 *   java -cp h2.jar org.h2.tools.RunScript -url jdbc:h2:tcp://127.0.0.1:3300/sap -user sa -script sap-schema.sql
 *
 * A logon checks the client against T000 and the user and password against USR02. The remote
 * functions the agent calls are computed from the tables (RFC_READ_TABLE reads any of them), from
 * this machine's clock and from /proc/stat; any other function does not exist in this system.
 */
public class SapServer {

    /** The remote-enabled functions this system offers. */
    static final List<String> FUNCTIONS = Arrays.asList("RFC_READ_TABLE", "RFC_SYSTEM_INFO", "MSS_GET_SY_DATE_TIME",
            "GET_CPU_ALL", "BAPI_APPLICATIONLOG_GETDETAIL", "BAPI_SYSTEM_MON_GETTREE", "BAPI_SYSTEM_MTE_GETPERFCURVAL");

    /** The key fields of a CCMS monitoring tree element (its TID). */
    static final String[] TID = {"MTSYSID", "MTMCNAME", "MTNUMRANGE", "MTUID", "MTCLASS", "MTINDEX", "EXTINDEX"};

    private final Connection db;
    public final String client;
    public final String user;

    private SapServer(Connection db, String client, String user) {
        this.db = db;
        this.client = client;
        this.user = user;
    }

    public static boolean hasFunction(String name) {
        return name != null && FUNCTIONS.contains(name.toUpperCase());
    }

    /**
     * Logs on with the connection settings (ashost, sysnr, client, user, passwd, saprouter: the
     * jco.client.* names without their prefix).
     */
    public static SapServer logon(Map<String, String> settings) throws SapError {
        String host = value(settings, "ashost");
        String sysnr = value(settings, "sysnr");
        String router = value(settings, "saprouter");
        if (router.length() > 0 && !router.equalsIgnoreCase("none")) {
            // Only the route's first hop is probed, and the socket is closed at once; the H2
            // connection below still goes straight to ashost, unlike SAProuter, which relays the
            // connection along the route.
            checkRouter(router);
        }
        if (!sysnr.matches("\\d\\d")) {
            throw new SapError(SapError.COMMUNICATION, "ERROR_COMMUNICATION", "Connect to SAP gateway failed\n"
                    + "Connection parameters: TYPE=A ASHOST=" + host + " SYSNR=" + sysnr + "\nERROR service 'sapgw" + sysnr
                    + "' unknown");
        }
        Connection db;
        try {
            db = DriverManager.getConnection("jdbc:h2:tcp://" + host + ":33" + sysnr + "/sap", "sa", "");
        } catch (SQLException e) {
            throw new SapError(SapError.COMMUNICATION, "ERROR_COMMUNICATION", "Connect to SAP gateway failed\n"
                    + "Connection parameters: TYPE=A ASHOST=" + host + " SYSNR=" + sysnr + "\nLOCATION CPIC (TCP/IP) on local host\n"
                    + "ERROR partner '" + host + ":33" + sysnr + "' not reached (" + e.getMessage() + ")");
        }
        String client = value(settings, "client");
        String user = value(settings, "user").toUpperCase();
        try {
            if (queryRows(db, "SELECT MANDT FROM T000 WHERE MANDT = ?", client).isEmpty()) {
                throw new SapError(SapError.LOGON_FAILURE, "ERROR_LOGON_FAILURE", "Client " + client + " is not available in this system");
            }
            List<Map<String, String>> users = queryRows(db, "SELECT PASSWORD FROM USR02 WHERE MANDT = ? AND BNAME = ?", client, user);
            // The passwd setting is compared as plain text, case-sensitively, with USR02's
            // PASSWORD column, whereas SAP keeps only password hashes in USR02.
            if (users.isEmpty() || !users.get(0).get("PASSWORD").equals(value(settings, "passwd"))) {
                throw new SapError(SapError.LOGON_FAILURE, "ERROR_LOGON_FAILURE", "Name or password is incorrect (repeat logon)");
            }
        } catch (SapError e) {
            close(db);
            throw e;
        } catch (SQLException e) {
            close(db);
            throw new SapError(SapError.SYSTEM_FAILURE, "ERROR_SYSTEM_FAILURE", "Logon failed: " + e.getMessage());
        }
        return new SapServer(db, client, user);
    }

    public void close() {
        close(db);
    }

    /** Runs the function of the call, filling its export and table parameters. */
    public void execute(SapCall call) throws SapError {
        try {
            String name = call.name.toUpperCase();
            if (name.equals("RFC_READ_TABLE")) {
                readTable(call);
            } else if (name.equals("RFC_SYSTEM_INFO")) {
                List<Map<String, String>> rows = queryRows(db, "SELECT * FROM RFCSI");
                SapCall.structure(call.exports, "RFCSI_EXPORT").putAll(rows.isEmpty() ? new LinkedHashMap<String, String>() : rows.get(0));
            } else if (name.equals("MSS_GET_SY_DATE_TIME")) {
                Date now = new Date();
                call.exports.put("SAPDATE", format("yyyy-MM-dd", now));
                call.exports.put("SAPTIME", format("HH:mm:ss", now));
            } else if (name.equals("GET_CPU_ALL")) {
                // The CPU figures come from /proc/stat of the machine running this code, not of
                // the host named by ashost, whose CPUs SAP's GET_CPU_ALL reports; where /proc/stat
                // cannot be read, the call fails with ERROR_SYSTEM_FAILURE.
                cpus(call.table("TF_CPU_ALL"));
            } else if (name.equals("BAPI_APPLICATIONLOG_GETDETAIL")) {
                logDetail(call);
            } else if (name.equals("BAPI_SYSTEM_MON_GETTREE")) {
                for (Map<String, String> row : queryRows(db, "SELECT * FROM CCMS_MTE")) {
                    row.remove("LASTPERVAL");
                    call.table("TREE_NODES").addRow(row);
                }
            } else if (name.equals("BAPI_SYSTEM_MTE_GETPERFCURVAL")) {
                perfValue(call);
            } else {
                throw new SapError(SapError.ABAP_EXCEPTION, "FU_NOT_FOUND", "Function module " + call.name + " not found");
            }
        } catch (SQLException e) {
            throw new SapError(SapError.SYSTEM_FAILURE, "ERROR_SYSTEM_FAILURE", call.name + ": " + e.getMessage());
        }
    }

    /**
     * RFC_READ_TABLE: the rows of QUERY_TABLE (of the logon client, when the table's first key
     * field is the client) that match the OPTIONS lines (an Open SQL condition), with the fields
     * asked for in FIELDS (else all), each DATA row (WA) holding them at the OFFSET and LENGTH that
     * FIELDS then gives, separated by DELIMITER.
     */
    private void readTable(SapCall call) throws SQLException, SapError {
        String table = call.importText("QUERY_TABLE").trim().toUpperCase();
        String delimiter = call.importText("DELIMITER");
        // No authority check is made on the table, unlike SAP's RFC_READ_TABLE, which can raise
        // NOT_AUTHORIZED.
        DatabaseMetaData md = db.getMetaData();
        Map<String, int[]> columns = new LinkedHashMap<String, int[]>();
        ResultSet rs = md.getColumns(null, null, table, null);
        while (rs.next()) {
            columns.put(rs.getString("COLUMN_NAME"), new int[] {rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE")});
        }
        rs.close();
        if (columns.isEmpty()) {
            throw new SapError(SapError.ABAP_EXCEPTION, "TABLE_NOT_AVAILABLE", "Table " + table + " is not available");
        }
        List<String> keys = new ArrayList<String>();
        rs = md.getPrimaryKeys(null, null, table);
        String[] byPos = new String[columns.size() + 1];
        while (rs.next()) {
            byPos[rs.getInt("KEY_SEQ")] = rs.getString("COLUMN_NAME");
        }
        rs.close();
        for (int i = 1; i < byPos.length; i++) {
            if (byPos[i] != null) {
                keys.add(byPos[i]);
            }
        }

        SapRows fields = call.table("FIELDS");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < fields.size(); i++) {
            fields.setRow(i);
            String f = fields.getString("FIELDNAME").trim().toUpperCase();
            if (!columns.containsKey(f)) {
                throw new SapError(SapError.ABAP_EXCEPTION, "FIELD_NOT_VALID", "Field " + f + " is not in " + table);
            }
            names.add(f);
        }
        if (names.isEmpty()) {
            names.addAll(columns.keySet());
        }

        StringBuffer where = new StringBuffer();
        SapRows options = call.table("OPTIONS");
        for (int i = 0; i < options.size(); i++) {
            options.setRow(i);
            where.append(options.getString("TEXT")).append(' ');
        }
        String clientField = keys.isEmpty() ? null : keys.get(0);
        boolean byClient = clientField != null && (clientField.equals("MANDT") || clientField.equals("MANDANT") || clientField.equals("CLIENT"));
        List<String> literals = new ArrayList<String>();
        StringBuffer sql = new StringBuffer("SELECT ");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i > 0 ? ", " : "").append('"').append(names.get(i)).append('"');
        }
        sql.append(" FROM \"").append(table).append("\" WHERE ").append(byClient ? "\"" + clientField + "\" = ?" : "1 = 1");
        if (where.toString().trim().length() > 0) {
            sql.append(" AND (").append(toSql(where.toString(), literals)).append(')');
        }
        for (int i = 0; i < keys.size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append('"').append(keys.get(i)).append('"');
        }

        // FIELDS: where each field lies in a DATA row
        fields.rows.clear();
        int[] lengths = new int[names.size()];
        char[] types = new char[names.size()];
        int offset = 0;
        for (int i = 0; i < names.size(); i++) {
            int[] col = columns.get(names.get(i));
            types[i] = sapType(col[0]);
            // a packed field is as wide as its digits, like the DDIC length RFC_READ_TABLE uses
            lengths[i] = types[i] == 'I' ? 11 : types[i] == 'F' ? 24 : Math.max(col[1], 1);
            Map<String, String> f = new LinkedHashMap<String, String>();
            f.put("FIELDNAME", names.get(i));
            f.put("OFFSET", String.format("%06d", offset));
            f.put("LENGTH", String.format("%06d", lengths[i]));
            f.put("TYPE", String.valueOf(types[i]));
            f.put("FIELDTEXT", "");
            fields.addRow(f);
            offset += lengths[i] + delimiter.length();
        }

        SapRows data = call.table("DATA");
        if (call.importText("NO_DATA").trim().equalsIgnoreCase("X")) {
            return;
        }
        int skip = number(call.importText("ROWSKIPS"));
        int count = number(call.importText("ROWCOUNT"));
        PreparedStatement ps;
        try {
            ps = db.prepareStatement(sql.toString());
        } catch (SQLException e) {
            throw new SapError(SapError.ABAP_EXCEPTION, "OPTION_NOT_VALID", "Invalid selection " + where.toString().trim() + ": " + e.getMessage());
        }
        try {
            int p = 1;
            if (byClient) {
                ps.setString(p++, client);
            }
            for (int i = 0; i < literals.size(); i++) {
                ps.setString(p++, literals.get(i));
            }
            rs = ps.executeQuery();
            int n = 0;
            while (rs.next()) {
                if (n++ < skip) {
                    continue;
                }
                if (count > 0 && data.size() >= count) {
                    break;
                }
                // The width of a DATA row is not limited here, whereas SAP's RFC_READ_TABLE raises
                // DATA_BUFFER_EXCEEDED when the chosen fields exceed its 512-character WA.
                StringBuffer wa = new StringBuffer();
                for (int i = 0; i < names.size(); i++) {
                    Object v = rs.getObject(i + 1);
                    String text = v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
                    wa.append(i > 0 ? delimiter : "");
                    wa.append(write(text, lengths[i], types[i] != 'C'));
                }
                Map<String, String> row = new LinkedHashMap<String, String>();
                row.put("WA", wa.toString());
                data.addRow(row);
            }
            rs.close();
        } finally {
            ps.close();
        }
    }

    /**
     * BAPI_APPLICATIONLOG_GETDETAIL: the messages (BALM) of the logs (BALHDR) of LOGKEYS, in
     * LOGDATA, with their log's object, sub-object, external number, date, time and user.
     */
    private void logDetail(SapCall call) throws SQLException {
        SapRows keys = call.table("LOGKEYS");
        SapRows out = call.table("LOGDATA");
        for (int i = 0; i < keys.size(); i++) {
            keys.setRow(i);
            List<Map<String, String>> rows = queryRows(db, "SELECT h.LOGNUMBER, m.MSGNUMBER, h.OBJECT, h.SUBOBJECT, h.EXTNUMBER, "
                    + "m.MSGTY, m.MSGID, m.MSGNO, m.MSGTEXT, h.ALDATE, h.ALTIME, h.ALUSER FROM BALHDR h JOIN BALM m "
                    + "ON m.MANDANT = h.MANDANT AND m.LOGNUMBER = h.LOGNUMBER WHERE h.MANDANT = ? AND h.LOGNUMBER = ? "
                    + "ORDER BY m.MSGNUMBER", client, keys.getString("LOGNUMBER").trim());
            for (Map<String, String> m : rows) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                row.put("LOGNUMBER", m.get("LOGNUMBER"));
                row.put("MSGNUMBER", m.get("MSGNUMBER"));
                row.put("OBJECT", m.get("OBJECT"));
                row.put("SUBOBJECT", m.get("SUBOBJECT"));
                row.put("EXTNUMBER", m.get("EXTNUMBER"));
                row.put("TYPE", m.get("MSGTY"));
                row.put("ID", m.get("MSGID"));
                row.put("NUMBER", m.get("MSGNO"));
                row.put("MESSAGE", m.get("MSGTEXT"));
                // typed date and time fields, as JCo gives them as text
                String d = m.get("ALDATE");
                String t = m.get("ALTIME");
                row.put("DATE", d.length() == 8 ? d.substring(0, 4) + "-" + d.substring(4, 6) + "-" + d.substring(6) : d);
                row.put("TIME", t.length() == 6 ? t.substring(0, 2) + ":" + t.substring(2, 4) + ":" + t.substring(4) : t);
                row.put("USER", m.get("ALUSER"));
                out.addRow(row);
            }
        }
    }

    /**
     * BAPI_SYSTEM_MTE_GETPERFCURVAL: the last value (LASTPERVAL) of the performance attribute
     * whose TID is given, in CURRENT_VALUE; RETURN holds an error when there is none.
     */
    private void perfValue(SapCall call) throws SQLException {
        Map<String, String> tid = SapCall.structure(call.imports, "TID");
        StringBuffer sql = new StringBuffer("SELECT LASTPERVAL FROM CCMS_MTE WHERE ");
        String[] values = new String[TID.length];
        for (int i = 0; i < TID.length; i++) {
            sql.append(i > 0 ? " AND " : "").append(TID[i]).append(" = ?");
            values[i] = tid.get(TID[i]) == null ? "" : tid.get(TID[i]).trim();
        }
        List<Map<String, String>> rows = queryRows(db, sql.toString(), (Object[]) values);
        Map<String, String> ret = SapCall.structure(call.exports, "RETURN");
        if (rows.isEmpty()) {
            ret.put("TYPE", "E");
            ret.put("MESSAGE", "Monitoring tree element " + tid.get("MTMCNAME") + "/" + tid.get("MTUID") + " does not exist");
        } else {
            ret.put("TYPE", "");
            ret.put("MESSAGE", "");
            SapCall.structure(call.exports, "CURRENT_VALUE").put("LASTPERVAL", rows.get(0).get("LASTPERVAL"));
        }
    }

    /** GET_CPU_ALL: one TF_CPU_ALL row per CPU of this machine, with its times from /proc/stat. */
    private static void cpus(SapRows out) throws SapError {
        try {
            BufferedReader br = new BufferedReader(new FileReader("/proc/stat"));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    String[] f = line.trim().split("\\s+");
                    if (f[0].matches("cpu\\d+") && f.length > 4) {
                        Map<String, String> row = new LinkedHashMap<String, String>();
                        row.put("CPU_NUM", f[0].substring(3));
                        row.put("USR_TOTAL", f[1]);
                        row.put("SYS_TOTAL", f[3]);
                        row.put("IDLE_TOTAL", f[4]);
                        out.addRow(row);
                    }
                }
            } finally {
                br.close();
            }
        } catch (java.io.IOException e) {
            throw new SapError(SapError.SYSTEM_FAILURE, "ERROR_SYSTEM_FAILURE", "GET_CPU_ALL: " + e);
        }
    }

    /** The clock of the system: its time zone is RFCSI's RFCTZONE (seconds east of UTC). */
    private String format(String pattern, Date date) throws SQLException {
        TimeZone zone = TimeZone.getDefault();
        List<Map<String, String>> rows = queryRows(db, "SELECT RFCTZONE FROM RFCSI");
        if (!rows.isEmpty() && rows.get(0).get("RFCTZONE").trim().matches("-?\\d+")) {
            zone = new SimpleTimeZone(Integer.parseInt(rows.get(0).get("RFCTZONE").trim()) * 1000, "SAP");
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone);
        return f.format(date);
    }

    /**
     * An Open SQL condition as H2 reads it: the comparison words EQ, NE, GT, GE, LT, LE (outside
     * literals) become =, <>, >, >=, <, <=; each quoted literal becomes a parameter (?), its text
     * added to values in order.
     */
    static String toSql(String condition, List<String> values) {
        StringBuffer out = new StringBuffer();
        int n = condition.length();
        int i = 0;
        while (i < n) {
            char c = condition.charAt(i);
            if (c == '\'') {
                int end = i + 1;
                while (end < n && (condition.charAt(end) != '\'' || (end + 1 < n && condition.charAt(end + 1) == '\''))) {
                    end += condition.charAt(end) == '\'' ? 2 : 1;
                }
                end = Math.min(end + 1, n);
                values.add(condition.substring(i + 1, Math.max(i + 1, end - 1)).replace("''", "'"));
                out.append('?');
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < n && (Character.isLetterOrDigit(condition.charAt(end)) || condition.charAt(end) == '_'
                        || condition.charAt(end) == '/')) {
                    end++;
                }
                String word = condition.substring(i, end);
                String op = word.toUpperCase();
                out.append(op.equals("EQ") ? "=" : op.equals("NE") ? "<>" : op.equals("GT") ? ">" : op.equals("GE") ? ">="
                        : op.equals("LT") ? "<" : op.equals("LE") ? "<=" : word);
                i = end;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    private static char sapType(int sqlType) {
        switch (sqlType) {
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIGINT:
                return 'I';
            case Types.DECIMAL:
            case Types.NUMERIC:
                return 'P';
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return 'F';
            default:
                return 'C';
        }
    }

    static List<Map<String, String>> queryRows(Connection db, String sql, Object... values) throws SQLException {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        PreparedStatement ps = db.prepareStatement(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    Object v = rs.getObject(i);
                    row.put(md.getColumnLabel(i).toUpperCase(),
                            v == null ? "" : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
                }
                rows.add(row);
            }
            rs.close();
        } finally {
            ps.close();
        }
        return rows;
    }

    /** The first hop of a route string /H/host/S/port/... must accept connections. */
    private static void checkRouter(String router) throws SapError {
        String[] parts = router.split("/");
        String host = null;
        int port = 3299;
        for (int i = 1; i + 1 < parts.length; i += 2) {
            if (parts[i].equalsIgnoreCase("H") && host == null) {
                host = parts[i + 1];
            } else if (parts[i].equalsIgnoreCase("S") && host != null && parts[i + 1].matches("\\d+")) {
                port = Integer.parseInt(parts[i + 1]);
                break;
            } else if (parts[i].equalsIgnoreCase("H")) {
                break;
            }
        }
        Socket s = new Socket();
        try {
            if (host == null) {
                throw new java.io.IOException("invalid route string");
            }
            s.connect(new InetSocketAddress(host, port), 5000);
        } catch (java.io.IOException e) {
            throw new SapError(SapError.COMMUNICATION, "ERROR_COMMUNICATION", "Connect to SAProuter failed\nNiRouterConnect: route '"
                    + router + "'\nERROR partner '" + host + ":" + port + "' not reached (" + e.getMessage() + ")");
        } finally {
            try {
                s.close();
            } catch (java.io.IOException e) {
            }
        }
    }

    /**
     * The value as ABAP's WRITE puts it into a field of the length: text left-aligned and cut,
     * numbers right-aligned; a number too long keeps its last digits after a '*' (e.g. a DEC 21,7
     * time stamp 20240131235959.1234560 becomes *240131235959.1234560).
     */
    static String write(String text, int length, boolean number) {
        if (text.length() > length) {
            return number ? "*" + text.substring(text.length() - length + 1) : text.substring(0, length);
        }
        return pad(text, length, number);
    }

    private static String pad(String text, int length, boolean right) {
        StringBuffer sb = new StringBuffer();
        for (int i = text.length(); i < length; i++) {
            sb.append(' ');
        }
        return right ? sb + text : text + sb;
    }

    private static int number(String text) {
        text = text.trim();
        return text.matches("\\d+") ? Integer.parseInt(text) : 0;
    }

    private static String value(Map<String, String> settings, String name) {
        String v = settings.get(name);
        return v == null ? "" : v.trim();
    }

    private static void close(Connection db) {
        try {
            db.close();
        } catch (SQLException e) {
        }
    }
}
