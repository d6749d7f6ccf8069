/*
 * Unlike JCo, which throws for names its function metadata lacks, this stub accepts any name and
 * makes an empty table on demand.
 */
package com.sap.conn.jco;

import stubs.sap.SapCall;
import stubs.sap.SapRows;

import java.util.Map;

/**
 * Stand-in for SAP JCo 3's JCoParameterList (see stubs.sap.SapServer): the import, export or
 * table parameters of a function call.
 */
public class JCoParameterList {

    private final Map<String, Object> params;
    private final SapCall call;

    JCoParameterList(Map<String, Object> params, SapCall call) {
        this.params = params;
        this.call = call;
    }

    public void setValue(String name, String value) {
        params.put(name.toUpperCase(), value);
    }

    public void setValue(String name, Object value) {
        if (value instanceof JCoTable) {
            params.put(name.toUpperCase(), ((JCoTable) value).rows);
        } else {
            params.put(name.toUpperCase(), value == null ? "" : value.toString());
        }
    }

    /** The parameter as text; "" when not set. */
    public String getString(String name) {
        Object v = params.get(name.toUpperCase());
        return v instanceof String ? (String) v : "";
    }

    public JCoStructure getStructure(String name) {
        return new JCoStructure(SapCall.structure(params, name.toUpperCase()));
    }

    public JCoTable getTable(String name) {
        Object t = params.get(name.toUpperCase());
        if (!(t instanceof SapRows)) {
            t = new SapRows();
            params.put(name.toUpperCase(), t);
        }
        return new JCoTable((SapRows) t);
    }
}
