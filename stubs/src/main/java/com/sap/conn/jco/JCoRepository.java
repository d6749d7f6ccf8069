package com.sap.conn.jco;

import stubs.sap.SapServer;

/**
 * Stand-in for SAP JCo 3's JCoRepository (see stubs.sap.SapServer): the remote functions of the
 * system; null for a function that it does not have.
 */
public class JCoRepository {

    public JCoFunction getFunction(String name) throws JCoException {
        return SapServer.hasFunction(name) ? new JCoFunction(name.toUpperCase()) : null;
    }
}
