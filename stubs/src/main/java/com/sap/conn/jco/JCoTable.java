package com.sap.conn.jco;

import stubs.sap.SapRows;

/**
 * Stand-in for SAP JCo 3's JCoTable (see stubs.sap.SapServer): a table parameter with its row
 * pointer.
 */
public class JCoTable {

    final SapRows rows;

    JCoTable(SapRows rows) {
        this.rows = rows;
    }

    public int getNumRows() {
        return rows.size();
    }

    public void setRow(int pos) {
        rows.setRow(pos);
    }

    public void appendRow() {
        rows.appendRow();
    }

    public void setValue(String name, String value) {
        rows.setValue(name, value);
    }

    public void setValue(String name, Object value) {
        rows.setValue(name, value == null ? "" : value.toString());
    }

    public String getString(String name) {
        return rows.getString(name);
    }
}
