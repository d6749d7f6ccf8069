package com.eg.jtm;

import java.util.List;

/**
 * One (KEY=VALUE) group of an Oracle Net connect descriptor. A group holds either a value, as in
 * (HOST=h), or the list of the groups nested in it, as in (ADDRESS=(HOST=h)(PORT=1521)).
 */
public class OracleKeyValue {

    private String key = null;

    private String value = null;

    private List<OracleKeyValue> keyValueList = null;

    /**
     * The parser passes either a value with a null list or a list with a null value, never both.
     */
    OracleKeyValue(String key, String value, List<OracleKeyValue> keyValueList) {
        this.key = key;
        this.value = value;
        this.keyValueList = keyValueList;
    }

    /**
     * The key trimmed and in lower case, e.g. "address", "host", "service_name".
     */
    public String getKeyString() {
        // Lower-cased so callers can compare keys without regard to case, e.g. "HOST" and "host".
        return key.trim().toLowerCase();
    }

    /**
     * The trimmed value, or null when the group holds nested groups.
     */
    public String getValueString() {
        if (value == null) {
            return null;
        }
        return value.trim();
    }

    /**
     * The nested groups in their order, or null when the group holds a value.
     */
    public List<OracleKeyValue> getKeyValueList() {
        return keyValueList;
    }

}
