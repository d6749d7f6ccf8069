package com.sap.conn.jco;

/**
 * Stand-in for SAP JCo 3's JCoException (SAP's own library can't be had here; see
 * stubs.sap.SapServer for the SAP system it reaches): an error of a logon or remote call, with
 * its group and key (e.g. JCO_ERROR_LOGON_FAILURE).
 */
public class JCoException extends Exception {

    public static final int JCO_ERROR_COMMUNICATION = 102;
    public static final int JCO_ERROR_LOGON_FAILURE = 103;
    public static final int JCO_ERROR_SYSTEM_FAILURE = 104;
    public static final int JCO_ERROR_ABAP_EXCEPTION = 123;

    private final int group;
    private final String key;

    public JCoException(int group, String key, String message) {
        super(message);
        this.group = group;
        this.key = key;
    }

    public int getGroup() {
        return group;
    }

    public String getKey() {
        return key;
    }

    public String toString() {
        return getClass().getName() + ": (" + group + ") " + key + ": " + getMessage();
    }

    static JCoException of(stubs.sap.SapError e) {
        return e.abap ? new AbapException(e.key, e.getMessage()) : new JCoException(e.group, "JCO_" + e.key, e.getMessage());
    }
}
