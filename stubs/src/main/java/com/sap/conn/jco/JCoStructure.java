package com.sap.conn.jco;

import java.util.Map;

/**
 * Stand-in for SAP JCo 3's JCoStructure (see stubs.sap.SapServer): a structured parameter.
 */
public class JCoStructure {

    private final Map<String, String> fields;

    JCoStructure(Map<String, String> fields) {
        this.fields = fields;
    }

    public void setValue(String name, String value) {
        fields.put(name.toUpperCase(), value);
    }

    public void setValue(String name, Object value) {
        fields.put(name.toUpperCase(), value == null ? "" : value.toString());
    }

    /** The field as text; "" when not set. */
    public String getString(String name) {
        String v = fields.get(name.toUpperCase());
        return v == null ? "" : v;
    }
}
