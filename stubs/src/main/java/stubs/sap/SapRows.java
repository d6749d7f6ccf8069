package stubs.sap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the SAP system stand-in (see SapServer): the rows of a table parameter of a remote
 * function, each a map field -> text, with the row pointer that SAP JCo's tables move.
 */
public class SapRows {

    public final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
    private int row = -1;

    public int size() {
        return rows.size();
    }

    public void setRow(int pos) {
        row = pos;
    }

    /** Adds an empty row at the end and points at it. */
    public void appendRow() {
        rows.add(new LinkedHashMap<String, String>());
        row = rows.size() - 1;
    }

    /** Adds the row at the end and points at it. */
    public void addRow(Map<String, String> values) {
        appendRow();
        current().putAll(values);
    }

    public void setValue(String field, String value) {
        current().put(field.toUpperCase(), value);
    }

    /** The field of the current row; "" when the row does not hold it. */
    public String getString(String field) {
        // An unknown field gives "" here, where JCo throws a JCoRuntimeException.
        String v = current().get(field.toUpperCase());
        return v == null ? "" : v;
    }

    private Map<String, String> current() {
        if (row < 0 || row >= rows.size()) {
            throw new IndexOutOfBoundsException("row " + row + " of a table of " + rows.size() + " rows");
        }
        return rows.get(row);
    }
}
