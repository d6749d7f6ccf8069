package com.sap.conn.jco;

import stubs.sap.SapCall;
import stubs.sap.SapError;
import stubs.sap.SapServer;

/**
 * Stand-in for SAP JCo 3's JCoFunction (see stubs.sap.SapServer): one call of a remote function,
 * with its parameter lists, run on a destination by execute.
 */
public class JCoFunction {

    private final SapCall call;

    JCoFunction(String name) {
        call = new SapCall(name);
    }

    public String getName() {
        return call.name;
    }

    public JCoParameterList getImportParameterList() {
        return new JCoParameterList(call.imports, call);
    }

    public JCoParameterList getExportParameterList() {
        return new JCoParameterList(call.exports, call);
    }

    public JCoParameterList getTableParameterList() {
        return new JCoParameterList(call.tables, call);
    }

    public void execute(JCoDestination destination) throws JCoException {
        SapServer session = JCoContext.session(destination);
        SapServer s = session != null ? session : destination.logon();
        try {
            s.execute(call);
        } catch (SapError e) {
            throw JCoException.of(e);
        } finally {
            if (session == null) {
                s.close();
            }
        }
    }
}
