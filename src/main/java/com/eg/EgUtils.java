package com.eg;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Vector;

/**
 * Small string helpers shared by the tests.
 */
public class EgUtils {

    private static final String[] memoryUnits = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Splits str at every occurrence of the whole delimiter string (not at its single
     * characters); empty pieces are kept, so positions don't shift.
     */
    public static String[] getTokens(String str, String delim) {
        Vector tokens = new Vector();
        int start = 0;
        int idx;
        // A trailing delimiter yields a final empty piece: ("a~!~~!~b~!~", "~!~") gives "a", "",
        // "b", "". A string without the delimiter gives one piece.
        while ((idx = str.indexOf(delim, start)) >= 0) {
            tokens.add(str.substring(start, idx));
            start = idx + delim.length();
        }
        tokens.add(str.substring(start));
        String[] ret = new String[tokens.size()];
        tokens.copyInto(ret);
        return ret;
    }

    /**
     * Converts a memory size between the units B, KB, MB, GB and TB (1024 apart), e.g.
     * ("1048576", "B", "MB") gives "1". Gives null when value is not a number or a unit is
     * unknown.
     */
    public static String convertMemoryValues(String value, String fromUnit, String toUnit) {
        if (value == null) {
            return null;
        }
        int from = unitIndex(fromUnit);
        int to = unitIndex(toUnit);
        if (from < 0 || to < 0) {
            return null;
        }
        double val;
        try {
            val = Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Each step up is a division by 1024: 1536 KB to MB is 1536 * 1024^-1 = 1.5.
        val = val * Math.pow(1024.0, from - to);
        // Locale.US keeps '.' as the decimal point; at most four decimals are printed, trailing
        // zeros dropped.
        return new DecimalFormat("0.####", DecimalFormatSymbols.getInstance(Locale.US)).format(val);
    }

    private static int unitIndex(String unit) {
        for (int i = 0; i < memoryUnits.length; i++) {
            // A null unit matches nothing, so it gives -1.
            if (memoryUnits[i].equalsIgnoreCase(unit)) {
                return i;
            }
        }
        return -1;
    }
}
