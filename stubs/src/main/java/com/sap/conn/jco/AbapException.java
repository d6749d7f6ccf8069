package com.sap.conn.jco;

/**
 * Stand-in for SAP JCo 3's AbapException (see stubs.sap.SapServer): an exception that the called
 * ABAP function raised; the key is the exception's name.
 */
public class AbapException extends JCoException {

    public AbapException(String key, String message) {
        super(JCO_ERROR_ABAP_EXCEPTION, key, message);
    }
}
