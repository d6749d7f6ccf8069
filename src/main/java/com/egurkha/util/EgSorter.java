package com.egurkha.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Sorts a table: a list of rows, each row an ArrayList of column values (Strings).
 */
public class EgSorter {

    private ArrayList rows;
    private int numColumns;

    public EgSorter(ArrayList rows, int numColumns) {
        this.rows = rows;
        this.numColumns = numColumns;
    }

    /**
     * A sorted copy of the rows, by the given column compared as type ("Double", "Long" or
     * "Integer" compare numerically, anything else as text), in order "asc" or "desc". Values
     * that are not numbers sort below all numbers. Rows with equal values keep their order.
     */
    public ArrayList sort(final int column, final String type, String order) {
        // Only the outer list is copied; the row lists are shared with the caller.
        ArrayList sorted = new ArrayList(rows);
        final boolean numeric = "Double".equalsIgnoreCase(type) || "Long".equalsIgnoreCase(type)
            || "Integer".equalsIgnoreCase(type);
        Comparator cmp = new Comparator() {
            public int compare(Object o1, Object o2) {
                String v1 = value(o1, column);
                String v2 = value(o2, column);
                if (numeric) {
                    // Null, missing or unparsable values become negative infinity; the text "NaN"
                    // parses and sorts above every number.
                    double d1 = number(v1);
                    double d2 = number(v2);
                    return Double.compare(d1, d2);
                }
                if (v1 == null || v2 == null) {
                    // A missing column sorts before any text, and two missing ones compare as
                    // equal.
                    return (v1 == null ? 0 : 1) - (v2 == null ? 0 : 1);
                }
                return v1.compareTo(v2);
            }
        };
        if ("desc".equalsIgnoreCase(order)) {
            // Reversing also moves non-numbers and missing values to the end. Collections.sort
            // stays stable, so equal rows keep their order.
            cmp = Collections.reverseOrder(cmp);
        }
        Collections.sort(sorted, cmp);
        return sorted;
    }

    private static String value(Object row, int column) {
        ArrayList r = (ArrayList) row;
        if (column >= r.size()) {
            return null;
        }
        return (String) r.get(column);
    }

    private static double number(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (Exception e) {
            return Double.NEGATIVE_INFINITY;
        }
    }
}
